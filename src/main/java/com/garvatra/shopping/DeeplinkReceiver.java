/*
 * Handles the broadcasts MainApplication registers for the inbox-click action by reading three
 * string extras and writing the deeplink and custom payload to the debug log when they are
 * non-empty; the values are not used for anything else.
 */
package com.garvatra.shopping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class DeeplinkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null intent, or one without extras, skips all logging.
            Bundle extras = intent != null ? intent.getExtras() : null;
            if (extras != null) {
                String source = extras.getString("deeplink_source");
                String deeplink = extras.getString("deeplink");
                String customPayload = extras.getString("custom_payload");
                // The source is logged only alongside a non-empty deeplink and prints as null when
                // absent.
                if (deeplink != null && deeplink.length() != 0) {
                    Log.d("DeeplinkReceiver", "DeepLink: " + deeplink + " from " + source);
                }
                if (customPayload != null && customPayload.length() != 0) {
                    Log.d("DeeplinkReceiver", "CustomPayload: " + customPayload);
                }
            }
        } catch (Throwable error) {
            // Any throwable while reading extras is logged here rather than thrown back to the
            // broadcast dispatcher.
            Log.e("DeeplinkReceiver", "Error in deeplink: " + error.getLocalizedMessage());
        }
    }
}
