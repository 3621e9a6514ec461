/*
 * Fills the image-overlay notification layout and acts only when the payload's layout id matches
 * IMAGE_OVERLAY. It puts the stored image into the collapsed view and sets up the header: the app
 * details row below Android 12, or DecoratedCustomViewStyle on 12 and above. Action buttons go
 * either to the builder or into a custom container. Last, it colours the expanded view's overlay
 * in one of three ways: a solid overLayColor, a semi-transparent default that follows the
 * night-mode setting, or a gradient bitmap built from two entries of overLayGradient. Any
 * exception is logged and swallowed, leaving whatever changes were already recorded.
 */
package com.pritanor.android.smartechpush.notification.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechpush.R
import com.pritanor.android.smartechpush.notification.SMTBaseNotificationGenerator
import com.pritanor.android.smartechpush.notification.SMTNotificationLayoutIds
import com.pritanor.android.smartechpush.notification.SMTPNUtility
import com.pritanor.android.smartechpush.notification.models.SMTNotificationData
import com.pritanor.android.utility.SMTCommonUtility

/**
 * Mutates the RemoteViews and builder it is given, so these must be the same instances the caller
 * builds the notification from.
 */
class SMTImageOverlayPNGenerator(
    private val context: Context,
    private val smtNotificationData: SMTNotificationData?,
    private val bigContentView: RemoteViews?,
    private val collapsedNotificationView: RemoteViews?,
    private val nBuilder: NotificationCompat.Builder
) :
    SMTBaseNotificationGenerator() {
    /**
     * Dismissal needs no cleanup for this layout, so extras are not read.
     */
    override fun handleNotificationDismiss(context: Context?, extras: Bundle) {
        return
    }

    internal fun setTextOverLay() {
        try {
            // Any other lid leaves every view and the builder untouched.
            if (smtNotificationData?.mSmtUi?.lid == SMTNotificationLayoutIds.IMAGE_OVERLAY.lid) {

                smtNotificationData.mSmtUi?.let { smtUiData ->

                    if (smtUiData.cs?.imgLocalMediaURL.isNullOrEmpty()) {
                        // When cs.imgLocalMediaURL is null or empty, the main mMediaLocalPath is
                        // used instead, and a null path becomes "". The bitmap is set only when
                        // loading returns one.
                        SMTCommonUtility.loadImageFromLocalStorage(
                            smtNotificationData.mMediaLocalPath ?: ""
                        )
                            ?.let { bitmap ->
                                collapsedNotificationView?.setImageViewBitmap(
                                    R.id.smt_overlay_small_image,
                                    bitmap
                                )
                            }
                    } else {
                        SMTCommonUtility.loadImageFromLocalStorage(smtUiData.cs?.imgLocalMediaURL ?: "")
                            ?.let { bitmap ->
                                collapsedNotificationView?.setImageViewBitmap(R.id.smt_overlay_small_image, bitmap)
                            }
                    }

                    //App Details for Normal View
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {

                        // Below 12, the layout's own app details row is shown on both views and
                        // filled from the subtitle text.
                        bigContentView?.setViewVisibility(R.id.app_details, View.VISIBLE)
                        collapsedNotificationView?.setViewVisibility(R.id.app_details, View.VISIBLE)

                        setCustomAppDetailsUi(
                            context,
                            bigContentView,
                            collapsedNotificationView,
                            getSubtitleTextForCustomPn(smtNotificationData.mSubtitle)
                        )
                    }else{
                        // Unlike the edge-to-edge generator, the decorated style is set on 12+
                        // whether or not any buttons exist.
                        nBuilder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
                    }

                    // The parent padding is zeroed on every version so the overlay image can reach
                    // the edges of the expanded view.
                    bigContentView?.setViewPadding(R.id.parent_view, 0, 0, 0, 0)

                    //Action Buttons Handling
                    if (!smtNotificationData.mActionButtonList.isNullOrEmpty() && smtNotificationData.mActionButtonList.size > 0) {

                        //Add Action Buttons using Notification Builder
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            !checkIfBgColorAvailable(smtNotificationData)
                        ) {
                            // Native builder actions are used only on 12+ when
                            // checkIfBgColorAvailable is false.
                            checkAndAddActionButtons(
                                context,
                                smtNotificationData,
                                nBuilder
                            )
                        }else{
                            // The container is emptied and shown before the custom buttons are
                            // added, so it holds only those buttons.
                            bigContentView?.removeAllViews(R.id.custom_action_button)
                            bigContentView?.setViewVisibility(R.id.custom_action_button, View.VISIBLE)
                            //Add Action buttons using Custom RemoteViews
                            checkAndAddCustomActionButtons(
                                context,
                                smtNotificationData,
                                bigContentView
                            )
                        }

                        // This runs after either branch. The container therefore gets normal left
                        // and right padding and small bottom padding even when the buttons went to
                        // the builder.
                        bigContentView?.setViewPadding(
                            R.id.custom_action_button,
                            this.context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_padding),
                            0,
                            this.context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_padding),
                            this.context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_small_padding)
                        )
                    }

                    // The overlay colour follows this order: a non-blank overLayColor wins, then a
                    // gradient list of size exactly 0 gives the default, and anything else is
                    // treated as a gradient.
                    smtUiData.smtLayoutUI?.let { smtLayoutUIObj ->
                        if (smtLayoutUIObj.overLayColor != null && smtLayoutUIObj.overLayColor.trim()
                                .isNotEmpty()
                        ) {
                            // Every '#' is stripped before the value goes to
                            // getAlphaExactAlphaColorValue; for example, "#80000000" is passed as
                            // "80000000". Color.parseColor throws IllegalArgumentException on a
                            // string it cannot read, and the outer catch handles it.
                            val bgColor = SMTPNUtility.getAlphaExactAlphaColorValue(
                                smtLayoutUIObj.overLayColor?.replace("#", "").orEmpty()
                            )

                            // The colour is applied by a reflective setBackgroundColor call on
                            // overlay_view, in the expanded view only.
                            this.bigContentView?.setInt(
                                R.id.overlay_view,
                                "setBackgroundColor",
                                Color.parseColor(bgColor)
                            )
                        } else if (smtLayoutUIObj.overLayGradient?.size == 0) {

                            // An empty gradient list selects a 50%-alpha black in night mode and a
                            // 50%-alpha white otherwise. A null list does not reach here; it falls
                            // into the gradient branch, where nothing is drawn.
                            val configuration = context.resources?.configuration
                            if (configuration != null && configuration.uiMode.and(android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
                                this.bigContentView?.setInt(
                                    R.id.overlay_view,
                                    "setBackgroundColor",
                                    context.resources.getColor(R.color.smt_color_black_50_alpha)
                                )
                            } else {
                                this.bigContentView?.setInt(
                                    R.id.overlay_view,
                                    "setBackgroundColor",
                                    context.resources.getColor(R.color.smt_color_white_50_alpha)
                                )
                            }

                        } else {
                            // Only entries 1 and 2 of overLayGradient are read as colours, and
                            // entry 3 is passed on unchanged.
                            val gradientColors = arrayListOf<Int>()
                            // Because let is inline, the size check returns from setTextOverLay
                            // itself when the list has fewer than four entries. Blank colour
                            // entries are skipped rather than parsed.
                            smtLayoutUIObj.overLayGradient?.let { colorList ->

                                if (colorList.size < 4) return

                                if (colorList[1].trim().isNotEmpty()
                                ) {
                                    val bgColor =
                                        SMTPNUtility.getAlphaExactAlphaColorValue(
                                            colorList[1].replace("#", "")
                                        )
                                    gradientColors.add(Color.parseColor(bgColor))
                                }

                                if (colorList[2].trim().isNotEmpty()
                                ) {
                                    val bgColor =
                                        SMTPNUtility.getAlphaExactAlphaColorValue(
                                            colorList[2].replace("#", "")
                                        )
                                    gradientColors.add(Color.parseColor(bgColor))
                                }
                            }

                            // At least two parsed colours are needed. For example, a blank entry 2
                            // leaves one colour, so no gradient bitmap is set and the overlay
                            // keeps its layout default.
                            if (gradientColors.size > 1) {
                                val gradientBitmap: Bitmap? =
                                    getGradientBitmap(
                                        context,
                                        smtLayoutUIObj.overLayGradient?.get(3) ?: "",
                                        gradientColors.toIntArray()
                                    )
                                // getGradientBitmap may return null, and that null is passed
                                // straight to the image view.
                                bigContentView?.setImageViewBitmap(R.id.img_overlay_gradient, gradientBitmap)
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Exceptions from colour parsing, resources or helpers end the method here after
            // logging.
            SMTLogger.printStackTrace(e)
        }
    }
}
