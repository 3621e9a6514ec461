/*
 * Builds and posts a rich image push notification and handles the clicks, dismissals and rating
 * taps that come back from it. handle normalises the layout ids, assigns a notification id and
 * fetches the rating icons. It downloads the image if needed and then calls showNotification,
 * which fills the expanded and collapsed RemoteViews and posts them. The generator keeps the
 * current model in notifModel, which the content intent, sticky close intent and timer read, so it
 * must be set before showNotification runs. The click and dismiss handlers read back the
 * SMTNotificationData parcel stored in the intent extras and delete the local files.
 */
package com.pritanor.android.smartechpush.notification.image

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.RemoteViews

import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.SMTNotificationType
import com.pritanor.android.smartechpush.R
import com.pritanor.android.smartechpush.SMTDeeplinkActivity
import com.pritanor.android.smartechpush.events.SMTPNEventRecorder
import com.pritanor.android.smartechpush.mediadownloader.SMTMediaDownloadManager
import com.pritanor.android.smartechpush.notification.SMTBaseNotificationGenerator
import com.pritanor.android.smartechpush.notification.SMTNotificationConstants
import com.pritanor.android.smartechpush.notification.SMTNotificationFallbackLayoutIds
import com.pritanor.android.smartechpush.notification.SMTNotificationLayoutIds
import com.pritanor.android.smartechpush.notification.SMTNotificationOptions
import com.pritanor.android.smartechpush.notification.SMTNotificationUtility
import com.pritanor.android.smartechpush.notification.SMTPNUtility
import com.pritanor.android.smartechpush.notification.models.SMTNotificationData
import com.pritanor.android.utility.SMTCommonUtility

import org.json.JSONObject

internal class SMTRichImagePNGenerator : SMTBaseNotificationGenerator() {

    /**
     * Set by handle, by the download success callback and by the rating-scale branch of
     * handleImageClick; reading it before any of these throws, and the surrounding catch blocks
     * only log that.
     */
    lateinit var notifModel: SMTNotificationData

    /* create pending intent for deeplink activity to handle big image notification */
    private fun createPendingIntent(
        context: Context, notifModel: SMTNotificationData
    ): PendingIntent? = try {
        // A request code taken from the clock truncated to Int keeps pending intents created in
        // different milliseconds distinct, so FLAG_UPDATE_CURRENT does not overwrite another
        // notification's extras.
        val requestCode = System.currentTimeMillis().toInt()
        val bundle = Bundle().apply {
            putString("type", SMTNotificationType.BIG_IMAGE.type)
            // handleImageClick looks for this exact marker value to treat the tap as a click on
            // the notification body.
            putString("image_other_region_clicked", "image_clicked")
            // The whole model travels in the extras and is read back by handleImageClick and
            // handleNotificationDismiss for tracking and file cleanup.
            putParcelable("notificationParcel", notifModel)
            // The sticky flag is read from the field, not from the notifModel parameter.
            putBoolean("stickyEnabled", this@SMTRichImagePNGenerator.notifModel.mStickyEnabled)
        }
        val intent = Intent(context, SMTDeeplinkActivity::class.java).apply {
            putExtras(bundle)
        }
        PendingIntent.getActivity(
            context, requestCode, intent, SMTPNUtility.handlePendingIntent(PendingIntent.FLAG_UPDATE_CURRENT)
        )
    } catch (ex: Throwable) {
        SMTLogger.printStackTrace(ex)
        null
    }

    /* return default layout */
    private fun getDefaultLayout(context: Context): RemoteViews? =
        try {
            // Tablets get a separate variant of the default rich image layout.
            if (SMTCommonUtility.isTablet(context)) {
                RemoteViews(context.packageName, R.layout.smt_notification_rich_image_layout_tablet)
            } else {
                RemoteViews(context.packageName, R.layout.smt_notification_rich_image_layout)
            }
        } catch (ex: Throwable) {
            SMTLogger.printStackTrace(ex)
            null
        }

