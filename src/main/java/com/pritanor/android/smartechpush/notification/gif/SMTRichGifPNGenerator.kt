/*
 * Posts rich push notifications whose expanded view plays a GIF one frame at a time, and reposts
 * the notification under the same id for each frame it receives. The entry points are handle and
 * the click, rating and dismiss handlers. fetchGif downloads the media when needed,
 * fetchBitmapFromGif starts a GifRetriever whose frame callback feeds refreshRemoteView, and
 * refreshRemoteView rebuilds the views and builder and then notifies. The single shared instance
 * holds one running animation, its last frame and the notification that owns it. Downloads are
 * matched to that owner by mTrid, so a result for another notification shows a placeholder with a
 * play button instead. Failed or empty downloads fall back to a simple notification, and
 * dismissals and closes stop the animation and delete its files.
 */
package com.pritanor.android.smartechpush.notification.gif

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.mediadownloader.SMTDownloaderUtility
import com.pritanor.android.notification.SMTNotificationType
import com.pritanor.android.smartechpush.R
import com.pritanor.android.smartechpush.SMTDeeplinkActivity
import com.pritanor.android.smartechpush.events.SMTPNEventRecorder
import com.pritanor.android.smartechpush.mediadownloader.SMTMediaDownloadManager
import com.pritanor.android.smartechpush.notification.SMTBaseNotificationGenerator
import com.pritanor.android.smartechpush.notification.SMTNotificationConstants
import com.pritanor.android.smartechpush.notification.SMTNotificationOptions
import com.pritanor.android.smartechpush.notification.SMTNotificationUtility
import com.pritanor.android.smartechpush.notification.SMTPNUtility
import com.pritanor.android.smartechpush.notification.SMTSimplePNGenerator
import com.pritanor.android.smartechpush.notification.models.SMTNotificationData
import com.pritanor.android.smartechpush.notification.models.SMTRatingData
import com.pritanor.android.utility.SMTCommonUtility

import java.lang.ref.WeakReference

/**
 * Holds one GIF animation at a time. The notification in notifModel owns mGifImageRetriever, and
 * requests for any other notification are checked against it by mTrid before they may draw. The
 * weakly held context is read back only in stopCurrentGifAnimation, refreshRatingBar, updateTimer
 * and clearGifNotification; the other paths use the context passed to them.
 */
internal class SMTRichGifPNGenerator private constructor(private val context: WeakReference<Context>) : SMTBaseNotificationGenerator() {

    private val TAG: String = javaClass.simpleName
    /**
     * Monitor shared by the frame callback, posting to the NotificationManager and the click and
     * dismiss handlers, so a frame is not posted while a stop or clear is swapping the retriever
     * and frame fields. JVM monitors are reentrant, so the callback's nested synchronized calls
     * into stopCurrentGifAnimation and notifyNotificationManger do not deadlock.
     */
    private val lock = Any()
    /**
     * Retriever of the animation now running. Each fetchBitmapFromGif replaces it, and
     * stopCurrentGifAnimation sets it to null when it ends the animation, which is why the frame
     * checks test it for null.
     */
    private var mGifImageRetriever: GifRetriever? = null

    /**
     * Last frame drawn. Stop, rating and timer redraws use it to re-post the notification without
     * waiting for a new frame, and it is cleared together with the retriever.
     */
    private var mCurrentBitmapFrame: Bitmap? = null

    /**
     * Notification that currently owns the animation. Download callbacks and
     * stopCurrentGifAnimation compare its mTrid with theirs, so a late result for an older
     * notification cannot take over the animation of a newer one.
     */
    private var notifModel: SMTNotificationData? = null
    /**
     * Replaced on every createNotification call, so each posted frame starts from a fresh builder
     * instead of one carrying views from earlier frames.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null

    companion object {
        /**
         * Volatile, so an instance written inside the synchronized block is seen by threads doing
         * the unsynchronized first read.
         */
        @Volatile
        private var INSTANCE: SMTRichGifPNGenerator? = null

        private fun buildInstance(context: WeakReference<Context>): SMTRichGifPNGenerator {
            return SMTRichGifPNGenerator(context)
        }

