/*
 * Posts a text-only notification. It assigns an id when none came with the push, and builds a
 * content intent to SMTDeeplinkActivity carrying the data parcel. The base generator then applies
 * big-text style and action buttons, and the notification is posted. handleClick serves taps on
 * the body and on action buttons: it records the click and opens the deeplink.
 */
package com.pritanor.android.smartechpush.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.core.app.NotificationCompat
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechpush.SMTDeeplinkActivity
import com.pritanor.android.smartechpush.notification.SMTNotificationConstants.*
import com.pritanor.android.smartechpush.notification.models.SMTActionButtonData
import com.pritanor.android.smartechpush.notification.models.SMTNotificationData

/** Text-only push: title, message and action buttons on the system layout. */
class SMTSimplePNGenerator : SMTBaseNotificationGenerator() {

    fun handle(context: Context, data: SMTNotificationData) {
        try {
            // 0 means handlePushNotification found no stored id for this trid, so a random
            // non-zero id is drawn and passed to updateNotificationId.
            if (data.notificationId == 0) {
                data.notificationId = SMTPNUtility.getRandomId()
                updateNotificationId(context, data)
            }
            val intent = Intent(context, SMTDeeplinkActivity::class.java)
                .putExtra(NOTIF_TYPE_KEY, data.mNotificationType)
                .putExtra(NOTIFICATION_PARCEL, data)
            val pendingIntent = PendingIntent.getActivity(
                context, SMTPNUtility.getRandomId(), intent, SMTPNUtility.handlePendingIntent(PendingIntent.FLAG_UPDATE_CURRENT)
            )
            val builder = getNotificationBuilder(context, data.mTitle ?: "", data.mMessage ?: "", data.mSubtitle ?: "", pendingIntent, data)
                .setStyle(NotificationCompat.BigTextStyle().bigText(SMTPNUtility.parseHtml(data.mMessage)))
            checkAndAddActionButtons(context, data, builder)
            notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting under an id that is already showing replaces that notification in place.
            notificationManager?.notify(data.notificationId, builder.build())
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /* a tap on a simple push, or on an action button of any push: record it, hand the deeplink to the app */
    fun handleClick(context: Context, extras: Bundle) {
        try {
            val data = extras.getParcelable<Parcelable>(NOTIFICATION_PARCEL) as? SMTNotificationData ?: return
            val button = extras.getParcelable<Parcelable>(NOTIFICATION_ACTION_BUTTON_PARCEL) as? SMTActionButtonData
            // A button's deeplink wins even when null, which becomes an empty string rather than
            // falling back to the notification's own deeplink.
            recordClickAndOpenDeeplink(context, data, (if (button != null) button.actionDeeplink else data.mDeepLinkPath) ?: "")
            // Sticky notifications stay shown after a button tap.
            if (button != null && !data.mStickyEnabled) {
                /* an action button does not auto-cancel its notification */
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(data.notificationId)
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    override fun handleNotificationDismiss(context: Context?, extras: Bundle) {
        /* nothing was downloaded for a simple push */
    }
}
