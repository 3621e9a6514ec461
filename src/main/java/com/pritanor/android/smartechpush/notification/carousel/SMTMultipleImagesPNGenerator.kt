/*
 * Builds and posts a notification that shows several images from a SMTCarouselSetup.
 * renderMultipleImagesLayout loads each carousel item's locally stored image into a bitmap list.
 * It then fills an expanded RemoteViews and a collapsed one from SMTPNUtility, picks one of three
 * image containers from imagesPos, and adds one inflated item per bitmap, each with its own click
 * PendingIntent. Next it applies either a solid background colour or a two-colour gradient from
 * mSmtUi. Finally the builder receives both custom views and the notification is posted under
 * carouselNotificationId. Any Throwable raised before notify is logged, and then nothing is shown.
 */
package com.pritanor.android.smartechpush.notification.carousel

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.smartechpush.R
import com.pritanor.android.smartechpush.SMTDeeplinkActivity
import com.pritanor.android.smartechpush.notification.SMTBaseNotificationGenerator
import com.pritanor.android.smartechpush.notification.SMTMultipleImagesNotificationTypes
import com.pritanor.android.smartechpush.notification.SMTNotificationConstants
import com.pritanor.android.smartechpush.notification.SMTPNUtility
import com.pritanor.android.utility.SMTCommonUtility

/**
 * Holds the context and the setup used for the whole render; the private helpers read these fields
 * instead of taking them as parameters.
 */
