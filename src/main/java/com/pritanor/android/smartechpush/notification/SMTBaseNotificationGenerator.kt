/*
 * Builds and decorates pushes for the concrete generators. A generator starts with
 * getNotificationBuilder, which resolves the channel and attaches a dismiss broadcast. It then
 * styles its custom RemoteViews with the background, action buttons, rating bar, timer and app
 * header. Every tap target is a PendingIntent carrying the SMTNotificationData parcel. Dismissals
 * and rating-scale taps go to SMTNotificationReceiver; action buttons and rating confirmation go
 * to SMTDeeplinkActivity. Rating icons must be downloaded into local paths before
 * getRatingBarRemoteViews can show them. Most decorating methods catch any Throwable and only log
 * it, so one malformed colour leaves the rest of that method's styling undone without stopping the
 * push.
 */
package com.pritanor.android.smartechpush.notification

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.mediadownloader.SMTDownloaderUtility
import com.pritanor.android.preference.SMTPreferenceHelper
import com.pritanor.android.smartechpush.R
import com.pritanor.android.smartechpush.SMTDeeplinkActivity
import com.pritanor.android.smartechpush.SMTNotificationReceiver
import com.pritanor.android.smartechpush.events.SMTPNEventRecorder
import com.pritanor.android.smartechpush.notification.SMTNotificationConstants.*
import com.pritanor.android.smartechpush.notification.carousel.SMTCarouselSetup
import com.pritanor.android.smartechpush.notification.models.SMTActionButtonData
import com.pritanor.android.smartechpush.notification.models.SMTNotificationData
import com.pritanor.android.smartechpush.notification.models.SMTRatingData
import com.pritanor.android.utility.SMTCommonUtility
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

/** What every notification generator shares: builder and channel, background, action buttons, rating bar, timer, header. */
abstract class SMTBaseNotificationGenerator {

    var notificationManager: NotificationManager? = null

    /* cleans up after the user swiped the notification away */
    abstract fun handleNotificationDismiss(context: Context?, extras: Bundle)

    /**
     * Plain variant: with no carousel setup, the dismiss intent carries only the notification
     * data.
     */
    fun getNotificationBuilder(
        context: Context, title: String, message: String, subtitle: String, pendingIntent: PendingIntent?, data: SMTNotificationData
    ): NotificationCompat.Builder = buildNotification(context, title, message, subtitle, pendingIntent, data, null)

    /**
     * Carousel variant: the data comes from setup.notifModel, and the setup itself is added to the
     * dismiss intent under CAROUSEL_SET_UP_KEY.
     */
    fun getNotificationBuilder(
        context: Context, title: String, message: String, subtitle: String, pendingIntent: PendingIntent?, setup: SMTCarouselSetup
    ): NotificationCompat.Builder = buildNotification(context, title, message, subtitle, pendingIntent, setup.notifModel, setup)

    private fun buildNotification(
        context: Context, title: String, message: String, subtitle: String, pendingIntent: PendingIntent?,
        data: SMTNotificationData, setup: SMTCarouselSetup?
    ): NotificationCompat.Builder {
        // The options name drawables; getDrawableIconId turns each name into a resource id for
        // this context.
        val options = SMTPNUtility.getNotificationOptions(context)
        val smallIcon = SMTPNUtility.getDrawableIconId(options.smallIcon, context)
        // mStickyEnabled true gives an ongoing notification that a tap does not remove; false
        // gives a regular one that cancels itself on tap.
        val builder = NotificationCompat.Builder(context, getChannelId(context, data.mChannelId))
            .setSmallIcon(if (smallIcon != 0) smallIcon else context.applicationInfo.icon)
            .setContentTitle(SMTPNUtility.parseHtml(title))
            .setContentText(SMTPNUtility.parseHtml(message))
            .setContentIntent(pendingIntent)
            .setAutoCancel(!data.mStickyEnabled)
            .setOngoing(data.mStickyEnabled)
            .setDeleteIntent(getDismissPendingIntent(context, data, setup))
        // A blank subtitle leaves the sub-text unset rather than showing an empty line.
        if (subtitle.isNotBlank()) builder.setSubText(SMTPNUtility.parseHtml(subtitle))
        // The large icon is set only when a bitmap comes back; otherwise the notification has
        // none.
        SMTCommonUtility.getBitmapFromResId(context, SMTPNUtility.getDrawableIconId(options.largeIcon, context))?.let { builder.setLargeIcon(it) }
        return builder
    }

