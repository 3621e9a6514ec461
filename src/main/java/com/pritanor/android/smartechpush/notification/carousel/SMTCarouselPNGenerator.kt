/*
 * Shows a carousel push. It gives the push an id if it has none and downloads every item image and
 * the collapsed image on the calling thread. It then wraps the data in SMTCarouselSetup and
 * renders it by layout id. Arrow taps come back through handleCarouselClick with the setup parcel,
 * which moves currentStartIndex and re-renders under the same id. Other taps record the click and
 * open a deeplink. Unless the push is sticky, they also delete the downloaded files and cancel it.
 * A dismiss deletes the files too.
 */
package com.pritanor.android.smartechpush.notification.carousel

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechpush.R
import com.pritanor.android.smartechpush.mediadownloader.SMTMediaDownloadManager
import com.pritanor.android.smartechpush.notification.SMTBaseNotificationGenerator
import com.pritanor.android.smartechpush.notification.SMTNotificationConstants.*
import com.pritanor.android.smartechpush.notification.SMTNotificationLayoutIds
import com.pritanor.android.smartechpush.notification.SMTPNUtility
import com.pritanor.android.smartechpush.notification.models.SMTNotificationData
import com.pritanor.android.utility.SMTCommonUtility

/** Carousel push: downloads every image, builds SMTCarouselSetup and draws it by its lid
 *  (multiple images, edge-to-edge carousel with arrows, or auto carousel). */
internal class SMTCarouselPNGenerator : SMTBaseNotificationGenerator() {