    /* return notification expanded layouts based on LID */
    private fun getTemplateByLid(context: Context, lid: Int?): RemoteViews? =
        try {
            // Only IMAGE_OVERLAY and SMALL_PRODUCT have their own layouts; every other id,
            // including EDGE_TO_EDGE_IMAGE and null, gets the default layout that the later when
            // block customises.
            when {
                lid == SMTNotificationLayoutIds.IMAGE_OVERLAY.lid -> {
                    /* Supported Layouts */
                    RemoteViews(context.packageName, R.layout.smt_notification_textoverlay_image_layout)
                }
                lid == SMTNotificationLayoutIds.SMALL_PRODUCT.lid -> {
                    /* Supported Layouts */
                    RemoteViews(context.packageName, R.layout.smt_notification_small_image_layout)
                }
                else -> getDefaultLayout(context)
            }
        } catch (ex: Throwable) {
            // If inflating the specific layout fails, the default layout is tried; that can also
            // be null, which is why every later template call is null-safe.
            SMTLogger.printStackTrace(ex)
            getDefaultLayout(context)
        }

    /* display push notification */
    private fun showNotification(context: Context, notifModel: SMTNotificationData, notificationOptions: SMTNotificationOptions) {
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Kept in the inherited field that the final notify call uses.
            this.notificationManager = notificationManager
            val title = notifModel.mTitle ?: ""
            val message = notifModel.mMessage ?: ""
            val subTitle = notifModel.mSubtitle ?: ""
            var image: Bitmap? = null

            // An empty path leaves image null; otherwise the cached file is loaded, and a failed
            // load also leaves image null, which hides the image view further down.
            if (notifModel.mMediaLocalPath.equals("", true)) {
                /* handle image not downloaded */
            } else {
                /* Get cached downloaded image */
                SMTCommonUtility.loadImageFromLocalStorage(notifModel.mMediaLocalPath!!)?.let {
                    image = it
                }
            }

            val layoutLid = notifModel.mSmtUi?.lid
            val template = getTemplateByLid(context, layoutLid)
            // The builder gets the body click intent from createPendingIntent, so tapping the
            // notification leads to handleImageClick with the "image_clicked" marker.
            val builder = getNotificationBuilder(context, title, message, subTitle, createPendingIntent(context, notifModel), notifModel)

            // A title of only whitespace counts as empty and removes the title view instead of
            // leaving a blank line.
            if (title.trim().isEmpty()) {
                /* Handle empty title */
                setViewVisibilityGone(template, R.id.smt_title)
            } else {
                template?.setTextViewText(R.id.smt_title, SMTPNUtility.parseHtml(title))
            }

            // A null message does not count as empty here, so the else branch passes the null
            // message to parseHtml.
            if (notifModel.mMessage?.trim()?.isEmpty() == true) {
                /* Handle empty message */
                setViewVisibilityGone(template, R.id.smt_message)
            } else {
                template?.setTextViewText(R.id.smt_message, SMTPNUtility.parseHtml(notifModel.mMessage))
            }

            /* Set brand-logo icon */
            notificationOptions.brandLogo?.let {
                // The brand logo option is resolved to a drawable id by name.
                template?.setImageViewResource(R.id.smt_icon_brand_logo, SMTPNUtility.getDrawableIconId(it, context))
            }

            // The collapsed view is built separately and may be null; the builder then keeps its
            // own collapsed content.
            val collapsedRemoteView = SMTPNUtility.getCollapsedNotificationRemoteView(
                notificationOptions,
                context.packageName, title, notifModel.mMessage ?: "", context, notifModel.mSmtUi, notifModel.smtReplyActionButton
            )

            /* Handle the sticky notification */
            if (notifModel.mStickyEnabled) {
                /* Set the 'Close' icon */
                template?.setViewVisibility(R.id.smt_icon_close, View.VISIBLE)
                // On a sticky notification the close icon takes the brand logo's place in both
                // views.
                template?.setViewVisibility(R.id.smt_icon_brand_logo, View.GONE)
                collapsedRemoteView?.setViewVisibility(R.id.smt_icon_close, View.VISIBLE)
                collapsedRemoteView?.setViewVisibility(R.id.collapsed_icon_brand_logo, View.GONE)
                // The close intent is built from the field model; if it comes back null, the close
                // icon is shown without a click action.
                val pendingIntent = SMTNotificationUtility.getInstance().getPnClosePendingIntent(context, this.notifModel, "image_other_region_clicked")
                if (pendingIntent != null) {
                    template?.setOnClickPendingIntent(R.id.smt_icon_close, pendingIntent)
                    collapsedRemoteView?.setOnClickPendingIntent(R.id.smt_icon_close, pendingIntent)
                }
            } else {
                /* Hide the 'Close' icon */
                template?.setViewVisibility(R.id.smt_icon_close, View.GONE)
                // Without sticky, the logo is only made visible when the options supply one.
                notificationOptions.brandLogo?.let {
                    template?.setViewVisibility(R.id.smt_icon_brand_logo, View.VISIBLE)
                }
            }

            // The small product layout has an image slot on each side; imagePosition 2 removes the
            // left slot, and any other value, including null, removes the right one.
            if (notifModel.mSmtUi?.lid == SMTNotificationLayoutIds.SMALL_PRODUCT.lid) {
                if (notifModel.mSmtUi?.smtLayoutUI?.imageProperties?.imagePosition == 2) {
                    template?.removeAllViews(R.id.left_side_small_image)
                } else {
                    template?.removeAllViews(R.id.right_side_small_image)
                }
            }

            // The collapsed view only shows the thumbnail when a reply action button is present.
            if (image != null) {
                template?.setImageViewBitmap(R.id.img_image, image)
                if (notifModel.smtReplyActionButton != null) {
                    collapsedRemoteView?.setViewVisibility(R.id.smt_small_image, View.VISIBLE)
                    collapsedRemoteView?.setImageViewBitmap(R.id.smt_small_image, image)
                }
            } else {
                /* Handle Image load failure */
                template?.setViewVisibility(R.id.img_image, View.GONE)
                // With no image, the message may use unlimited lines to fill the freed space.
                template?.setInt(R.id.smt_message, "setMaxLines", Int.MAX_VALUE)
            }

            /* Set System Applicable background color, text color & action buttons */
            applyBackgroundAndActionButtons(notifModel, context, template, collapsedRemoteView, builder, true)

            // Only these three layouts need extra rendering; the other supported ids use the
            // template as filled so far.
            when (notifModel.mSmtUi?.lid) {
                SMTNotificationLayoutIds.IMAGE_OVERLAY.lid ->
                    SMTImageOverlayPNGenerator(context, notifModel, template, collapsedRemoteView, builder).setTextOverLay()
                SMTNotificationLayoutIds.SMALL_PRODUCT.lid ->
                    setSmallProductLayout(context, notifModel, template, collapsedRemoteView)
                SMTNotificationLayoutIds.EDGE_TO_EDGE_IMAGE.lid ->
                    /* Edge To Edge image */
                    SMTEdgeToEdgeImagePnGenerator(context, notifModel, template, collapsedRemoteView, builder).setEdgeToEdgeLayout()
            }

            // The container is cleared before the rating row is added, so a re-render after a
            // scale tap does not stack a second row.
            template?.removeAllViews(R.id.sm_rating_bar)

            /* Set rating bar icons*/
            val ratingBarRemoteViews = getRatingBarRemoteViews(context, notifModel)
            if (ratingBarRemoteViews != null) {
                template?.addView(R.id.sm_rating_bar, ratingBarRemoteViews)
            }

            // The timer reads the field model, not the parameter.
            addTimerComponent(context, template, collapsedRemoteView, this.notifModel, builder)
            applyPaddingIfSubOrSupAvailable(context, title, template, collapsedRemoteView)

            collapsedRemoteView?.let {
                builder.setCustomContentView(it)
            }
            builder.setCustomHeadsUpContentView(null)
            builder.setCustomBigContentView(template)

            // Posting under the same id replaces an existing notification, which is how a rating
            // re-render updates it in place.
            notificationManager?.notify(notifModel.notificationId, builder.build())
        } catch (ex: Throwable) {
            // Any failure is only logged, and no notification is posted.
            SMTLogger.printStackTrace(ex)
        }
    }

    fun handle(context: Context, notifData: SMTNotificationData, source: Int) {
        try {
            val notificationOptions = SMTPNUtility.getNotificationOptions(context)
            // Fallback order: a missing or zero flid becomes IMAGE_ONLY, then a missing or zero
            // lid copies flid. For example, lid 0 and flid null both end up as IMAGE_ONLY.flid. If
            // mSmtUi is null, these steps do nothing and lid stays null.
            if (notifData.mSmtUi?.flid == null || notifData.mSmtUi?.flid == 0) {
                notifData.mSmtUi?.flid = SMTNotificationFallbackLayoutIds.IMAGE_ONLY.flid
            }

            if (notifData.mSmtUi?.lid == null || notifData.mSmtUi?.lid == 0) {
                notifData.mSmtUi?.lid = notifData.mSmtUi?.flid
            }

            // A lid that matches no known layout id is also replaced by the fallback id.
            val isSupportedNotification = SMTNotificationLayoutIds.values().any { it.lid == notifData.mSmtUi?.lid }
            if (!isSupportedNotification) {
                notifData.mSmtUi?.lid = notifData.mSmtUi?.flid
            }
            // Must be assigned before showNotification, whose helpers read the field.
            notifModel = notifData

            // Zero marks an unassigned id; the random id is stored through updateNotificationId so
            // that later updates target the same notification.
            if (notifModel.notificationId == 0) {
                /* Assign notification id if its not been assigned. */
                notifModel.notificationId = SMTPNUtility.getRandomId()
                updateNotificationId(context, notifModel)
            }

            downloadRatingIcons(context, notifModel.mSmtUi?.rating)
            // The notification is shown at once when a local file exists, when there is no URL, or
            // when it is scheduled and not snoozed. For example, a scheduled, non-snoozed
            // notification with an empty path and a valid URL is shown without an image.
            if (notifModel.mMediaLocalPath?.isNotEmpty() == true || notifModel.mMediaUrl == null || notifModel.mMediaUrl?.isEmpty() == true ||
                (notifModel.mIsScheduledPN == 1 && notifModel.mIsSnoozedNotification != 1)) {
                /* If notification media is already downloaded or url is null/empty, just show notification directly */
                showNotification(context, notifModel, notificationOptions)
            } else {
                /* download image to local storage */
                val smtMediaDownloadManager = SMTMediaDownloadManager()
                // Both callbacks post the notification; a failed download shows it without the
                // image.
                smtMediaDownloadManager.downloadMedia(context, notifModel, object : SMTMediaDownloadManager.MediaDownloadListener {
                    override fun onDownloadSuccess(notification: SMTNotificationData) {
                        // The downloaded model replaces the field so the helpers reading
                        // notifModel see the local media path.
                        notifModel = notification
                        showNotification(context, notification, notificationOptions)
                    }

                    override fun onDownloadFailed(notification: SMTNotificationData) {
                        showNotification(context, notification, notificationOptions)
                    }
                })
            }
        } catch (ex: Throwable) {
            SMTLogger.printStackTrace(ex)
        }
    }

    /* Delete notification media from local storage when notification is dismissed */
    override fun handleNotificationDismiss(context: Context?, extras: Bundle) {
        try {
            // Without the parcel there is nothing to clean up; with it, the media file, the custom
            // image file and the rating icons are deleted and alarms are cancelled.
            if (extras.containsKey("notificationParcel")) {
                // The safe cast turns a parcel of another type into null.
                val notificationModel = extras.getParcelable<Parcelable>("notificationParcel") as? SMTNotificationData

                notificationModel?.let {
                    if (!it.mMediaLocalPath.isNullOrEmpty()) {
                        SMTCommonUtility.deleteFile(it.mMediaLocalPath!!)
                    }
                }

                notificationModel?.let {
                    it.mSmtUi?.cs?.imgLocalMediaURL?.let { it1 ->
                        SMTCommonUtility.deleteFile(it1)
                    }
                }
                SMTPNUtility.deleteRatingIcons(notificationModel?.mSmtUi?.rating?.sIconPath, notificationModel?.mSmtUi?.rating?.uIconPath)

                SMTPNUtility.cancelAlarmManager(notificationModel, context)
            }
        } catch (ex: Throwable) {
            SMTLogger.printStackTrace(ex)
        }
    }

    fun handleImageClick(context: Context, extras: Bundle) {
        try {
            // Three kinds of extras arrive here: a body click marked "image_clicked", a sticky
            // close carrying an Int under the same key, and a rating bar tap under "rb_click".
            if (extras.containsKey("image_other_region_clicked")) {
                if ("image_clicked" == extras["image_other_region_clicked"]) {
                    // The model stored by createPendingIntent supplies the tracking fields, each
                    // with a fallback default.
                    val notifData = extras.getParcelable<Parcelable>("notificationParcel") as? SMTNotificationData
                    /* Track Notification Click */
                    SMTPNEventRecorder.getInstance(context).recordNotificationClick(
                        notifData?.mTrid ?: "", notifData?.mPNMeta ?: JSONObject().toString(), notifData?.mDeepLinkPath ?: "",
                        notifData?.mSource ?: 1, notifData?.mSmtAttributePayload ?: HashMap(), notifData?.mIsScheduledPN!!
                    )
                    /* User clicked on notification, so handle it accordingly e.g: Deeplink, CTA */
                    SMTPNUtility.handleNotificationClick(context, notifData.mDeepLinkPath ?: "", SMTPNUtility.getCustomPayload(notifData), notifData.mPayload)

                    /* Capture the user rating */
                    SMTPNUtility.captureRatingEvent(context, notifData)

                    // Local media is deleted once the notification has been clicked.
                    notifData.mMediaLocalPath?.let {
                        if (it.isNotEmpty()) {
                            /* delete PN media from local storage on click */
                            SMTCommonUtility.deleteFile(notifData.mMediaLocalPath!!)
                        }
                    }
                    notifData.mSmtUi?.cs?.imgLocalMediaURL?.let {
                        SMTCommonUtility.deleteFile(it)
                    }

                    // A sticky notification keeps its rating icons, since they are still needed to
                    // draw it.
                    if (!notifData.mStickyEnabled) SMTPNUtility.deleteRatingIcons(notifData.mSmtUi?.rating?.sIconPath, notifData.mSmtUi?.rating?.uIconPath)
                } else if (extras["image_other_region_clicked"] is Int && extras["image_other_region_clicked"] == SMTNotificationConstants.NOTIF_STICKY_ACTION_CLOSE) {
                    val notificationModel = extras.getParcelable<Parcelable>("notificationParcel") as? SMTNotificationData

                    notificationModel?.let {
                        if (!it.mMediaLocalPath.isNullOrEmpty()) {
                            SMTCommonUtility.deleteFile(it.mMediaLocalPath!!)
                        }
                    }

                    notificationModel?.let {
                        it.mSmtUi?.cs?.imgLocalMediaURL?.let { it1 ->
                            SMTCommonUtility.deleteFile(it1)
                        }
                    }
                    SMTPNUtility.deleteRatingIcons(notificationModel?.mSmtUi?.rating?.sIconPath, notificationModel?.mSmtUi?.rating?.uIconPath)
                    SMTPNUtility.cancelAlarmManager(notificationModel, context)
                }
            } else if (extras.containsKey("rb_click")) {
                val notificationModel = extras.getParcelable<Parcelable>("notificationParcel") as? SMTNotificationData
                // A scale tap stores the selected scale, defaulting to 0 when absent. It makes
                // this model current and re-renders it under the same notification id so the
                // chosen rating shows in place.
                if (extras.getInt("rb_click") == SMTNotificationConstants.NOTIF_RB_CLICK_SCALE) {
                    notificationModel?.mSmtUi?.rating?.selectedScale = extras.getInt("rb_selected_sc", 0)
                    notificationModel?.let {
                        this@SMTRichImagePNGenerator.notifModel = it
                        showNotification(context, this@SMTRichImagePNGenerator.notifModel, SMTPNUtility.getNotificationOptions(context))
                    }
                } else if (extras.getInt("rb_click") == SMTNotificationConstants.NOTIF_RB_CLICK_CONFIRM) {
                    // A confirm tap submits the rating that an earlier scale tap stored in the
                    // model.
                    notificationModel?.let { submitRating(context, it) }
                }
            }
        } catch (ex: Throwable) {
            SMTLogger.printStackTrace(ex)
        }
    }
}
