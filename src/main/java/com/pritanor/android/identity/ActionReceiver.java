/*
 * Broadcast receiver that ignores the context and intent and calls a callback given at
 * construction for each broadcast it receives.
 */
package com.pritanor.android.identity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pritanor.android.callback.BroadcastCallback;

public final class ActionReceiver extends BroadcastReceiver {
    private final BroadcastCallback listener;

    public ActionReceiver(BroadcastCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.listener.onBroadcast();
    }
}
