/*
 * Builds broadcast PendingIntents for controls inside a notification, carrying the notification
 * data as a parcel plus a key and value the caller chooses; the close control is one such intent
 * with NOTIF_STICKY_ACTION_CLOSE. One eagerly created instance serves every caller.
 */
package com.pritanor.android.smartechpush.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechpush.SMTNotificationReceiver
import com.pritanor.android.smartechpush.notification.models.SMTNotificationData

/** PendingIntents of the controls inside a notification; they reach SMTNotificationReceiver, not an Activity. */
class SMTNotificationUtility private constructor() {

    companion object {
        private val INSTANCE = SMTNotificationUtility()

        @JvmStatic
        fun getInstance(): SMTNotificationUtility = INSTANCE
    }

    fun getPnClosePendingIntent(context: Context, data: SMTNotificationData?, key: String): PendingIntent? =
        getActionPendingIntent(context, data, key, SMTNotificationConstants.NOTIF_STICKY_ACTION_CLOSE)

    fun getActionPendingIntent(context: Context, data: SMTNotificationData?, key: String, value: Int): PendingIntent? = try {
        // No action is set, so SMTNotificationReceiver takes its default branch and passes these
        // extras to the click handler.
        val intent = Intent(context, SMTNotificationReceiver::class.java)
            .putExtra(key, value)
            .putExtra(SMTNotificationConstants.NOTIF_TYPE_KEY, data?.mNotificationType)
            .putExtra(SMTNotificationConstants.NOTIFICATION_PARCEL, data)
        // A random request code keeps each control's PendingIntent distinct, so one notification's
        // controls do not overwrite another's extras.
        PendingIntent.getBroadcast(context, SMTPNUtility.getRandomId(), intent, SMTPNUtility.handlePendingIntent(PendingIntent.FLAG_UPDATE_CURRENT))
    } catch (t: Throwable) {
        SMTLogger.printStackTrace(t)
        null
    }
}
