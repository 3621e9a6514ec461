/*
 * Stateless helpers that the generators share while building and handling pushes. Icon names come
 * from the options on the SmartPush singleton and become resource ids for the collapsed layout.
 * Ids and PendingIntent flags are chosen so that later calls can find or replace what an earlier
 * call made. The timer alarm shows this: it is built with the notification id as request code, and
 * rebuilt the same way to cancel it. Every PendingIntent gets FLAG_IMMUTABLE added to its flags.
 * Clicks open the launcher activity and broadcast the deeplink.
 */
package com.pritanor.android.smartechpush.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import androidx.core.text.HtmlCompat
import com.pritanor.android.deeplink.SMTDeepLinkHandler
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechpush.R
import com.pritanor.android.smartechpush.SMTNotificationReceiver
import com.pritanor.android.smartechpush.SmartPush
import com.pritanor.android.smartechpush.events.SMTPNEventRecorder
import com.pritanor.android.smartechpush.notification.models.SMTNotificationData
import com.pritanor.android.smartechpush.notification.models.SMTReplyButtonData
import com.pritanor.android.smartechpush.notification.models.SMTUiData
import com.pritanor.android.utility.SMTCommonUtility
import java.lang.ref.WeakReference
import kotlin.random.Random

object SMTPNUtility {
    private const val TAG = "SMTPNUtility"

    /* PendingIntents must be immutable from API 31 on */
    fun handlePendingIntent(flags: Int): Int = flags or PendingIntent.FLAG_IMMUTABLE

    /**
     * Without options set on SmartPush, a fresh object with all icon names null is returned, so
     * every icon lookup yields 0.
     */
    fun getNotificationOptions(context: Context): SMTNotificationOptions =
        SmartPush.getInstance(WeakReference(context)).notificationOptions ?: SMTNotificationOptions(context)

    /**
     * Null text becomes an empty string rather than failing.
     */
    fun parseHtml(text: String?): CharSequence = HtmlCompat.fromHtml(text ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)

    /* id of the drawable (or mipmap) of that name, 0 when there is none */
    fun getDrawableIconId(name: String?, context: Context): Int {
        if (name.isNullOrBlank()) return 0
        // The drawable is tried first, and a mipmap of the same name is used only when no drawable
        // matches.
        val id = context.resources.getIdentifier(name, "drawable", context.packageName)
        return if (id != 0) id else context.resources.getIdentifier(name, "mipmap", context.packageName)
    }

    fun getCollapsedNotificationRemoteView(
        options: SMTNotificationOptions, packageName: String, title: String, message: String, context: Context,
        smtUi: SMTUiData? = null, @Suppress("UNUSED_PARAMETER") replyButton: SMTReplyButtonData? = null
    ): RemoteViews? = try {
        RemoteViews(packageName, R.layout.smt_notification_collapsed_layout).apply {
            setTextViewText(R.id.smt_title, parseHtml(title))
            setTextViewText(R.id.smt_message, parseHtml(message))
            // The brand logo view is made visible only when the name resolves to a resource.
            getDrawableIconId(options.brandLogo, context).takeIf { it != 0 }?.let {
                setImageViewResource(R.id.collapsed_icon_brand_logo, it)
                setViewVisibility(R.id.collapsed_icon_brand_logo, View.VISIBLE)
            }
            /* the text over an image layout shows its image small beside the text */
            if (smtUi?.lid == SMTNotificationLayoutIds.IMAGE_OVERLAY.lid) setViewVisibility(R.id.smt_overlay_small_image, View.VISIBLE)
        }
    } catch (t: Throwable) {
        // Callers must handle null; the carousel sets a collapsed view only when one was built.
        SMTLogger.printStackTrace(t)
        null
    }

    /**
     * The lower bound 1 and the exclusive upper bound keep the id in 1..Int.MAX_VALUE-1, never 0,
     * which the generators read as no id assigned.
     */
    fun getRandomId(): Int = Random.nextInt(1, Int.MAX_VALUE)

    fun deleteRatingIcons(sIconPath: String?, uIconPath: String?) {
        // Null or empty paths are skipped, so either icon may be absent.
        listOf(sIconPath, uIconPath).filterNot { it.isNullOrEmpty() }.forEach { SMTCommonUtility.deleteFile(it!!) }
    }

    /* the alarm that ends a push with a timer (see SMTBaseNotificationGenerator.addTimerComponent) */
    internal fun getTimerEndPendingIntent(context: Context, data: SMTNotificationData): PendingIntent =
        PendingIntent.getBroadcast(
            context, data.notificationId,
            Intent(context, SMTNotificationReceiver::class.java).setAction(SMTNotificationConstants.NOTIF_END_TIMER)
                .putExtra(SMTNotificationConstants.NOTIF_TYPE_KEY, data.mNotificationType)
                .putExtra(SMTNotificationConstants.NOTIFICATION_PARCEL, data),
            handlePendingIntent(PendingIntent.FLAG_UPDATE_CURRENT)
        )

    fun cancelAlarmManager(data: SMTNotificationData?, context: Context?) {
        try {
            // Only pushes with a timer have an alarm to cancel. The rebuilt PendingIntent matches
            // the scheduled one because AlarmManager compares request code, receiver and action,
            // and these are the same.
            if (data?.mSmtUi?.timer == null || context == null) return
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(getTimerEndPendingIntent(context, data))
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /* opens the app and tells it the deeplink and custom payload of the clicked push */
    fun handleNotificationClick(context: Context, deeplink: String, customPayload: String?, payload: String?) {
        try {
            SMTLogger.internal(TAG, "Notification clicked, deeplink: $deeplink, payload: $payload")
            // The launch intent is null when the app has no launcher activity, and then only the
            // broadcast follows; NEW_TASK is added because the caller's context need not be an
            // activity.
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            val source = SMTNotificationConstants.NOTIF_SOURCE_VALUE
            SMTDeepLinkHandler.smtSendBroadcast(
                context, SMTDeepLinkHandler.getSmtDeeplinkBroadcastIntent(context, deeplink, customPayload, null, source), source
            )
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    fun getCustomPayload(data: SMTNotificationData): String? = data.mCustomPayload

    fun captureRatingEvent(context: Context, data: SMTNotificationData) {
        val rating = data.mSmtUi?.rating ?: return
        // A selected scale of 0 or less records nothing; a choice of 4 on a 5-point scale is
        // recorded as rating 4, scale 5.
        if (rating.selectedScale > 0) {
            SMTPNEventRecorder.getInstance(context).recordNotificationRating(data.mTrid, data.mPNMeta, rating.selectedScale, rating.scale)
        }
    }

    /* CSS "RRGGBBAA" -> "#AARRGGBB", "RRGGBB" -> "#RRGGBB", for Color.parseColor */
    fun getAlphaExactAlphaColorValue(color: String): String =
        if (color.length == 8) "#" + color.substring(6) + color.substring(0, 6) else "#$color"
}
