package com.pritanor.android.smartechpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pritanor.android.smartechpush.notification.SMTNotificationConstants

/** Receives what a push does without opening the app: dismiss, timer end, close, replay, rating scale, carousel arrows. */
class SMTNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: return
        when (intent.action) {
            SMTNotificationConstants.NOTIF_ACTION_DISMISS -> SMTDeeplinkActivity.handleNotificationDismiss(context, extras)
            SMTNotificationConstants.NOTIF_END_TIMER -> {
                SMTDeeplinkActivity.cancel(context, extras)
                SMTDeeplinkActivity.handleNotificationDismiss(context, extras)
            }
            else -> SMTDeeplinkActivity.handleNotificationClick(context, extras)
        }
    }
}