        /**
         * Double-checked locking. Only the first caller's context is kept; later calls return the
         * existing instance and their context argument is ignored.
         */
        fun getInstance(context: WeakReference<Context>): SMTRichGifPNGenerator =
            INSTANCE ?: synchronized(SMTRichGifPNGenerator::class.java) {
                INSTANCE ?: buildInstance(context).also { INSTANCE = it }
            }
    }


    /**
     * Decides whether to animate a file already on disk or to download it first. handle sets
     * this.notifModel to the incoming notification before calling, so the first test is about that
     * notification's local path. A scheduled and snoozed notification downloads again, while a
     * scheduled one that is not snoozed is animated at once. The source argument is not read.
     */
    private fun fetchGif(context: Context, notifModel: SMTNotificationData, source: Int) {
        try {
            // Rating icons are requested on every path, since every branch can later draw the
            // rating bar.
            downloadRatingIcons(context, notifModel.mSmtUi?.rating)

            val notifOption = SMTPNUtility.getNotificationOptions(context)

            // A non-empty local path means the GIF is on disk, so animation starts right away and
            // a base notification is posted. Each frame the retriever delivers then re-posts it
            // with the GIF layout.
            if (this.notifModel != null && this.notifModel?.mMediaLocalPath != null && this.notifModel?.mMediaLocalPath!!.isNotEmpty()) {
                this.notifModel = notifModel
                fetchBitmapFromGif(notifModel, context, notifOption)
                createNotification(context, notifModel)
                notifyNotificationManger(notificationBuilder?.build()!!, notifModel.notificationId)
            } else if (this.notifModel?.mIsScheduledPN == 1) {
                if (this.notifModel?.mIsSnoozedNotification == 1) {
                    // A snoozed notification fetches its media again. The listener below then
                    // decides between animating, showing the placeholder, or falling back to a
                    // simple notification.
                    SMTMediaDownloadManager().downloadMedia(context, notifModel, object : SMTMediaDownloadManager.MediaDownloadListener {
                        override fun onDownloadFailed(data: SMTNotificationData) {
                            showGifWithPlaceholderImage(context, notifOption, data, false)
                        }

                        override fun onDownloadSuccess(data: SMTNotificationData) {
                            try {
                                if (data.mMediaLocalPath != null && !data.mMediaLocalPath.equals("", ignoreCase = true)) {
                                    // The trid check drops stale downloads. For example, if
                                    // notification A's download finishes after handle has made B
                                    // the owner, A is posted with the placeholder and play button
                                    // instead of taking over B's animation.
                                    if (this@SMTRichGifPNGenerator.notifModel?.mTrid == data.mTrid) {
                                        this@SMTRichGifPNGenerator.notifModel = data
                                        fetchBitmapFromGif(data, context, notifOption)
                                        createNotification(context, data)
                                        notifyNotificationManger(notificationBuilder?.build()!!, data.notificationId)
                                    } else {
                                        // The media is available but another notification owns the
                                        // animation, so this one gets the placeholder image with a
                                        // play button.
                                        showGifWithPlaceholderImage(context, notifOption, data, true)
                                    }
                                } else {
                                    // No usable file, so the placeholder call with false posts a
                                    // simple notification instead.
                                    showGifWithPlaceholderImage(context, notifOption, data, false)
                                }
                            } catch (err: Throwable) {
                                SMTLogger.printStackTrace(err)
                            }
                        }
                    })
                } else {
                    // A scheduled notification that is not snoozed is animated straight from its
                    // current mMediaLocalPath, with no download.
                    this.notifModel = notifModel
                    fetchBitmapFromGif(notifModel, context, notifOption)
                    createNotification(context, notifModel)
                    notifyNotificationManger(notificationBuilder?.build()!!, notifModel.notificationId)
                }
            } else {
                // Default path for a notification with no local file: download first, then apply
                // the same owner check as the snoozed branch.
                SMTMediaDownloadManager().downloadMedia(context, notifModel, object : SMTMediaDownloadManager.MediaDownloadListener {
                    override fun onDownloadFailed(data: SMTNotificationData) {
                        showGifWithPlaceholderImage(context, notifOption, data, false)
                    }

                    override fun onDownloadSuccess(data: SMTNotificationData) {
                        try {
                            if (data.mMediaLocalPath != null && !data.mMediaLocalPath.equals("", ignoreCase = true)) {
                                // Same stale-download guard: only the current owner, matched by
                                // mTrid, may start the animation.
                                if (this@SMTRichGifPNGenerator.notifModel?.mTrid == data.mTrid) {
                                    this@SMTRichGifPNGenerator.notifModel = data
                                    fetchBitmapFromGif(data, context, notifOption)
                                    createNotification(context, data)
                                    notifyNotificationManger(notificationBuilder?.build()!!, data.notificationId)
                                } else {
                                    showGifWithPlaceholderImage(context, notifOption, data, true)
                                }
                            } else {
                                // A download that reports success with an empty path is handled
                                // like a failure and falls back to a simple notification.
                                showGifWithPlaceholderImage(context, notifOption, data, false)
                            }
                        } catch (err: Throwable) {
                            SMTLogger.printStackTrace(err)
                        }
                    }
                })
            }
        } catch (err: Throwable) {
            SMTLogger.printStackTrace(err)
        }
    }


    /**
     * Starts a new animation for data. It creates a fresh GifRetriever, installs its frame
     * listener, then loads the file bytes and starts playback, so the listener exists before any
     * frame is produced. It does not stop an earlier retriever; callers do that first through
     * stopCurrentGifAnimation.
     */
    private fun fetchBitmapFromGif(
        data: SMTNotificationData,
        context: Context,
        options: SMTNotificationOptions
    ) {
        try {
            mGifImageRetriever = GifRetriever()
            // This local copy lets the callback tell whether its own retriever is still running,
            // even after mGifImageRetriever has been replaced or nulled.
            val retriever = mGifImageRetriever!!
            mGifImageRetriever!!.setOnFrameAvailable {
                try {
                    if (it != null) {
                        synchronized(lock) {
                            // a frame of an animation that was stopped (dismissed, replaced, replayed) is not shown
                            if (!retriever.isAnimating) return@synchronized

                            // Worked case: with frameCount 12, the frame at index 11 is the last.
                            // stopCurrentGifAnimation clears the retriever and nulls both fields,
                            // and then this frame is stored and posted with stopGif true, so the
                            // play icon appears on it.
                            var stopGif = false
                            // Check if this is the last frame of the GIF
                            if (mGifImageRetriever != null && mGifImageRetriever!!.currentFrameIndex == mGifImageRetriever!!.frameCount - 1) {

                                stopGif = true // Stop the GIF animation after displaying the last frame
                                stopCurrentGifAnimation(data)
                            }

                            mCurrentBitmapFrame = it
                            refreshRemoteView(it, context, stopGif, options, data)
                        }
                    }
                } catch (ex: Throwable) {
                    SMTLogger.printStackTrace(ex)
                }
            }

            // The bytes are set before startAnimation, since the retriever plays from them.
            var bytes: ByteArray = SMTDownloaderUtility.getGifBytes(data.mMediaLocalPath)
            mGifImageRetriever?.bytes = bytes
            mGifImageRetriever?.startAnimation()
        } catch (err: Throwable) {
            SMTLogger.printStackTrace(err)
        }
    }


    /**
     * Refreshes the inherited notificationManager and replaces notificationBuilder with a base
     * builder whose tap action is a new PendingIntent from createPendingIntent. A null title,
     * message or subtitle becomes an empty string. Nothing is posted here.
     */
    private fun createNotification(context: Context, data: SMTNotificationData) {

        try {
            notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationBuilder = getNotificationBuilder(
                context,
                data.mTitle ?: "",
                data.mMessage ?: "",
                data.mSubtitle ?: "",
                createPendingIntent(context, data),
                data
            )
        } catch (err: Throwable) {
            SMTLogger.printStackTrace(err)
        }
    }


    /**
     * Wraps the inherited addTimerComponent so that a timer failure is only logged and the rest of
     * the refresh still posts the notification.
     */
    private fun addTimer(
        context: Context,
        bigRemoteView: RemoteViews,
        bigRemoteCollapseView: RemoteViews?,
        data: SMTNotificationData,
        notificationBuilder: NotificationCompat.Builder?
    ) {
        try {
            addTimerComponent(
                context,
                bigRemoteView,
                bigRemoteCollapseView,
                data,
                notificationBuilder
            )
        } catch (err: Throwable) {
            SMTLogger.printStackTrace(err)
        }
    }


    /**
     * Builds and posts the whole notification for one frame. A new expanded RemoteViews gets the
     * bitmap, an optional play button, the brand or close icon and the titles. A fresh builder
     * then gets the custom views, action buttons, timer, rating bar and padding. Every frame
     * repeats all of this, so nothing set on an earlier frame's views carries over.
     */
    private fun refreshRemoteView(
        bitmap: Bitmap,
        context: Context,
        stopGif: Boolean,
        notificationOptions: SMTNotificationOptions,
        data: SMTNotificationData
    ) {
        try {
            var remoteViews: RemoteViews = RemoteViews(
                context.packageName,
                R.layout.smt_notification_gif_layout
            )
            remoteViews.setImageViewBitmap(R.id.gif_image, bitmap)

            // Check if we need to stop the GIF animation
            if (stopGif) {
                remoteViews.setViewVisibility(R.id.gif_icon_play, View.VISIBLE)
                val pendingIntent = SMTNotificationUtility.getInstance().getActionPendingIntent(
                    context,
                    data,
                    "gifItemClickedKey",
                    SMTNotificationConstants.GIF_PLAY_BUTTON_CLICKED
                )
                remoteViews.setOnClickPendingIntent(R.id.gif_icon_play, pendingIntent)
            } else {
                remoteViews.setViewVisibility(R.id.gif_icon_play, View.GONE)
            }

            // Without a brandLogo option, the layout's own logo resource stays in place.
            if (notificationOptions.brandLogo != null)
                remoteViews.setImageViewResource(
                    R.id.smt_icon_brand_logo,
                    SMTPNUtility.getDrawableIconId(
                        notificationOptions.brandLogo,
                        context
                    )
                )


            // The collapsed view may be null; in that case only the expanded custom view is set on
            // the builder.
            var bigRemoteCollapseView: RemoteViews? = getCollapsedNotificationRemoteView(
                notificationOptions,
                context,
                data
            )

            // Sticky notifications swap the brand logo for a close icon in both views, and the
            // close intent is attached only when getPnClosePendingIntent returns one. The
            // non-sticky branch changes only the expanded view.
            if (data.mStickyEnabled){
                remoteViews.setViewVisibility(
                    R.id.smt_icon_close,
                    View.VISIBLE
                )
                remoteViews.setViewVisibility(
                    R.id.smt_icon_brand_logo,
                    View.GONE
                )

                bigRemoteCollapseView?.setViewVisibility(
                    R.id.smt_icon_close,
                    View.VISIBLE
                )
                bigRemoteCollapseView?.setViewVisibility(
                    R.id.collapsed_icon_brand_logo,
                    View.GONE
                )
                val pendingIntent = SMTNotificationUtility
                    .getInstance()
                    .getPnClosePendingIntent(
                        context,
                        data,
                        "gifItemClickedKey"
                    )

                pendingIntent?.let {
                    remoteViews.setOnClickPendingIntent(R.id.smt_icon_close, it)
                    bigRemoteCollapseView?.setOnClickPendingIntent(R.id.smt_icon_close, it)
                }
            }else{
                remoteViews.setViewVisibility(
                    R.id.smt_icon_close,
                    View.GONE
                )
                remoteViews.setViewVisibility(
                    R.id.smt_icon_brand_logo,
                    View.VISIBLE
                )
            }

            // The large icon is set here, but setStyleToBuilder below hides it again.
            remoteViews.setImageViewBitmap(
                R.id.gif_large_icon, SMTCommonUtility.getBitmapFromResId(
                    context,
                    SMTPNUtility.getDrawableIconId(notificationOptions.largeIcon, context)
                )
            )

            setRemoteViewTitles(remoteViews, data)


            // A new builder is made for each frame, so the custom views set next replace the
            // previous frame's views rather than adding to them.
            createNotification(context, data)

            if (bigRemoteCollapseView != null) {
                notificationBuilder?.setCustomContentView(bigRemoteCollapseView)
            }
            notificationBuilder?.setCustomBigContentView(remoteViews)

            setStyleToBuilder(remoteViews)

            // The action-button and rating-bar containers are emptied before they are filled, so
            // each holds only the views added in this pass.
            remoteViews.removeAllViews(R.id.custom_action_button)

            applyBackgroundAndActionButtons(
                data,
                context,
                remoteViews,
                bigRemoteCollapseView,
                notificationBuilder,
                true
            )
            addTimer(
                context,
                remoteViews,
                bigRemoteCollapseView,
                data,
                notificationBuilder
            )

            remoteViews.removeAllViews(R.id.sm_rating_bar)

            // The rating bar is built from notifModel, the current owner, not from data. The two
            // differ only when a caller passes a notification other than the owner.
            val ratingView = getRatingBarRemoteViews(context, notifModel)
            if (ratingView != null) {
                remoteViews.addView(R.id.sm_rating_bar, ratingView)
            }

            applyPaddingIfSubOrSupAvailable(
                context,
                data.mTitle,
                remoteViews,
                bigRemoteCollapseView
            )

            // Posting under the same notificationId replaces the shown notification, which is how
            // each frame becomes the next step of the animation.
            notifyNotificationManger(notificationBuilder?.build()!!, data.notificationId)

        } catch (err: Throwable) {
            SMTLogger.printStackTrace(err)
        }
    }

    /**
     * A title or message that is blank after trimming hides its view. A null one is not treated as
     * blank and is passed to parseHtml.
     */
    private fun setRemoteViewTitles(remoteViews: RemoteViews, data: SMTNotificationData) {
        try {
            if (data.mTitle?.trim()?.isEmpty() == true) {
                setViewVisibilityGone(remoteViews, R.id.smt_title)
            } else {
                remoteViews.setTextViewText(
                    R.id.smt_title,
                    SMTPNUtility.parseHtml(data.mTitle)
                )
            }

            if (data.mMessage?.trim()?.isEmpty() == true) {
                setViewVisibilityGone(remoteViews, R.id.smt_message)
            } else {
                remoteViews.setTextViewText(
                    R.id.smt_message,
                    SMTPNUtility.parseHtml(data.mMessage)
                )
            }
        } catch (err: Throwable) {
            SMTLogger.printStackTrace(err)
        }
    }

    /**
     * Hides the large icon and removes any style the builder was given by getNotificationBuilder.
     */
    private fun setStyleToBuilder(remoteViews: RemoteViews) {
        remoteViews.setViewVisibility(
            R.id.gif_large_icon,
            View.GONE
        )
        notificationBuilder?.setStyle(null)
    }

    /**
     * Posts while holding lock, so a post from the frame callback and one from a click or a stop
     * do not interleave.
     */
    private fun notifyNotificationManger(notification: Notification, notificationId: Int) {
        try {
            synchronized(lock) {
                notificationManager?.notify(notificationId, notification)
            }
        } catch (ex: Throwable) {
            SMTLogger.printStackTrace(ex)
        }
    }

    /**
     * Builds the tap intent for the body of the notification. SMTDeeplinkActivity receives the
     * type, gifItemClickedKey set to GIF_OTHER_REGION_CLICKED, and the notification parcel, the
     * same extras handleContentClick reads back. Returns null if anything throws.
     */
    private fun createPendingIntent(
        context: Context,
        notificationData: SMTNotificationData
    ): PendingIntent? {
        try {
            // The request code is the millisecond clock truncated to Int. Intents made in
            // different milliseconds therefore get different codes, and FLAG_UPDATE_CURRENT does
            // not overwrite one with another.
            val pendingIntentId = System.currentTimeMillis().toInt()

            val bundle = Bundle().apply {
                putString("type", notificationData.mNotificationType)
                putInt("gifItemClickedKey", SMTNotificationConstants.GIF_OTHER_REGION_CLICKED)
                putParcelable("notificationParcel", notificationData)
            }

            val intent = Intent(context, SMTDeeplinkActivity::class.java).apply {
                putExtras(bundle)
            }

            return PendingIntent.getActivity(
                context,
                pendingIntentId,
                intent,
                SMTPNUtility.handlePendingIntent(PendingIntent.FLAG_UPDATE_CURRENT)
            )
        } catch (err: Throwable) {
            SMTLogger.printStackTrace(err)
        }
        return null
    }


    /**
     * Ends the animation only if data is the current owner, matched by mTrid; for any other
     * notification it does nothing. If the retriever was running and a frame is stored, that frame
     * is posted once more with the play icon, and then the retriever and frame are dropped.
     */
    private fun stopCurrentGifAnimation(data: SMTNotificationData) {
        try {
            if (notifModel?.mTrid != data.mTrid) {
                return
            }

            // Read before clear, since clear is what ends the animation.
            val wasAnimating: Boolean = mGifImageRetriever?.isAnimating ?: false

            mGifImageRetriever?.clear()

            if ((wasAnimating)) {
                if (mCurrentBitmapFrame != null) {
                    refreshRemoteView(
                        mCurrentBitmapFrame!!,
                        context.get()!!,
                        true,
                        SMTPNUtility.getNotificationOptions(context.get()!!),
                        data
                    )
                }
            }

            // With both fields null, a second stop for the same notification finds nothing running
            // and no frame to re-post.
            mGifImageRetriever = null
            mCurrentBitmapFrame = null

        } catch (err: Throwable) {
            SMTLogger.printStackTrace(err)
        }
    }

    /**
     * Removes what belongs to a dismissed or closed notification: its alarm, its animation
     * (without a final re-post), its downloaded media file and its rating icons. The rating icons
     * are deleted outside the try, so they go even when an earlier step throws.
     */
    private fun clearGifNotification(data: SMTNotificationData) {
        try {
            SMTPNUtility.cancelAlarmManager(
                data,
                context.get()
            )

            // a cleared notification is not posted again with its current frame
            if (notifModel?.mTrid == data.mTrid) mCurrentBitmapFrame = null
            // The frame was nulled above for the owner, so this stop skips its re-post and the
            // notification is not shown again.
            stopCurrentGifAnimation(data)

            // Only a non-null, non-empty path is passed to deleteFile.
            if ((data.mMediaLocalPath != null) && (data.mMediaLocalPath?.isNotEmpty() == true)) {
                SMTCommonUtility.deleteFile(data.mMediaLocalPath!!)
            }
        } catch (err: Throwable) {
            SMTLogger.printStackTrace(err)
        }
        SMTPNUtility.deleteRatingIcons(
            data.mSmtUi?.rating?.sIconPath,
            data.mSmtUi?.rating?.uIconPath
        )
    }

    /**
     * Delegates to SMTPNUtility with a null title and message replaced by empty strings. The
     * result is nullable, and both callers check it before use.
     */
    private fun getCollapsedNotificationRemoteView(
        notificationOptions: SMTNotificationOptions,
        context: Context,
        data: SMTNotificationData
    ): RemoteViews? {

        return SMTPNUtility.getCollapsedNotificationRemoteView(
            notificationOptions,
            context.packageName,
            data.mTitle ?: "",
            data.mMessage ?: "",
            context
        )
    }

    /**
     * Entry point for a new GIF notification. It stops the current owner's animation, which
     * re-posts that one with a play button. It then makes the new notification the owner and lets
     * fetchGif download or animate it. Setting notifModel before fetchGif is what lets the
     * download callbacks recognise this notification by mTrid.
     */
    fun handle(context: Context, notif: SMTNotificationData, source: Int) {
        try {
            synchronized(lock) {
                if (notifModel != null) {
                    stopCurrentGifAnimation(notifModel!!)
                }
            }

            // An id of 0 is treated as unset. The random id is stored through
            // updateNotificationId, so later posts and cancels target the same notification.
            if (notif.notificationId == 0) {
                notif.notificationId = SMTPNUtility.getRandomId()
                updateNotificationId(context, notif)
            }

            notifModel = notif

            fetchGif(
                context,
                notif,
                source
            )
        } catch (err: Throwable) {
            SMTLogger.printStackTrace(err)
        }
    }


    /**
     * Dispatches clicks coming back from the notification's PendingIntents. gifItemClickedKey
     * selects body tap, play or sticky close, and rb_click selects rating scale or confirm. Each
     * branch takes the notification from notificationParcel and returns without action if it is
     * missing or is not SMTNotificationData.
     */
    fun handleContentClick(context: Context, extras: Bundle) {
        try {
            if (extras.containsKey("gifItemClickedKey")) {
                val notificationData: SMTNotificationData? =
                    extras.getParcelable<Parcelable>("notificationParcel") as? SMTNotificationData

                val clickedId: Int = extras.getInt("gifItemClickedKey")

                when (clickedId) {
                    // Body tap: records the click, opens the deep link and captures the rating
                    // event. A non-sticky notification is then cleared and cancelled; a sticky one
                    // stays shown.
                    SMTNotificationConstants.GIF_OTHER_REGION_CLICKED -> {
                        if (notificationData == null) {
                            return
                        }

                        synchronized(lock) {
                            SMTPNEventRecorder.getInstance(context).recordNotificationClick(
                                notificationData.mTrid,
                                notificationData.mPNMeta,
                                notificationData.mDeepLinkPath ?: "",
                                notificationData.mSource,
                                (notificationData.mSmtAttributePayload ?: hashMapOf()),
                                notificationData.mIsScheduledPN
                            )

                            SMTPNUtility.handleNotificationClick(
                                context,
                                notificationData.mDeepLinkPath ?: "",
                                SMTPNUtility.getCustomPayload(notificationData),
                                notificationData.mPayload
                            )

                            SMTPNUtility.captureRatingEvent(
                                context,
                                notificationData
                            )


                            // clearGifNotification runs before cancel, so the animation is already
                            // stopped and no late frame re-posts the removed notification.
                            if (!(notificationData.mStickyEnabled)) {
                                clearGifNotification(
                                    notificationData
                                )

                                val notificationManager =
                                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                                notificationManager.cancel(notificationData.notificationId)
                            }
                        }
                    }

                    // Play: stops whatever animation is running, rebuilds the builder, makes this
                    // notification the owner and starts it again with a new retriever from its
                    // downloaded file.
                    SMTNotificationConstants.GIF_PLAY_BUTTON_CLICKED -> {
                        if (notificationData == null) {
                            return
                        }
                        synchronized(lock) {
                            if (notifModel != null) {
                                stopCurrentGifAnimation(notifModel!!)
                            }

                            createNotification(context, notificationData);
                            notifModel = notificationData;
                            fetchBitmapFromGif(
                                notificationData, context, SMTPNUtility.getNotificationOptions(
                                    context
                                )
                            );
                        }
                    }
                    // Sticky close clears the alarm, animation, media file and rating icons under
                    // lock.
                    SMTNotificationConstants.NOTIF_STICKY_ACTION_CLOSE -> {
                        try {
                            if (notificationData == null) {
                                return
                            }
                            synchronized(lock) { clearGifNotification(notificationData) }
                        } catch (err: Throwable) {
                            SMTLogger.printStackTrace(err)
                        }
                    }
                }
            } else if (extras.containsKey("rb_click")) {
                val notificationData: SMTNotificationData? =
                    extras.getParcelable<Parcelable>("notificationParcel") as? SMTNotificationData

                // Scale tap: stores the chosen scale (0 when the extra is absent), makes this
                // notification the owner and redraws from the stored frame so the bar shows the
                // selection.
                if (extras.getInt("rb_click") == SMTNotificationConstants.NOTIF_RB_CLICK_SCALE) {
                    if (notificationData == null) { return }

                    val rating: SMTRatingData? = notificationData.mSmtUi?.rating

                    rating?.let {
                        it.selectedScale = extras.getInt("rb_selected_sc", 0)
                    }

                    notifModel = notificationData
                    refreshRatingBar(notificationData)
                } else {
                    // Confirm hands the rating to the inherited submitRating; any other rb_click
                    // value is ignored.
                    if (extras.getInt("rb_click") == SMTNotificationConstants.NOTIF_RB_CLICK_CONFIRM) {
                        if (notificationData == null) {
                            return
                        }

                        submitRating(context, notificationData)
                    }
                }
            }
        } catch (err: Throwable) {
            SMTLogger.printStackTrace(err)
        }
    }

    /**
     * Redraws the notification from mCurrentBitmapFrame so a changed rating shows. Nothing is
     * redrawn when no frame is stored or the context has been collected. After an animation ends
     * the retriever is null, so isLastFrame is false and the redraw keeps the play icon.
     */
    private fun refreshRatingBar(data: SMTNotificationData?) {
        try {
            val context = context.get() ?: return
            if (data == null) {
                return
            }
            mCurrentBitmapFrame?.let {
                // The play icon is hidden only while the last frame of the GIF is shown
                val isLastFrame = mGifImageRetriever != null &&
                        mGifImageRetriever!!.currentFrameIndex == mGifImageRetriever!!.frameCount - 1
                refreshRemoteView(
                    it,
                    context,
                    !isLastFrame,
                    SMTPNUtility.getNotificationOptions(context),
                    data
                )
            }
        } catch (err: Throwable) {
            SMTLogger.printStackTrace(err)
        }
    }

    /**
     * Dismiss cleanup goes through clearGifNotification under lock. Bundles without
     * notificationParcel, or with another parcel type, are ignored.
     */
    override fun handleNotificationDismiss(context: Context?, extras: Bundle) {
        try {
            if (extras.containsKey("notificationParcel")) {
                val notificationData: SMTNotificationData? = extras.getParcelable<Parcelable>(
                    "notificationParcel"
                ) as? SMTNotificationData
                notificationData?.let { synchronized(lock) { clearGifNotification(it) } }
            }
        } catch (err: Throwable) {
            SMTLogger.printStackTrace(err)
        }
    }

    /**
     * Same redraw as refreshRatingBar: it re-posts the stored frame, so the timer is rebuilt by
     * the addTimer call inside refreshRemoteView.
     */
    private fun updateTimer(data: SMTNotificationData?) {
        try {
            val context = context.get() ?: return
            if (data == null) {
                return
            }
            mCurrentBitmapFrame?.let {
                // The play icon is hidden only while the last frame of the GIF is shown
                val isLastFrame = mGifImageRetriever != null &&
                        mGifImageRetriever!!.currentFrameIndex == mGifImageRetriever!!.frameCount - 1
                refreshRemoteView(
                    it,
                    context,
                    !isLastFrame,
                    SMTPNUtility.getNotificationOptions(context),
                    data
                )
            }
        } catch (err: Throwable) {
            SMTLogger.printStackTrace(err)
        }
    }

    // Shows the placeholder image with a play button, or falls back to a simple notification.
    private fun showGifWithPlaceholderImage(
        context: Context,
        notificationOptions: SMTNotificationOptions,
        data: SMTNotificationData,
        stopGif: Boolean
    ) {
        // With stopGif true, builds the same layout as refreshRemoteView, but with placeHolderIcon
        // in place of a frame and the play button shown, so tapping play can start the GIF through
        // handleContentClick. With stopGif false, the notification is re-typed as SIMPLE and
        // handed to SMTSimplePNGenerator.
        try {
            var remoteViews = RemoteViews(
                context.packageName,
                R.layout.smt_notification_gif_layout
            )

            if (stopGif) {
                remoteViews.setImageViewBitmap(
                    R.id.gif_image, SMTCommonUtility.getBitmapFromResId(
                        context,
                        SMTPNUtility.getDrawableIconId(
                            notificationOptions.placeHolderIcon,
                            context
                        )
                    )
                )

                remoteViews.setViewVisibility(R.id.gif_icon_play, View.VISIBLE)
                val pendingIntent = SMTNotificationUtility.getInstance().getActionPendingIntent(
                    context,
                    data,
                    "gifItemClickedKey",
                    SMTNotificationConstants.GIF_PLAY_BUTTON_CLICKED
                )
                remoteViews.setOnClickPendingIntent(R.id.gif_icon_play, pendingIntent)

                if (notificationOptions.brandLogo != null)
                    remoteViews.setImageViewResource(
                        R.id.smt_icon_brand_logo,
                        SMTPNUtility.getDrawableIconId(
                            notificationOptions.brandLogo,
                            context
                        )
                    )

                var bigRemoteCollapseView: RemoteViews? = getCollapsedNotificationRemoteView(
                    notificationOptions,
                    context,
                    data
                )

                if (data.mStickyEnabled){
                    remoteViews.setViewVisibility(
                        R.id.smt_icon_close,
                        View.VISIBLE
                    )
                    remoteViews.setViewVisibility(
                        R.id.smt_icon_brand_logo,
                        View.GONE
                    )

                    bigRemoteCollapseView?.setViewVisibility(
                        R.id.smt_icon_close,
                        View.VISIBLE
                    )
                    bigRemoteCollapseView?.setViewVisibility(
                        R.id.collapsed_icon_brand_logo,
                        View.GONE
                    )
                    val pendingIntent = SMTNotificationUtility.getInstance().getPnClosePendingIntent(
                        context,
                        data,
                        "gifItemClickedKey"
                    )

                    pendingIntent?.let {
                        remoteViews.setOnClickPendingIntent(R.id.smt_icon_close, it)
                        bigRemoteCollapseView?.setOnClickPendingIntent(R.id.smt_icon_close, it)
                    }
                } else {
                    remoteViews.setViewVisibility(
                        R.id.smt_icon_close,
                        View.GONE
                    )
                    remoteViews.setViewVisibility(
                        R.id.smt_icon_brand_logo,
                        View.VISIBLE
                    )
                }

                setRemoteViewTitles(remoteViews, data)

                createNotification(context, data)
                if (bigRemoteCollapseView != null) {
                    notificationBuilder?.setCustomContentView(bigRemoteCollapseView)
                }
                notificationBuilder?.setCustomBigContentView(remoteViews)

                setStyleToBuilder(remoteViews)

                remoteViews.removeAllViews(R.id.custom_action_button)

                applyBackgroundAndActionButtons(
                    data,
                    context,
                    remoteViews,
                    bigRemoteCollapseView,
                    notificationBuilder,
                    true
                )
                addTimer(
                    context,
                    remoteViews,
                    bigRemoteCollapseView,
                    data,
                    notificationBuilder
                )

                remoteViews.removeAllViews(R.id.sm_rating_bar)

                // Unlike refreshRemoteView, the rating bar here is built from data, the
                // notification being shown, not from notifModel.
                val ratingView = getRatingBarRemoteViews(context, data)
                if (ratingView != null) {
                    remoteViews.addView(R.id.sm_rating_bar, ratingView)
                }


                applyPaddingIfSubOrSupAvailable(
                    context,
                    data.mTitle,
                    remoteViews,
                    bigRemoteCollapseView
                )

                notifyNotificationManger(notificationBuilder?.build()!!, data.notificationId)
            } else {
                remoteViews.setViewVisibility(R.id.gif_icon_play, View.GONE)
                // The type is changed on data itself before the hand-off, so the simple generator
                // receives it as a simple notification.
                data.mNotificationType = SMTNotificationType.SIMPLE.type
                SMTSimplePNGenerator().handle(context, data)
            }
        } catch (err: Throwable) {
            SMTLogger.printStackTrace(err)
        }
    }
}