internal class SMTMultipleImagesPNGenerator(private val context: Context, private var setup: SMTCarouselSetup) :
    SMTBaseNotificationGenerator() {
    private val TAG = SMTMultipleImagesPNGenerator::class.java.simpleName

    override fun handleNotificationDismiss(context: Context?, extras: Bundle) {
    }

    /**
     * Builds the intent for a tap on the notification body outside any image. It opens
     * SMTDeeplinkActivity with trid, type, the CAROUSEL_OTHER_REGION_CLICKED marker and the whole
     * setup as a Parcelable. getRandomId varies the request code, so this PendingIntent is not
     * matched to an earlier one that has an equal intent.
     */
    private fun createPendingIntent(setup: SMTCarouselSetup): PendingIntent? {
        try {
            val activityBundle = Bundle()
            activityBundle.putString("trid", setup.trid)
            activityBundle.putString("type", setup.notifType)
            activityBundle.putInt(
                "carouselItemClicked",
                SMTNotificationConstants.CAROUSEL_OTHER_REGION_CLICKED
            )
            activityBundle.putParcelable(
                "com.pritanor.android.CAROUSEL_SET_UP_KEY",
                setup
            )
            // Create an Intent for the activity you want to start
            val resultIntent = Intent(context, SMTDeeplinkActivity::class.java)
            resultIntent.putExtras(activityBundle)
            // Create the PendingIntent
            return PendingIntent.getActivity(
                context,
                SMTPNUtility.getRandomId(),
                resultIntent,
                SMTPNUtility.handlePendingIntent(PendingIntent.FLAG_ONE_SHOT)
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
        // Reached only when building the intent threw; the builder then gets a null content
        // intent.
        return null
    }

    internal fun renderMultipleImagesLayout() {
        try {
            // The options are only passed to the collapsed-view factory below; the expanded view
            // is inflated directly.
            val options = SMTPNUtility.getNotificationOptions(context)

            val remoteView =
                RemoteViews(context.packageName, R.layout.smt_multiple_images_layout)
            // With no UI block or no layoutType, the icon-only layout is assumed.
            val layoutType = setup.mSmtUi?.smtLayoutUI?.layoutType
                ?: SMTMultipleImagesNotificationTypes.SMT_ICON_TYPE.type
            val collapsedView = SMTPNUtility.getCollapsedNotificationRemoteView(
                options,
                context.packageName,
                setup.bigContentTitle ?: "",
                setup.bigContentText ?: "",
                context,
                setup.mSmtUi
            )
            // Each pair holds a bitmap and the item's deeplink. Items with no local path, or whose
            // image fails to load, are skipped, so list positions can differ from carouselItems
            // positions.
            val imageBitmapList = ArrayList<Pair<Bitmap, String?>>()
            setup.carouselItems?.forEach { carouselItem ->
                if (!carouselItem.mMediaLocalPath.isNullOrEmpty()) {
                    val bitmap =
                        SMTCommonUtility.loadImageFromLocalStorage(carouselItem.mMediaLocalPath!!)
                    if (bitmap != null) imageBitmapList.add(Pair(bitmap, carouselItem.imgDeeplink))
                }
            }
            // Clearing the image containers before adding the images
            remoteView.removeAllViews(R.id.smt_ll_multiple_fixed_images)
            // addView below only appends, so all three containers are emptied first to hold only
            // this render's images.
            remoteView.removeAllViews(R.id.smt_ll_multiple_left_images)
            remoteView.removeAllViews(R.id.smt_ll_multiple_right_images)

            // Title and message stay hidden unless the icon-and-text layout turns them back on
            // below.
            remoteView.setViewVisibility(R.id.smt_title, View.GONE)
            remoteView.setViewVisibility(R.id.smt_message, View.GONE)

            // The collapsed view can be null, in which case only the expanded view is built and
            // the builder keeps its default content view.
            if (collapsedView != null) {
                collapsedView.removeAllViews(R.id.smt_ll_multiple_fixed_images)
                collapsedView.removeAllViews(R.id.smt_ll_multiple_left_images)
                collapsedView.removeAllViews(R.id.smt_ll_multiple_right_images)
            }

            // In icon-and-text mode the expanded view shows the parsed title and message, and the
            // collapsed view shows only the first loaded image as its small image. No per-image
            // items are added to the collapsed view in this mode (see the icon-type check in the
            // loop).
            if (layoutType == SMTMultipleImagesNotificationTypes.SMT_ICON_AND_TEXT_TYPE.type) {
                remoteView.setViewVisibility(R.id.smt_title, View.VISIBLE)
                remoteView.setViewVisibility(R.id.smt_message, View.VISIBLE)
                remoteView.setTextViewText(
                    R.id.smt_title,
                    SMTPNUtility.parseHtml(setup.bigContentTitle)
                )
                remoteView.setTextViewText(
                    R.id.smt_message,
                    SMTPNUtility.parseHtml(setup.bigContentText)
                )
                collapsedView?.setViewVisibility(R.id.smt_small_image, View.VISIBLE)
                if (imageBitmapList.isNotEmpty() && collapsedView != null) {
                    collapsedView.setImageViewBitmap(
                        R.id.smt_small_image, imageBitmapList[0].first
                    )
                }
            }

            // True on API 31 and above; it selects which padding dimension the image items get.
            val isAndroid12 = !(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)

            val paddingPres =
                context.resources.getDimensionPixelSize(R.dimen.smt_multi_image_padding_pres)

            val paddingPost =
                context.resources.getDimensionPixelSize(R.dimen.smt_multi_image_padding_posts)

            // Controlling the view of the container Ids
            val imageSlides = when (setup.mSmtUi?.smtLayoutUI?.imagesPos) {
                // imagesPos 1 uses the left container and 3 the right one; any other value, null
                // included, uses the fixed container. The chosen id is where every image item is
                // added in both views.
                1 -> {
                    setImageViewVisibility(remoteView, collapsedView, false, true, false)
                    R.id.smt_ll_multiple_left_images
                }

                3 -> {
                    setImageViewVisibility(remoteView, collapsedView, false, false, true)
                    R.id.smt_ll_multiple_right_images
                }

                else -> {
                    setImageViewVisibility(remoteView, collapsedView, true, false, false)
                    R.id.smt_ll_multiple_fixed_images
                }
            }

            // Right padding goes to the first four collapsed items and the first five expanded
            // items. For example, with six images the expanded items at indexes 0–4 are padded and
            // index 5 gets 0, while the collapsed items at indexes 4 and 5 get 0.
            imageBitmapList.forEachIndexed { index, imageEntry ->
                val paddingCollapsed = when {
                    index < 4 -> if (isAndroid12) paddingPost else paddingPres
                    else -> 0
                }
                val paddingExpanded = when {
                    index <= 4 -> if (isAndroid12) paddingPost else paddingPres
                    else -> 0
                }

                // Every loaded image gets an expanded item, whatever the layout type.
                val expandedView = createRemoteView(
                    imageEntry,
                    R.layout.smt_multi_image_item_fixed,
                    R.id.smt_expand_image,
                    R.id.smt_multi_img,
                    paddingExpanded
                )

                remoteView.addView(imageSlides, expandedView)

                // Only the icon-only layout repeats the images in the collapsed view.
                if (layoutType == SMTMultipleImagesNotificationTypes.SMT_ICON_TYPE.type) {
                    val collapsedViewImg = createRemoteView(
                        imageEntry,
                        R.layout.smt_multi_image_item_fixed_collapsed,
                        R.id.smt_collapsed_image,
                        R.id.smt_multi_img,
                        paddingCollapsed
                    )

                    if (collapsedView != null) collapsedView.addView(imageSlides, collapsedViewImg)

                }
            }
            // Setting the background color or gradient if set by the user
            var isBgPresent = false
            // A non-blank bgc takes priority; bggc is read only when bgc is null or blank.
            setup.mSmtUi?.apply {
                if (bgc != null && bgc.toString()
                        .trim().isNotEmpty()
                ) {
                    // The '#' is stripped before normalising. Color.parseColor throws on an
                    // unparseable string, and the outer catch then drops the whole notification.
                    val parsedString = SMTPNUtility.getAlphaExactAlphaColorValue(bgc?.replace("#", "") ?: "")
                    remoteView.setInt(
                        R.id.parent_view_expanded, "setBackgroundColor", Color.parseColor(
                            parsedString
                        )
                    )
                    collapsedView?.setInt(
                        R.id.parent_view_collapsed, "setBackgroundColor", Color.parseColor(
                            parsedString
                        )
                    )
                    // Both background branches also tighten the parent padding and reset text
                    // colours, so text stays readable on the custom background.
                    setCommonParentPadding(remoteView,collapsedView,imageBitmapList.size)
                    setDefaultColorToText(remoteView, collapsedView, context)
                    isBgPresent = true
                } else if (!bggc.isNullOrEmpty()) {
                    // create a new ArrayList of integers
                    val validColors: ArrayList<Int> = arrayListOf()
                    // Only bggc entries 1 and 2 are read as colours, and entry 3 as the
                    // orientation; entry 0 is not used. A parse failure is caught here, so the
                    // notification is still posted, just without a gradient.
                    try {
                        bggc?.let { bggcArray ->
                            if (bggcArray.size >= 4) { // Check if the array has enough elements
                                if (bggcArray[1].toString().trim().isNotEmpty()) {
                                    validColors.add(
                                        Color.parseColor(
                                            SMTPNUtility.getAlphaExactAlphaColorValue(
                                                bggcArray[1].replace("#", "")
                                            )
                                        )
                                    )
                                }

                                if (bggcArray[2].toString().trim().isNotEmpty()) {
                                    validColors.add(
                                        Color.parseColor(
                                            SMTPNUtility.getAlphaExactAlphaColorValue(
                                                bggcArray[2].replace("#", "")
                                            )
                                        )
                                    )
                                }
                            } else {
                                SMTLogger.internal(
                                    TAG,
                                    "Notifications - bggc array has fewer than 4 elements, cannot parse gradient colors."
                                )
                            }
                        }
                    } catch (e: Throwable) {
                        SMTLogger.printStackTrace(e)
                    }

                    // Only create and set gradient if we have at least 2 colors
                    if (validColors.size > 1) {
                        val gradientOrientation = bggc?.get(3) ?: ""
                        // Create the gradient bitmap
                        val gradientBitmap = getGradientBitmap(
                            context,
                            gradientOrientation,
                            validColors.toIntArray()
                        )
                        // Set the gradient bitmap on your views
                        remoteView.setImageViewBitmap(R.id.img_gradient, gradientBitmap)
                        collapsedView?.setImageViewBitmap(R.id.img_gradient, gradientBitmap)
                        setCommonParentPadding(remoteView,collapsedView,imageBitmapList.size)
                        setDefaultColorToText(remoteView, collapsedView, context)
                        isBgPresent = true
                    }
                }

            }

            // The content intent may be null if createPendingIntent failed.
            val builder = getNotificationBuilder(
                context,
                setup.bigContentTitle ?: "", setup.bigContentText ?: "", setup.contentSubtitle
                    ?: "",
                createPendingIntent(setup), setup
            )

            if (collapsedView != null) {
                builder.setCustomContentView(collapsedView)
            }
            builder.setCustomBigContentView(remoteView)
            // Showing the custom app details when a background is set, up to SDK 30
            SMTLogger.internal(TAG, "Notification - multiple images template, isBgPresent: $isBgPresent & SDK: ${Build.VERSION.SDK_INT}")
            // With a background set on API 30 or lower, the custom views show their own
            // app-details row in place of the decorated style. The padding set here is applied
            // after the one from setCommonParentPadding, so it replaces it for the expanded
            // parent. On API 31 and above, or with no background, the system decoration is used.
            if (isBgPresent && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                remoteView.setViewVisibility(R.id.app_details, View.VISIBLE)
                collapsedView?.setViewVisibility(R.id.app_details, View.VISIBLE)
                setCustomAppDetailsUi(context,remoteView,collapsedView,getSubtitleTextForCustomPn(setup.contentSubtitle))
                remoteView.setViewPadding(
                    R.id.parent_view,
                    context.resources.getDimensionPixelSize(R.dimen.smt_dp_15),
                    context.resources.getDimensionPixelSize(R.dimen.smt_dp_16),
                    context.resources.getDimensionPixelSize(R.dimen.smt_dp_16),
                    context.resources.getDimensionPixelSize(R.dimen.smt_dp_16)
                )
            } else{
                builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
            }
            val mNotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Posting with the same carouselNotificationId replaces any notification already shown
            // under that id.
            mNotificationManager.notify(setup.carouselNotificationId, builder.build())
        } catch (e: Throwable) {
            // Catches every failure in rendering, including bad colour strings and RemoteViews
            // errors; the user then sees no notification.
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Inflates one image item. The bitmap and the click go on imageId, and only the right padding
     * goes on containerId. Each item's PendingIntent carries that image's own deeplink and the
     * MULTIPLE_IMAGES_ICON_CLICKED marker, so image taps can be told apart from body taps.
     */
    private fun createRemoteView(
        imageEntry: Pair<Bitmap, String?>,
        layoutId: Int,
        containerId: Int,
        imageId: Int,
        rightPadding: Int
    ): RemoteViews {
        val view = RemoteViews(context.packageName, layoutId)
        view.setImageViewBitmap(imageId, imageEntry.first)
        view.setViewPadding(containerId, 0, 0, rightPadding, 0)
        view.setOnClickPendingIntent(
            imageId,
            SMTCarouselUtility.getPendingIntent(context, setup, imageEntry.second, SMTNotificationConstants.MULTIPLE_IMAGES_ICON_CLICKED)
        )
        return view
    }

    /**
     * Applies the small padding on all sides, except that the expanded view gets the narrower
     * smt_dp_2 on the right when there are exactly five images. The collapsed view always gets
     * uniform padding.
     */
    private fun setCommonParentPadding(remoteView: RemoteViews,collapsedView : RemoteViews?,size:Int){
        val padding = context.resources.getDimensionPixelSize(R.dimen.smt_notification_parent_view_small_padding)
        if(size == 5){
            remoteView.setViewPadding(
                R.id.parent_view,
                padding,
                padding,
                context.resources.getDimensionPixelSize(R.dimen.smt_dp_2),
                padding
            )
        }else{
            remoteView.setViewPadding(
                R.id.parent_view,
                padding,
                padding,
                padding,
                padding
            )
        }
        collapsedView?.let{
            it.setViewPadding(
                R.id.parent_view,
                padding,
                padding,
                padding,
                padding
            )
        }
    }
    /**
     * Callers pass exactly one true flag, so one container is visible and the other two are GONE.
     * The collapsed view, when present, is given the same choice.
     */
    private fun setImageViewVisibility(
        remoteView: RemoteViews, collapsedView: RemoteViews?,
        posCenter: Boolean, posLeft: Boolean, posRight: Boolean
    ) {
        remoteView.setViewVisibility(
            R.id.smt_ll_multiple_fixed_images,
            if (posCenter) View.VISIBLE else View.GONE
        )
        remoteView.setViewVisibility(
            R.id.smt_ll_multiple_left_images,
            if (posLeft) View.VISIBLE else View.GONE
        )
        remoteView.setViewVisibility(
            R.id.smt_ll_multiple_right_images,
            if (posRight) View.VISIBLE else View.GONE
        )
        collapsedView?.let {
            it.setViewVisibility(
                R.id.smt_ll_multiple_fixed_images,
                if (posCenter) View.VISIBLE else View.GONE
            )
            it.setViewVisibility(
                R.id.smt_ll_multiple_left_images,
                if (posLeft) View.VISIBLE else View.GONE
            )
            it.setViewVisibility(
                R.id.smt_ll_multiple_right_images,
                if (posRight) View.VISIBLE else View.GONE
            )
        }
    }

}
