/*
 * Builds the PendingIntent behind each tap target of a carousel push, packing the carousel setup,
 * the click type and the tapped item's deeplink into the extras, so that the receiver or activity
 * can act on the click without the payload.
 */
package com.pritanor.android.smartechpush.notification.carousel

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechpush.SMTDeeplinkActivity
import com.pritanor.android.smartechpush.SMTNotificationReceiver
import com.pritanor.android.smartechpush.notification.SMTNotificationConstants
import com.pritanor.android.smartechpush.notification.SMTPNUtility

internal object SMTCarouselUtility {

    /* a click inside a carousel; the arrows only redraw it (receiver), the others open the app (activity) */
    fun getPendingIntent(context: Context, setup: SMTCarouselSetup, deeplink: String?, clickType: Int): PendingIntent? = try {
        // Only the left and right arrow click types count as arrows; every other click type,
        // including an unknown one, goes to the activity.
        val arrow = clickType == SMTNotificationConstants.CAROUSEL_LEFT_ARROW_CLICKED || clickType == SMTNotificationConstants.CAROUSEL_RIGHT_ARROW_CLICKED
        val intent = Intent(context, if (arrow) SMTNotificationReceiver::class.java else SMTDeeplinkActivity::class.java)
            .putExtra(SMTNotificationConstants.NOTIF_TYPE_KEY, setup.notifType)
            .putExtra(SMTNotificationConstants.CAROUSEL_ITEM_CLICKED_KEY, clickType)
            .putExtra(SMTNotificationConstants.NOTIF_CAROUSEL_IMG_DEEPLINK_KEY, deeplink)
            .putExtra(SMTNotificationConstants.CAROUSEL_SET_UP_KEY, setup)
        val flags = SMTPNUtility.handlePendingIntent(PendingIntent.FLAG_UPDATE_CURRENT)
        // Android matches PendingIntents by request code and intent but not by extras. With a
        // shared code, FLAG_UPDATE_CURRENT would rewrite an earlier target's extras, so each
        // target takes a request code from getRandomId.
        if (arrow) PendingIntent.getBroadcast(context, SMTPNUtility.getRandomId(), intent, flags)
        else PendingIntent.getActivity(context, SMTPNUtility.getRandomId(), intent, flags)
    } catch (t: Throwable) {
        // Any failure is logged and turned into null, so callers must cope with a missing intent.
        SMTLogger.printStackTrace(t)
        null
    }
}