    /* the payload's channel when the app has created it, else the SDK's default channel */
    private fun getChannelId(context: Context, channelId: String?): String {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels do not exist below Android 8, so the id is passed through unchecked;
        // NotificationCompat ignores it there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return channelId ?: NOTIF_DEFAULT_CHANNEL_ID
        // The payload's channel is used only if the app has already created it; this code never
        // creates that channel.
        if (!channelId.isNullOrEmpty() && manager.getNotificationChannel(channelId) != null) return channelId
        // The default channel is created once, on first need, and reused on later calls.
        if (manager.getNotificationChannel(NOTIF_DEFAULT_CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(NOTIF_DEFAULT_CHANNEL_ID, NOTIF_DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = NOTIF_DEFAULT_CHANNEL_DESCRIPTION })
        }
        return NOTIF_DEFAULT_CHANNEL_ID
    }

    private fun getDismissPendingIntent(context: Context, data: SMTNotificationData, setup: SMTCarouselSetup?): PendingIntent {
        // The NOTIF_ACTION_DISMISS action is what routes this broadcast to
        // handleNotificationDismiss in SMTNotificationReceiver.
        val intent = Intent(context, SMTNotificationReceiver::class.java).setAction(NOTIF_ACTION_DISMISS)
            .putExtra(NOTIF_TYPE_KEY, data.mNotificationType)
            .putExtra(NOTIFICATION_PARCEL, data)
        setup?.let { intent.putExtra(CAROUSEL_SET_UP_KEY, it) }
        // The request code is the notification id. With FLAG_UPDATE_CURRENT, a second build of the
        // same notification updates the extras of the existing dismiss intent instead of adding
        // another.
        return PendingIntent.getBroadcast(context, data.notificationId, intent, SMTPNUtility.handlePendingIntent(PendingIntent.FLAG_UPDATE_CURRENT))
    }

    fun setViewVisibilityGone(remoteViews: RemoteViews?, viewId: Int) {
        remoteViews?.setViewVisibility(viewId, View.GONE)
    }

