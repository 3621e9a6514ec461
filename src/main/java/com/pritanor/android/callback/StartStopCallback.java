package com.pritanor.android.callback;

/**
 * Callback for start and stop.
 */
public interface StartStopCallback {
    void onStart();

    void onStop();
}
