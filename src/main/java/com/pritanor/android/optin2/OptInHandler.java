/*
 * Declares five callbacks: init takes no arguments, and attach, resume, pause and detach each
 * receive a Context.
 */
package com.pritanor.android.optin2;

import android.content.Context;

public interface OptInHandler {

    void onInit();

    void onAttach(Context context);

    void onResume(Context context);

    void onPause(Context context);

    void onDetach(Context context);
}