    /* background colour or gradient of the payload, then the action buttons (system actions or drawn buttons) */
    fun applyBackgroundAndActionButtons(
        data: SMTNotificationData, context: Context, expandedView: RemoteViews?, collapsedView: RemoteViews?,
        builder: NotificationCompat.Builder?, addActionButtons: Boolean
    ) {
        // Any failure here is logged and swallowed, skipping the remaining steps. A bad gradient
        // colour, for example, also means no action buttons.
        try {
            val ui = data.mSmtUi
            val gradient = gradientColors(ui?.bggc)
            // A solid colour wins over a gradient when the payload has both.
            if (!ui?.bgc.isNullOrBlank()) {
                val color = parseColor(ui.bgc!!)
                expandedView?.setInt(R.id.parent_view, SMT_RV_SET_BG_COLOR, color)
                collapsedView?.setInt(R.id.parent_view_collapsed, SMT_RV_SET_BG_COLOR, color)
                expandedView?.let { setDefaultColorToText(it, collapsedView, context) }
            } else if (gradient.size > 1) {
                // Index 3 of the gradient list is the angle. A missing angle arrives as "", which
                // getGradientBitmap treats as 180 degrees.
                val bitmap = getGradientBitmap(context, ui?.bggc?.get(3) ?: "", gradient)
                // One bitmap is shared by both views; each view's layout decides how it is scaled.
                expandedView?.setImageViewBitmap(R.id.img_gradient, bitmap)
                collapsedView?.setImageViewBitmap(R.id.img_gradient, bitmap)
                expandedView?.let { setDefaultColorToText(it, collapsedView, context) }
            }
            // The background is applied even when there are no buttons. Buttons need both the flag
            // and a non-empty list.
            if (!addActionButtons || data.mActionButtonList.isNullOrEmpty()) return
            // On Android 12 and later with no custom background, the buttons become system
            // actions. Before Android 12, or over a payload background, they are drawn into the
            // layout. For example, API 33 with bgc "#FF0000" gets drawn buttons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !checkIfBgColorAvailable(data)) {
                builder?.let { checkAndAddActionButtons(context, data, it) }
            } else {
                // Emptying the container first keeps a redraw from stacking a second set of
                // buttons.
                expandedView?.removeAllViews(R.id.custom_action_button)
                expandedView?.setViewVisibility(R.id.custom_action_button, View.VISIBLE)
                checkAndAddCustomActionButtons(context, data, expandedView)
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /* colours 1 and 2 of a gradient list [type, colour, colour, angle] */
    private fun gradientColors(list: List<String>?): IntArray =
        if (list == null || list.size < 4) IntArray(0)
        else list.subList(1, 3).filter { it.isNotBlank() }.map { parseColor(it) }.toIntArray()

    /**
     * Leading and trailing spaces and every '#' are stripped before SMTPNUtility normalises the
     * value. Color.parseColor throws IllegalArgumentException on anything it cannot read.
     */
    private fun parseColor(color: String): Int = Color.parseColor(SMTPNUtility.getAlphaExactAlphaColorValue(color.trim().replace("#", "")))

    fun setSmallProductLayout(context: Context, data: SMTNotificationData, expandedView: RemoteViews?, collapsedView: RemoteViews?) {
        try {
            // The body line count falls back to the same default the parser uses when the key is
            // missing.
            val lines = data.mSmtUi?.smtLineNumbers?.body ?: NOTIF_NUMBER_OF_LINES_FOR_BODY_DEFAULT
            expandedView?.setInt(R.id.smt_message, "setMaxLines", lines)
            // The collapsed image appears only when the downloaded file loads into a bitmap;
            // otherwise the layout's own visibility stands.
            SMTCommonUtility.loadImageFromLocalStorage(data.mMediaLocalPath ?: "")?.let {
                collapsedView?.setViewVisibility(R.id.smt_small_image, View.VISIBLE)
                collapsedView?.setImageViewBitmap(R.id.smt_small_image, it)
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /* a row of `sc` icons or texts; a tap selects that scale, the confirm button submits it */
    fun getRatingBarRemoteViews(context: Context, data: SMTNotificationData?): RemoteViews? {
        try {
            // A payload without a rating object gets no bar at all.
            val rating = data?.mSmtUi?.rating ?: return null
            val bar = RemoteViews(context.packageName, R.layout.smt_rating_bar_layout)
            // Each scale from 1 up to rating.scale gets one item, so scale 5 gives five items and
            // a scale of 0 or less gives an empty row.
            for (scale in 1..rating.scale) {
                // Items fill up to the choice: with selectedScale 3 of 5, items 1–3 look selected
                // and items 4–5 unselected.
                val selected = scale <= rating.selectedScale
                val item = RemoteViews(context.packageName, R.layout.smt_rating_item)
                val viewId = if (rating.type == SMTRatingNotificationTypes.NOTIF_RB_TYPE_ICON.type) {
                    // Icons are read from the local paths that downloadRatingIcons fills; the
                    // image is set only when a bitmap loads.
                    SMTCommonUtility.loadImageFromLocalStorage((if (selected) rating.sIconPath else rating.uIconPath) ?: "")
                        ?.let { item.setImageViewBitmap(R.id.smt_rating_icon, it) }
                    R.id.smt_rating_icon
                } else {
                    // The label is the matching button's text, else the number. With scale 2 but
                    // only one button, the second item shows "2".
                    item.setTextViewText(R.id.smt_rating_text, rating.buttons?.getOrNull(scale - 1)?.t ?: scale.toString())
                    (if (selected) rating.selectedTextColor else rating.unselectedTextColor)?.takeIf { it.isNotBlank() }
                        ?.let { item.setTextColor(R.id.smt_rating_text, parseColor(it)) }
                    R.id.smt_rating_text
                }
                item.setViewVisibility(viewId, View.VISIBLE)
                // Every item carries its own scale value, so a tap reports which one was chosen.
                item.setOnClickPendingIntent(viewId, getRatingPendingIntent(context, data, NOTIF_RB_CLICK_SCALE, scale))
                bar.addView(R.id.smt_rating_items, item)
            }
            // The confirm button shows only after a choice and submits the scale selected at draw
            // time.
            if (rating.selectedScale > 0) {
                bar.setViewVisibility(R.id.smt_rating_submit, View.VISIBLE)
                bar.setTextViewText(R.id.smt_rating_submit, rating.confirmButtonText ?: "")
                bar.setOnClickPendingIntent(R.id.smt_rating_submit, getRatingPendingIntent(context, data, NOTIF_RB_CLICK_CONFIRM, rating.selectedScale))
            }
            return bar
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
            return null
        }
    }

    /* choosing a scale redraws the notification (receiver); submitting may open a deeplink (activity) */
    private fun getRatingPendingIntent(context: Context, data: SMTNotificationData, click: Int, scale: Int): PendingIntent {
        // Scale taps go to the broadcast receiver, so choosing a scale opens no screen;
        // confirmation goes to the activity.
        val target = if (click == NOTIF_RB_CLICK_SCALE) SMTNotificationReceiver::class.java else SMTDeeplinkActivity::class.java
        val intent = Intent(context, target)
            .putExtra(NOTIF_RB_CLICK, click)
            .putExtra(NOTIF_RB_SELECTED_SCALE, scale)
            .putExtra(NOTIF_TYPE_KEY, data.mNotificationType)
            .putExtra(NOTIFICATION_PARCEL, data)
        val flags = SMTPNUtility.handlePendingIntent(PendingIntent.FLAG_UPDATE_CURRENT)
        // Intents that differ only in extras count as the same PendingIntent, so a fixed request
        // code would let FLAG_UPDATE_CURRENT overwrite earlier items' scales. Each intent
        // therefore gets its own id from getRandomId.
        return if (click == NOTIF_RB_CLICK_SCALE) PendingIntent.getBroadcast(context, SMTPNUtility.getRandomId(), intent, flags)
        else PendingIntent.getActivity(context, SMTPNUtility.getRandomId(), intent, flags)
    }

    /* countdown (chronometer) or progress bar until the timer's end; an alarm ends the push then */
    fun addTimerComponent(
        context: Context, expandedView: RemoteViews?, collapsedView: RemoteViews?, data: SMTNotificationData,
        builder: NotificationCompat.Builder?
    ) {
        try {
            val timer = data.mSmtUi?.timer ?: return
            val now = System.currentTimeMillis()
            // Milliseconds left. An endTime 90 000 ms after now gives 90 000, and a chronometer
            // then shows 1:30 counting down.
            val remaining = timer.endTime - now
            val view = RemoteViews(context.packageName, R.layout.smt_timer_layout)
            when {
                // An expired timer shows only its feedback text and sets no alarm.
                remaining <= 0 -> {
                    view.setViewVisibility(R.id.smt_timer_text, View.VISIBLE)
                    view.setTextViewText(R.id.smt_timer_text, timer.feedbackText ?: "")
                }
                timer.type == SMTTimerNotificationTypes.SMT_NOTIFICATION_PROGRESS_BAR_TIMER_TYPE.type -> {
                    // The span is clamped to at least 1 ms so equal start and end times cannot
                    // divide by zero. With start 0, end 100 000 and now 25 000, progress is 25.
                    val total = (timer.endTime - timer.startTime).coerceAtLeast(1)
                    view.setViewVisibility(R.id.smt_timer_progress, View.VISIBLE)
                    view.setProgressBar(R.id.smt_timer_progress, 100, ((now - timer.startTime) * 100 / total).toInt(), false)
                    view.setViewVisibility(R.id.smt_timer_text, View.VISIBLE)
                    view.setTextViewText(R.id.smt_timer_text, timer.timerText ?: "")
                }
                else -> {
                    view.setViewVisibility(R.id.smt_timer_chronometer, View.VISIBLE)
                    // The chronometer base is on the elapsedRealtime clock; adding the remaining
                    // time puts the base at the moment the timer ends.
                    view.setChronometer(R.id.smt_timer_chronometer, SystemClock.elapsedRealtime() + remaining, null, true)
                    view.setChronometerCountDown(R.id.smt_timer_chronometer, true)
                }
            }
            // The colour goes to both the chronometer and the text view, whichever one is visible.
            timer.textColor?.takeIf { it.isNotBlank() }?.let {
                view.setTextColor(R.id.smt_timer_chronometer, parseColor(it))
                view.setTextColor(R.id.smt_timer_text, parseColor(it))
            }
            timer.bgColor?.takeIf { it.isNotBlank() }?.let { view.setInt(R.id.smt_timer_layout, SMT_RV_SET_BG_COLOR, parseColor(it)) }
            // Replacing the children keeps a redraw from showing two timers.
            expandedView?.removeAllViews(R.id.progress_bar_item)
            expandedView?.addView(R.id.progress_bar_item, view)
            expandedView?.setViewVisibility(R.id.progress_bar_item, View.VISIBLE)
            // The header time shows the end moment. The RTC alarm uses wall-clock time and does
            // not wake a sleeping device.
            if (remaining > 0) {
                builder?.setWhen(timer.endTime)
                (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                    .set(AlarmManager.RTC, timer.endTime, SMTPNUtility.getTimerEndPendingIntent(context, data))
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /* <sub>/<sup> in the title need room above and below */
    fun applyPaddingIfSubOrSupAvailable(context: Context, title: String?, expandedView: RemoteViews?, collapsedView: RemoteViews?) {
        // The raw title is checked before HTML parsing, since only the tags reveal sub- or
        // superscript.
        if (title == null || !(title.contains("<sub>") || title.contains("<sup>"))) return
        val padding = context.resources.getDimensionPixelSize(R.dimen.smt_dp_2)
        expandedView?.setViewPadding(R.id.smt_title, 0, padding, 0, padding)
        collapsedView?.setViewPadding(R.id.smt_title, 0, padding, 0, padding)
    }

    /* a later push with the same trid updates this notification instead of adding one */
    fun updateNotificationId(context: Context, data: SMTNotificationData) {
        // The key is NOTIF_ID, an underscore and mTrid, so a second push with the same trid
        // overwrites the stored id.
        SMTPreferenceHelper.getAppPreferenceInstance(context, null).setInt(NOTIF_ID + "_" + data.mTrid, data.notificationId)
    }

    /* icons of an icon rating bar, fetched before the notification is drawn */
    fun downloadRatingIcons(context: Context, rating: SMTRatingData?) {
        // Text rating bars need no files, so only the icon type downloads anything.
        if (rating == null || rating.type != SMTRatingNotificationTypes.NOTIF_RB_TYPE_ICON.type) return
        // A path that is already set is kept, so repeated calls download each icon at most once
        // while the first download succeeds. A failed download leaves it null.
        if (rating.sIconPath.isNullOrEmpty()) rating.sIconPath = SMTDownloaderUtility.downloadFile(context, rating.selectedIcon)
        if (rating.uIconPath.isNullOrEmpty()) rating.uIconPath = SMTDownloaderUtility.downloadFile(context, rating.unselectedIcon)
    }

    /* records the click and hands the deeplink and custom payload to the app */
    internal fun recordClickAndOpenDeeplink(context: Context, data: SMTNotificationData, deeplink: String) {
        // A missing attribute payload is recorded as an empty map rather than null.
        SMTPNEventRecorder.getInstance(context).recordNotificationClick(
            data.mTrid, data.mPNMeta, deeplink, data.mSource, data.mSmtAttributePayload ?: HashMap(), data.mIsScheduledPN
        )
        SMTPNUtility.handleNotificationClick(context, deeplink, SMTPNUtility.getCustomPayload(data), data.mPayload)
    }

    fun submitRating(context: Context, data: SMTNotificationData) {
        // The steps run in order: event, deeplink, cancel, alarm, icon cleanup. A throw at any
        // step skips the rest; if the event capture fails, the notification stays up.
        try {
            SMTPNUtility.captureRatingEvent(context, data)
            val rating = data.mSmtUi?.rating
            // Without a deeplink, confirming only records the rating and removes the notification.
            if (!rating?.deeplink.isNullOrEmpty()) {
                SMTPNUtility.handleNotificationClick(context, rating.deeplink!!, SMTPNUtility.getCustomPayload(data), data.mPayload)
            }
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(data.notificationId)
            // The pending timer alarm is cleared so it cannot fire for a notification that is
            // already gone.
            SMTPNUtility.cancelAlarmManager(data, context)
            // The icon files are deleted only after the notification is gone, since the bar no
            // longer needs them.
            SMTPNUtility.deleteRatingIcons(rating?.sIconPath, rating?.uIconPath)
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /* before Android 12 a custom layout draws its own header: app icon, app name, time, subtitle */
    fun setCustomAppDetailsUi(context: Context, expandedView: RemoteViews?, collapsedView: RemoteViews?, subtitle: String) {
        try {
            // If the app icon cannot be turned into a bitmap, the header keeps the layout's
            // default image.
            val icon = SMTCommonUtility.getBitmapFromResId(context, context.applicationInfo.icon)
            val name = context.packageManager.getApplicationLabel(context.applicationInfo)
            // The header time is the time this code runs, in the device's locale.
            val time = SimpleDateFormat(NOTIF_HEADER_DATE_TIME_FORMAT, Locale.getDefault()).format(Date())
            listOfNotNull(expandedView, collapsedView).forEach {
                icon?.let { bitmap -> it.setImageViewBitmap(R.id.smt_app_icon, bitmap) }
                it.setTextViewText(R.id.smt_app_name, name)
                it.setTextViewText(R.id.smt_app_time, time)
                it.setTextViewText(R.id.smt_app_subtitle, subtitle)
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /**
     * For example, "Sale" becomes "• " followed by the parsed text; a null or blank subtitle gives
     * "" and no bullet.
     */
    fun getSubtitleTextForCustomPn(subtitle: String?): String =
        if (subtitle.isNullOrBlank()) "" else "• " + SMTPNUtility.parseHtml(subtitle)

    /**
     * Mirrors applyBackgroundAndActionButtons: true for a non-blank bgc or at least two non-blank
     * gradient colours.
     */
    fun checkIfBgColorAvailable(data: SMTNotificationData): Boolean =
        !data.mSmtUi?.bgc.isNullOrBlank() || gradientColors(data.mSmtUi?.bggc).size > 1

    fun checkAndAddActionButtons(context: Context, data: SMTNotificationData, builder: NotificationCompat.Builder) {
        // Clearing first keeps a rebuilt builder from repeating the actions.
        builder.clearActions()
        // Icon 0 adds the action as text only.
        data.mActionButtonList?.forEach { builder.addAction(0, it.actionName, getActionButtonPendingIntent(context, data, it)) }
    }

    /* action buttons drawn into custom_action_button, styled by smtLayoutUI.buttonUi */
    fun checkAndAddCustomActionButtons(context: Context, data: SMTNotificationData, expandedView: RemoteViews?) {
        data.mActionButtonList?.forEachIndexed { index, button ->
            val view = RemoteViews(context.packageName, R.layout.smt_action_button_item)
            view.setTextViewText(R.id.smt_action_button, button.actionName)
            // Indices are zero-based, and positions lists them with "-". A style with "1-2"
            // applies to the second and third buttons, and the first matching style wins.
            data.mSmtUi?.smtLayoutUI?.buttonUi?.firstOrNull { it.positions?.split("-")?.contains(index.toString()) == true }?.let {
                if (!it.bgColor.isNullOrBlank()) view.setInt(R.id.smt_action_button, SMT_RV_SET_BG_COLOR, parseColor(it.bgColor!!))
                if (!it.textColor.isNullOrBlank()) view.setTextColor(R.id.smt_action_button, parseColor(it.textColor!!))
            }
            // Every button gets its own PendingIntent id, so each keeps its own button parcel.
            view.setOnClickPendingIntent(R.id.smt_action_button, getActionButtonPendingIntent(context, data, button))
            expandedView?.addView(R.id.custom_action_button, view)
        }
    }

    private fun getActionButtonPendingIntent(context: Context, data: SMTNotificationData, button: SMTActionButtonData): PendingIntent {
        val intent = Intent(context, SMTDeeplinkActivity::class.java)
            .putExtra(NOTIF_TYPE_KEY, data.mNotificationType)
            .putExtra(NOTIFICATION_PARCEL, data)
            .putExtra(NOTIFICATION_ACTION_BUTTON_PARCEL, button)
        // The intent opens SMTDeeplinkActivity with the notification and the tapped button as
        // extras.
        return PendingIntent.getActivity(context, SMTPNUtility.getRandomId(), intent, SMTPNUtility.handlePendingIntent(PendingIntent.FLAG_UPDATE_CURRENT))
    }

    /* linear gradient at a CSS angle (0 = to top, 90 = to right, default 180 = to bottom) */
    fun getGradientBitmap(context: Context, orientation: String, colors: IntArray): Bitmap? = try {
        // The width is clamped to 1, since Bitmap.createBitmap throws for a zero width.
        val width = context.resources.displayMetrics.widthPixels.coerceAtLeast(1)
        val height = context.resources.getDimensionPixelSize(R.dimen.smt_gradient_height)
        // A blank or non-numeric angle falls back to 180, a top-to-bottom gradient.
        val angle = Math.toRadians(orientation.trim().toDoubleOrNull() ?: 180.0)
        // dx and dy are half the gradient vector. At 90 degrees, dx is width/2 and dy is about 0,
        // running left to right. At 0 degrees, dy is -height/2, running bottom to top.
        val dx = (sin(angle) * width / 2).toFloat()
        val dy = (-cos(angle) * height / 2).toFloat()
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            Canvas(it).drawPaint(Paint().apply {
                // Null positions spread the colours evenly, and CLAMP extends the end colours past
                // the line.
                shader = LinearGradient(width / 2f - dx, height / 2f - dy, width / 2f + dx, height / 2f + dy, colors, null, Shader.TileMode.CLAMP)
            })
        }
    } catch (t: Throwable) {
        SMTLogger.printStackTrace(t)
        null
    }

    /* title and message stay readable on a background of the payload's colour */
    fun setDefaultColorToText(expandedView: RemoteViews, collapsedView: RemoteViews?, context: Context) {
        // One fixed colour from resources is used, whatever the payload's background colour.
        val color = context.getColor(R.color.smt_color_text_on_background)
        listOfNotNull(expandedView, collapsedView).forEach {
            it.setTextColor(R.id.smt_title, color)
            it.setTextColor(R.id.smt_message, color)
        }
    }
}
