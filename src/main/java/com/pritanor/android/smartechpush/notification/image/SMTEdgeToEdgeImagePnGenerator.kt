/*
 * Adjusts a custom notification's expanded and collapsed RemoteViews for an edge-to-edge image
 * layout, then attaches its action buttons. Below Android 12 (API 31) it shows the in-layout app
 * details row, zeroes the outer padding and gives each inner section its own side padding; on 12
 * and above it zeroes padding only when a background colour is set. It then puts a locally stored
 * image into the collapsed view. Action buttons go either to the builder as native actions or into
 * a container inside the expanded view. The views and builder are changed in place, so this must
 * run before the caller builds the notification from them.
 */
package com.pritanor.android.smartechpush.notification.image

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechpush.R
import com.pritanor.android.smartechpush.notification.SMTBaseNotificationGenerator
import com.pritanor.android.smartechpush.notification.models.SMTNotificationData
import com.pritanor.android.utility.SMTCommonUtility

/**
 * Holds no state beyond the constructor arguments; the RemoteViews and builder passed in are the
 * ones the caller later turns into the notification.
 */
class SMTEdgeToEdgeImagePnGenerator(
    private val context: Context,
    private val smtNotificationData: SMTNotificationData?,
    private val bigContentView: RemoteViews?,
    private val collapsedNotificationView: RemoteViews?,
    private val nBuilder: NotificationCompat.Builder
) :
    SMTBaseNotificationGenerator() {
    /**
     * Nothing needs cleaning up on dismissal for this layout, so extras are ignored.
     */
    override fun handleNotificationDismiss(context: Context?, extras: Bundle) {
        return
    }

    internal fun setEdgeToEdgeLayout() {
        try {
            // The whole body is skipped when the notification data or its mSmtUi is null;
            // smtUiData is used only to pick the collapsed image path.
            smtNotificationData?.mSmtUi?.let { smtUiData ->

                //Set normal view style to change UI for Edge-to-Edge
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {

                    // The app details row is made visible on both views before
                    // setCustomAppDetailsUi fills it, using the subtitle text that
                    // getSubtitleTextForCustomPn derives from mSubtitle.
                    bigContentView?.setViewVisibility(R.id.app_details, View.VISIBLE)
                    collapsedNotificationView?.setViewVisibility(R.id.app_details, View.VISIBLE)

                    setCustomAppDetailsUi(
                        context,
                        bigContentView,
                        collapsedNotificationView,
                        getSubtitleTextForCustomPn(smtNotificationData.mSubtitle)
                    )

                    // With the parent padding at zero, side padding is put back per section: app
                    // details gets left, top and right, while header, progress bar, rating bar and
                    // the action container get left and right only, all from
                    // smt_notification_parent_view_padding.
                    bigContentView?.setViewPadding(R.id.parent_view, 0, 0, 0, 0)
                    bigContentView?.setViewPadding(
                        R.id.sm_app_details,
                        context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_padding),
                        context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_padding),
                        context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_padding),
                        0
                    )
                    bigContentView?.setViewPadding(
                        R.id.sm_header_container,
                        context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_padding),
                        0,
                        context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_padding),
                        0
                    )
                    bigContentView?.setViewPadding(
                        R.id.progress_bar_item,
                        context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_padding),
                        0,
                        context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_padding),
                        0
                    )
                    bigContentView?.setViewPadding(
                        R.id.sm_rating_bar,
                        context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_padding),
                        0,
                        context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_padding),
                        0
                    )
                    bigContentView?.setViewPadding(
                        R.id.custom_action_button,
                        context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_padding),
                        0,
                        context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_padding),
                        0
                    )
                } else {
                    //Apply Edge-to-Edge only when background color is present
                    if (checkIfBgColorAvailable(smtNotificationData)) {
                        // On Android 12 and above the edge-to-edge change applies only when
                        // checkIfBgColorAvailable is true; the header then gets the small padding
                        // on left, top and right. Otherwise the layout's own padding stays.
                        bigContentView?.setViewPadding(R.id.parent_view, 0, 0, 0, 0)
                        bigContentView?.setViewPadding(
                            R.id.sm_header_container,
                            context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_small_padding),
                            context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_small_padding),
                            context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_small_padding),
                            0
                        )
                    }
                }
                // The collapsed image path is cs.imgLocalMediaURL when it is non-empty, otherwise
                // mMediaLocalPath, with null turned into "". For example, an empty
                // imgLocalMediaURL with mMediaLocalPath set loads the main media file. A null
                // bitmap leaves the view visible with nothing set here.
                collapsedNotificationView?.setViewVisibility(R.id.smt_small_image, View.VISIBLE)
                if (smtUiData.cs?.imgLocalMediaURL.isNullOrEmpty()) {
                    SMTCommonUtility.loadImageFromLocalStorage(smtNotificationData.mMediaLocalPath ?: "")
                        ?.let { bitmap ->
                            collapsedNotificationView?.setImageViewBitmap(
                                R.id.smt_small_image,
                                bitmap
                            )
                        }
                } else {
                    SMTCommonUtility.loadImageFromLocalStorage(smtUiData.cs?.imgLocalMediaURL ?: "")
                        ?.let { bitmap ->
                            collapsedNotificationView?.setImageViewBitmap(
                                R.id.smt_small_image,
                                bitmap
                            )
                        }
                }


                //Handle Action Buttons
                if (!smtNotificationData.mActionButtonList.isNullOrEmpty() && smtNotificationData.mActionButtonList.size > 0) {

                    //Add Action Buttons using Notification Builder
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                        !checkIfBgColorAvailable(smtNotificationData)
                    ) {

                        // The native path is taken only on 12+ without a background colour.
                        // DecoratedCustomViewStyle makes the system draw its own decorations,
                        // including the action row, around the custom views.
                        nBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())

                        checkAndAddActionButtons(
                            context,
                            smtNotificationData,
                            nBuilder
                        )
                    } else {
                        // Clearing the container first means only the buttons added by
                        // checkAndAddCustomActionButtons end up in it.
                        bigContentView?.removeAllViews(R.id.custom_action_button)
                        bigContentView?.setViewVisibility(R.id.custom_action_button, View.VISIBLE)

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
                            // Only on 12+ with a background colour does the container get the
                            // small padding on left, right and bottom. Below 12, the earlier left
                            // and right padding with a bottom of 0 stays.
                            bigContentView?.setViewPadding(
                                R.id.custom_action_button,
                                context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_small_padding),
                                0,
                                context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_small_padding),
                                context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_small_padding)
                            )

                        //Add Action buttons using Custom RemoteViews
                        checkAndAddCustomActionButtons(
                            context,
                            smtNotificationData,
                            bigContentView
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            // Any failure, whether from resources, image loading or the helpers, is logged and
            // swallowed. View changes recorded before the failure stay in the RemoteViews.
            SMTLogger.printStackTrace(e)
        }
    }
}
