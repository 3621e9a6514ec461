/*
 * Builds the RemoteViews for an edge-to-edge image carousel notification. setAutoCarousel fills
 * the expanded view's flipper with one page per locally stored image, and each page has a title, a
 * message, an overlay tint or gradient and its own row of dots. setCollapsedState fills the
 * collapsed view's flipper with the images alone. setEdgeToEdgeCarousel instead redraws the
 * overlay and dots of the single page at setup.currentStartIndex. All three read the shared
 * SMTCarouselSetup and change the two constructor views in place, and the expanded and single-page
 * paths end in addPaddingToEdgeToEdgeLayout. Each of the three catches any Throwable and logs it,
 * so a failure leaves the views partly filled instead of throwing.
 */
package com.pritanor.android.smartechpush.notification.carousel

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechpush.R
import com.pritanor.android.smartechpush.notification.SMTBaseNotificationGenerator
import com.pritanor.android.smartechpush.notification.SMTNotificationConstants
import com.pritanor.android.smartechpush.notification.SMTPNUtility
import com.pritanor.android.smartechpush.notification.models.SMTCarouselOverlayData
import com.pritanor.android.utility.SMTCommonUtility

/**
 * collapsedNotificationView may be null; every call on it goes through a safe call, so with null
 * the collapsed work silently does nothing.
 */