    fun handle(context: Context, data: SMTNotificationData) {
        try {
            if (data.notificationId == 0) {
                data.notificationId = SMTPNUtility.getRandomId()
                updateNotificationId(context, data)
            }
            // Runs before the setup is built, so the local paths written onto the items are part
            // of the data the setup carries.
            SMTMediaDownloadManager().downloadCarouselImages(context, data)
            render(context, SMTCarouselSetup(data))
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    private fun render(context: Context, setup: SMTCarouselSetup) {
        val lid = setup.mSmtUi?.lid
        // Multiple images layouts go to their own generator and skip everything below.
        if (lid == SMTNotificationLayoutIds.MULTIPLE_IMAGES.lid) {
            SMTMultipleImagesPNGenerator(context, setup).renderMultipleImagesLayout()
            return
        }
        val title = setup.bigContentTitle ?: ""
        val message = setup.bigContentText ?: ""
        val expandedView = RemoteViews(context.packageName, R.layout.smt_edge_to_edge_carousel_layout)
        val collapsedView = SMTPNUtility.getCollapsedNotificationRemoteView(
            SMTPNUtility.getNotificationOptions(context), context.packageName, title, message, context, setup.mSmtUi
        )
        expandedView.setTextViewText(R.id.smt_title, SMTPNUtility.parseHtml(title))
        expandedView.setTextViewText(R.id.smt_message, SMTPNUtility.parseHtml(message))
        val generator = SMTEdgeToEdgeCarouselGenerator(context, setup, expandedView, collapsedView)
        // Only the edge-to-edge carousel id gets the manual view and arrows; every other lid, null
        // included, is drawn as an auto carousel.
        if (lid == SMTNotificationLayoutIds.EDGE_TO_EDGE_CAROUSEL.lid) {
            setCurrentItem(context, setup, expandedView)
            generator.setEdgeToEdgeCarousel()
        } else {
            generator.setAutoCarousel()
        }
        generator.setCollapsedState()
        // Taps outside the images and arrows use the notification's own deeplink.
        val contentIntent = SMTCarouselUtility.getPendingIntent(context, setup, setup.notifModel.mDeepLinkPath, CAROUSEL_OTHER_REGION_CLICKED)
        val builder = getNotificationBuilder(context, title, message, setup.contentSubtitle ?: "", contentIntent, setup)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setCustomBigContentView(expandedView)
        // When no collapsed view could be built, the notification gets no custom collapsed
        // content.
        collapsedView?.let { builder.setCustomContentView(it) }
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(setup.carouselNotificationId, builder.build())
    }

    /* the edge-to-edge carousel shows one image at a time, the arrows move through them */
    private fun setCurrentItem(context: Context, setup: SMTCarouselSetup, expandedView: RemoteViews) {
        // An index outside the list, or no list, leaves the expanded view without the manual item.
        val item = setup.carouselItems?.getOrNull(setup.currentStartIndex) ?: return
        expandedView.setViewVisibility(R.id.smt_manual_carousel, View.VISIBLE)
        // An image that fails to load from storage leaves the image view as it was, while title
        // and message are still set.
        SMTCommonUtility.loadImageFromLocalStorage(item.mMediaLocalPath ?: "")?.let { expandedView.setImageViewBitmap(R.id.carousel_image, it) }
        expandedView.setTextViewText(R.id.carousel_image_title, item.imgTitle ?: "")
        expandedView.setTextViewText(R.id.carousel_image_message, item.imgMsg ?: "")
        expandedView.setOnClickPendingIntent(R.id.carousel_image,
            SMTCarouselUtility.getPendingIntent(context, setup, item.imgDeeplink, AUTO_CAROUSEL_IMAGES_ICON_CLICKED))
        // Arrow intents carry no deeplink; handleCarouselClick tells them apart by the click code.
        expandedView.setOnClickPendingIntent(R.id.smt_carousel_left_arrow,
            SMTCarouselUtility.getPendingIntent(context, setup, null, CAROUSEL_LEFT_ARROW_CLICKED))
        expandedView.setOnClickPendingIntent(R.id.smt_carousel_right_arrow,
            SMTCarouselUtility.getPendingIntent(context, setup, null, CAROUSEL_RIGHT_ARROW_CLICKED))
    }

    fun handleCarouselClick(context: Context, extras: Bundle) {
        try {
            val setup = extras.getParcelable<Parcelable>(CAROUSEL_SET_UP_KEY) as? SMTCarouselSetup ?: return
            val data = setup.notifModel
            when (val click = extras.getInt(CAROUSEL_ITEM_CLICKED_KEY)) {
                CAROUSEL_LEFT_ARROW_CLICKED, CAROUSEL_RIGHT_ARROW_CLICKED -> {
                    val count = setup.carouselItems?.size ?: 0
                    // With no items there is nothing to move to, so nothing is redrawn.
                    if (count == 0) return
                    // Adding count - 1 steps back with wrap-around. With 3 items, left from 0
                    // gives (0 + 2) % 3 = 2, and right from 2 gives 3 % 3 = 0.
                    setup.currentStartIndex = (setup.currentStartIndex + (if (click == CAROUSEL_LEFT_ARROW_CLICKED) count - 1 else 1)) % count
                    // Re-rendering reuses the files already downloaded and posts under the same
                    // id, replacing the shown notification.
                    render(context, setup)
                }
                else -> {
                    val imageDeeplink = extras.getString(NOTIF_CAROUSEL_IMG_DEEPLINK_KEY)
                    // An empty or missing image deeplink falls back to the notification's
                    // deeplink, then to an empty string.
                    recordClickAndOpenDeeplink(context, data, (if (imageDeeplink.isNullOrEmpty()) data.mDeepLinkPath else imageDeeplink) ?: "")
                    // A sticky carousel keeps its files and stays shown after the tap.
                    if (!data.mStickyEnabled) {
                        deleteMedia(setup)
                        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(setup.carouselNotificationId)
                    }
                }
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    override fun handleNotificationDismiss(context: Context?, extras: Bundle) {
        (extras.getParcelable<Parcelable>(CAROUSEL_SET_UP_KEY) as? SMTCarouselSetup)?.let { deleteMedia(it) }
    }

    private fun deleteMedia(setup: SMTCarouselSetup) {
        // Items with no path are skipped, while the collapsed image is deleted whenever its path
        // is set.
        setup.carouselItems?.forEach { if (!it.mMediaLocalPath.isNullOrEmpty()) SMTCommonUtility.deleteFile(it.mMediaLocalPath!!) }
        setup.mSmtUi?.cs?.imgLocalMediaURL?.let { SMTCommonUtility.deleteFile(it) }
    }
}
