package com.pritanor.android.callback;

/**
 * Broadcast Receiver listener
 *
 */
public interface BroadcastCallback {
    /**
     * Broadcast will fire on receiver
     */
    void onBroadcast();
}