internal class SMTEdgeToEdgeCarouselGenerator(
        private val context: Context,
        private val setup: SMTCarouselSetup,
        private val expandedView: RemoteViews,
        private val collapsedNotificationView: RemoteViews?
) : SMTBaseNotificationGenerator() {

    private val TAG = SMTEdgeToEdgeCarouselGenerator::class.java.simpleName

    /**
     * Nothing is held by this generator that needs releasing on dismissal.
     */
    override fun handleNotificationDismiss(context: Context?, extras: Bundle) {}

    /**
     * Appends len dot layouts into R.id.smt_dot_indicator and shows the big dot only at position
     * index, so index 1 with len 3 gives small, big, small, and an index outside the range gives
     * only small dots. The default len counts every carousel item, including ones whose image
     * failed to load. addView appends, so a second call on the same view adds a second row unless
     * the container is cleared first.
     */
    private fun addDotIndicator(index: Int, notificationView: RemoteViews, len: Int = setup.carouselItems?.size ?: 0) {
        try {
            for (i in 0 until len) {
                val remoteView = RemoteViews(context.packageName, R.layout.smt_dot_indicator_layout);
                if (i == index) {
                    remoteView.setViewVisibility(R.id.smt_big_indicator, View.VISIBLE)
                    remoteView.setViewVisibility(R.id.smt_small_indicator, View.GONE)
                } else {
                    remoteView.setViewVisibility(R.id.smt_small_indicator, View.VISIBLE)
                    remoteView.setViewVisibility(R.id.smt_big_indicator, View.GONE)
                }

                notificationView.addView(R.id.smt_dot_indicator, remoteView);
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /**
     * The parent padding is zeroed so the image reaches the notification edges; only the header
     * and app-details rows get padding back.
     */
    private fun addPaddingToEdgeToEdgeLayout() {
        try {
            expandedView.setViewPadding(R.id.parent_view, 0, 0, 0, 0)

            // No background only when the colour is blank and the gradient list is present but empty
            val setBackground: Boolean = !(setup.mSmtUi?.bgc?.trim().isNullOrEmpty()) || setup.mSmtUi?.bggc?.size != 0
            val defaultPadding = context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_padding)
            val defaultSmallPadding = context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_small_padding)


            if (setBackground) {
                // With a background on API levels above R, only the header gets the small side
                // padding, and the method returns before app_details is touched.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    expandedView.setViewPadding(R.id.carousel_layout_header, defaultSmallPadding, 0, defaultSmallPadding, 0)
                    return
                }

                // On R and below, the header gets side padding and app_details also gets top
                // padding.
                expandedView.setViewPadding(R.id.carousel_layout_header, defaultPadding, 0, defaultPadding, 0)
                expandedView.setViewPadding(R.id.app_details, defaultPadding, defaultPadding, defaultPadding, 0)
                return
            }

            // Without a background, nothing more is done above R, so the parent stays unpadded
            // there.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                expandedView.setViewVisibility(R.id.app_details, View.VISIBLE)
                collapsedNotificationView?.setViewVisibility(R.id.app_details, View.VISIBLE)

                // The app-details row is made visible in both views first and then filled, with
                // the subtitle derived from contentSubtitle.
                setCustomAppDetailsUi(context, expandedView, collapsedNotificationView, getSubtitleTextForCustomPn(setup.contentSubtitle))
                expandedView.setViewPadding(R.id.carousel_layout_header, defaultPadding, 0, defaultPadding, 0)
                expandedView.setViewPadding(R.id.app_details, defaultPadding, defaultPadding, defaultPadding, 0)
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /**
     * A translucent tint used whenever no specific overlay applies. If resources or the
     * configuration are null, the comparison is false and the light tint is used.
     */
    private fun setDefaultOverlay(notificationViewFlipperItem: RemoteViews) {
        try {
            if (context.resources?.configuration?.uiMode
                            ?.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                notificationViewFlipperItem.setInt(
                        R.id.overlay_view,
                        "setBackgroundColor",
                    context.resources.getColor(R.color.smt_color_black_50_alpha)
                )
                return
            }

            notificationViewFlipperItem.setInt(
                    R.id.overlay_view,
                    "setBackgroundColor",
                context.resources.getColor(R.color.smt_color_white_50_alpha)
            )
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /**
     * Precedence is a solid bgColor first, then a gradient, then the default tint. A colour that
     * Color.parseColor rejects throws, and that is caught and logged, leaving the overlay as it
     * was.
     */
    private fun setOverlay(notificationViewFlipperItem: RemoteViews, carouselOverlay: SMTCarouselOverlayData) {
        try {
            if (!carouselOverlay.bgColor?.trim().isNullOrEmpty()) {
                // The '#' is stripped before SMTPNUtility.getAlphaExactAlphaColorValue builds the
                // string handed to Color.parseColor.
                var color: String = carouselOverlay.bgColor?.replace("#", "") ?: ""
                color = SMTPNUtility.getAlphaExactAlphaColorValue(color)
                notificationViewFlipperItem.setInt(
                        R.id.overlay_view,
                        "setBackgroundColor",
                        Color.parseColor(color)
                )
                return
            }

            if (!carouselOverlay.bgGradient.isNullOrEmpty()) {
                val gradientColors: MutableList<Int> = arrayListOf()
                // The gradient list needs at least four entries: entries 1 and 2 are colours,
                // entry 3 is passed to getGradientBitmap, and entry 0 is not read here. Blank
                // colour entries are skipped.
                if ((carouselOverlay.bgGradient?.size ?: 0) >= 4) {
                    carouselOverlay.bgGradient?.let {
                        if (it[1].trim().isNotEmpty()) {
                            gradientColors.add(Color.parseColor(SMTPNUtility.getAlphaExactAlphaColorValue(it[1].replace("#", ""))))
                        }

                        if (it[2].trim().isNotEmpty()) {
                            gradientColors.add(Color.parseColor(SMTPNUtility.getAlphaExactAlphaColorValue(it[2].replace("#", ""))))
                        }
                    }
                }

                // The bitmap is drawn only when both colours parsed. Example: four entries with
                // entry 2 blank give one colour, so no bitmap is set, and the return below still
                // skips the default tint.
                if (gradientColors.size > 1) {
                    val bitmap =  getGradientBitmap(
                        context,
                            carouselOverlay.bgGradient?.get(3) ?: "",
                            gradientColors.toIntArray()
                    )

                    notificationViewFlipperItem.setImageViewBitmap(R.id.img_overlay_gradient, bitmap)
                }
                return
            }

            setDefaultOverlay(notificationViewFlipperItem)
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /**
     * One loaded expanded page. title and desc are "" when the item has none, and the overlay is
     * the one matched by the item's position.
     */
    private data class SMTEdgeToEdgeCarouselParams(
            val bm: Bitmap, val dl: String?, var title: String, var desc: String,
            var smtCarouselOverlayData: SMTCarouselOverlayData?
    )

    /**
     * Collapsed-layout choice: the visibility of the image-only and text-with-image containers,
     * plus that layout's three flipper ids.
     */
    private data class SMTCarouselCollapsedLayoutParams(
            val imageLayoutVisibility: Int, val textImageLayoutVisibility: Int,
            val flipperNoneId: Int, val flipperSlideId: Int, val flipperFadeId: Int
    )

    internal fun setAutoCarousel() {
        try {
            val flipperItemList: ArrayList<SMTEdgeToEdgeCarouselParams> = arrayListOf()
            // Items with an empty path or a bitmap that fails to load are dropped. The overlay
            // lookup uses the original item index, while dots use the position in flipperItemList.
            // Example: if item 0 fails and item 1 loads, the overlay is matched with "1" and the
            // page shows dot 0 of 1.
            setup.carouselItems?.let { carouselItems ->
                for ((index, carouselItem) in carouselItems.withIndex()) {
                    val filePath = carouselItem.mMediaLocalPath ?: ""
                    if (filePath.isNotEmpty()) {
                        val bm: Bitmap? = SMTCommonUtility.loadImageFromLocalStorage(filePath);
                        if (bm != null) {
                            var currentImageOverlay: SMTCarouselOverlayData? = null
                            setup.mSmtUi?.smtLayoutUI?.carouselOverlay?.let {
                                overlays ->
                                for (smtCarouselOverlayData in overlays) {
                                    // positions is a '-' separated list of item indices, so "0-2"
                                    // matches items 0 and 2 but not 1; the first matching overlay
                                    // wins.
                                    val positions = smtCarouselOverlayData.positions?.split("-")
                                    if (positions?.contains(index.toString()) == true) {
                                        currentImageOverlay = smtCarouselOverlayData
                                        break;
                                    }
                                }
                            }

                            flipperItemList.add(
                                    SMTEdgeToEdgeCarouselParams(
                                            bm, carouselItem.imgDeeplink, carouselItem.imgTitle ?: "",
                                            carouselItem.imgMsg ?: "", currentImageOverlay
                                    )
                            )
                        }
                    }
                }
            }

            val transitionType = setup.mSmtUi?.cs?.transitionEffect
            var flipperNone = View.GONE
            var flipperSlide = View.GONE
            var flipperFade = View.GONE

            // transitionEffect 1 selects slide and 2 selects fade; any other value, null included,
            // selects the flipper with no animation. Exactly one flipper is shown, and every page
            // is added to it.
            val flipperId = when (transitionType) {
                1 -> {
                    flipperSlide = View.VISIBLE
                    R.id.smt_flipper_slide
                }
                2 -> {
                    flipperFade = View.VISIBLE
                    R.id.smt_flipper_fade
                }
                else -> {
                    flipperNone = View.VISIBLE
                    R.id.smt_flipper_none
                }
            }



            expandedView.setViewVisibility(R.id.smt_flipper_none, flipperNone)
            expandedView.setViewVisibility(R.id.smt_flipper_slide, flipperSlide)
            expandedView.setViewVisibility(R.id.smt_flipper_fade, flipperFade)

            for ((i, flipperItem) in flipperItemList.withIndex()) {
                val notificationViewFlipperItem = RemoteViews(context.packageName, R.layout.smt_automatic_carousel_item_layout);
                notificationViewFlipperItem.setImageViewBitmap(R.id.carousel_image, flipperItem.bm)
                // A click on a page sends that page's own deep link, dl, which may be null.
                notificationViewFlipperItem.setOnClickPendingIntent(
                        R.id.carousel_image,
                        SMTCarouselUtility.getPendingIntent(context, setup, flipperItem.dl, SMTNotificationConstants.AUTO_CAROUSEL_IMAGES_ICON_CLICKED)
                )

                if (flipperItem.title.isNotEmpty()) {
                    notificationViewFlipperItem.setViewVisibility(R.id.carousel_image_title, View.VISIBLE)
                    notificationViewFlipperItem.setTextViewText(R.id.carousel_image_title, flipperItem.title)
                } else {
                    notificationViewFlipperItem.setViewVisibility(R.id.carousel_image_title, View.GONE)
                }

                if (flipperItem.desc.isNotEmpty()) {
                    notificationViewFlipperItem.setViewVisibility(R.id.carousel_image_message, View.VISIBLE)
                    notificationViewFlipperItem.setTextViewText(R.id.carousel_image_message, flipperItem.desc)
                } else {
                    notificationViewFlipperItem.setViewVisibility(R.id.carousel_image_message, View.GONE)
                }

                SMTLogger.internal(TAG, "Notifications - Edge to Edge carousel expand state flipperItem $flipperItem")
                // Pages with no matched overlay get the default tint.
                flipperItem.smtCarouselOverlayData?.let {
                    overlayData ->
                    setOverlay(notificationViewFlipperItem, overlayData)
                } ?: setDefaultOverlay(notificationViewFlipperItem)

                // Every page carries its own dot row with its position highlighted, so the
                // highlight moves as the flipper advances.
                addDotIndicator(i, notificationViewFlipperItem, flipperItemList.size)
                expandedView.addView(flipperId, notificationViewFlipperItem);
            }

            // A missing or non-positive speed falls back to 2 seconds; for example, 3 becomes 3000
            // ms.
            val transitionRate = setup.mSmtUi?.smtLayoutUI?.autoCarouselSpeed ?: 0 // in seconds
            expandedView.setInt(flipperId, "setFlipInterval",
                    ((if (transitionRate > 0) transitionRate else 2) * 1000))

            // Padding is applied after the pages are added and is based on the background
            // settings, not on the pages.
            addPaddingToEdgeToEdgeLayout()
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    internal fun setCollapsedState() {
        try {
            val cs = setup.mSmtUi?.cs
            // Without collapsed settings the collapsed view is left as its layout defines it.
            if (cs == null) {
                SMTLogger.internal(TAG, "Notifications - Carousel cs is null")
                return
            }

            val carouselItemBitmaps = setup.carouselItems?.let {
                // mapNotNull drops items with no path and items whose image load returned null.
                carouselItems -> carouselItems.mapNotNull { it.mMediaLocalPath?.let { SMTCommonUtility.loadImageFromLocalStorage(it) } }
            } ?: arrayListOf()

            if (carouselItemBitmaps.isNotEmpty()) {
                val layoutType = cs.layoutType

                // layoutType 1 uses the full image-only flippers and 2 uses the small flippers
                // beside text; any other value leaves the collapsed view untouched.
                val carouselLayout: SMTCarouselCollapsedLayoutParams? = when (layoutType) {
                    1 -> {
                        SMTCarouselCollapsedLayoutParams(View.VISIBLE, View.GONE, R.id.smt_full_flipper_none,
                            R.id.smt_full_flipper_slide, R.id.smt_full_flipper_fade
                        )
                    }

                    2 -> {
                        SMTCarouselCollapsedLayoutParams(View.GONE, View.VISIBLE, R.id.smt_small_flipper_none,
                            R.id.smt_small_flipper_slide, R.id.smt_small_flipper_fade
                        )
                    }

                    else -> null
                }

                carouselLayout?.let { params ->
                    collapsedNotificationView?.setViewVisibility(R.id.smt_layout_image_only, params.imageLayoutVisibility)
                    collapsedNotificationView?.setViewVisibility(R.id.smt_layout_text_image, params.textImageLayoutVisibility)

                    // Same transition mapping as the expanded view, and the two flippers not
                    // chosen are hidden.
                    val flipperId = when (cs.transitionEffect) {
                        1 -> params.flipperSlideId
                        2 -> params.flipperFadeId
                        else -> params.flipperNoneId
                    }

                    collapsedNotificationView?.setViewVisibility(flipperId, View.VISIBLE)

                    if (flipperId != params.flipperNoneId) {
                        collapsedNotificationView?.setViewVisibility(params.flipperNoneId, View.GONE)
                    }

                    if (flipperId != params.flipperSlideId) {
                        collapsedNotificationView?.setViewVisibility(params.flipperSlideId, View.GONE)
                    }

                    if (flipperId != params.flipperFadeId) {
                        collapsedNotificationView?.setViewVisibility(params.flipperFadeId, View.GONE)
                    }


                    // Collapsed pages carry only the image, with no click intent, text, overlay or
                    // dots.
                    for (bm in carouselItemBitmaps) {
                        val collapsedViewFlipperItem = RemoteViews(context.packageName, R.layout.smt_viewflipper_item_layout)
                        collapsedViewFlipperItem.setImageViewBitmap(R.id.smt_flipper_image, bm)

                        collapsedNotificationView?.addView(flipperId, collapsedViewFlipperItem)
                    }

                    val transitionRate = cs.transitionRate
                    // The fallback here is 1 second, unlike 2 seconds in the expanded view; a
                    // transitionRate of 4 gives 4000 ms.
                    val flipInterval = if (transitionRate > 0) 1000 * transitionRate else 1000
                    collapsedNotificationView?.setInt(flipperId, "setFlipInterval", flipInterval)
                }
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    /**
     * Acts only when a carouselOverlay list exists; otherwise neither the overlay, the dots nor
     * the padding are touched.
     */
    internal fun setEdgeToEdgeCarousel() {
       try {
           setup.mSmtUi?.let {
               pnUIData ->
               pnUIData.smtLayoutUI?.let {
                   pnLayoutUi -> val carouselOverlay = pnLayoutUi.carouselOverlay

                   if (carouselOverlay != null) {
                       // The previous dots, tint and gradient are cleared so that a redraw for a
                       // new start index does not stack on the old state.
                       expandedView.removeAllViews(R.id.smt_dot_indicator)
                       expandedView.setInt(R.id.overlay_view, "setBackgroundColor", Color.TRANSPARENT)
                       expandedView.setImageViewBitmap(R.id.img_overlay_gradient, null)
                       // Each non-matching overlay checked before a match applies the default
                       // tint, and the first match then replaces it and stops the loop. Example:
                       // positions "1" then "0-2" with index 2 give the default tint, then the
                       // second overlay. If nothing matches, the default tint stays, and an empty
                       // list leaves the overlay transparent.
                       for (overlayData in carouselOverlay) {
                           try {
                               val positions = overlayData.positions?.split("-")
                               if (positions?.contains(setup.currentStartIndex.toString()) == true) {
                                   // the default tint set for the entries before is not left under this overlay
                                   expandedView.setInt(R.id.overlay_view, "setBackgroundColor", Color.TRANSPARENT)
                                   setOverlay(expandedView, overlayData)
                                   break
                               }

                               setDefaultOverlay(expandedView)
                           } catch (e: Throwable) {
                               SMTLogger.printStackTrace(e)
                           }
                       }

                       // Uses the default len, the count of all carousel items, because this path
                       // loads no images.
                       addDotIndicator(setup.currentStartIndex, expandedView)



                       addPaddingToEdgeToEdgeLayout()
                       return
                    }
               }
           }
       } catch (t: Throwable) {
           SMTLogger.printStackTrace(t)
       }
    }
}
