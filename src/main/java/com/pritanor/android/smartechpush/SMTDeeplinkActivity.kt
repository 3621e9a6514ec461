/*
 * Routes push interactions to the generator that built the push. Opening this activity passes its
 * extras to handleNotificationClick, and a dismissal goes through handleNotificationDismiss the
 * same way. Routing first looks for marker keys in the extras, then checks the type string, and
 * falls back to the simple generator. When either click key equals NOTIF_STICKY_ACTION_CLOSE, the
 * push is also cancelled by the id in its notification parcel.
 */
package com.pritanor.android.smartechpush

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.SMTNotificationType
import com.pritanor.android.smartechpush.notification.SMTNotificationConstants.*
import com.pritanor.android.smartechpush.notification.SMTSimplePNGenerator
import com.pritanor.android.smartechpush.notification.carousel.SMTCarouselPNGenerator
import com.pritanor.android.smartechpush.notification.gif.SMTRichGifPNGenerator
import com.pritanor.android.smartechpush.notification.image.SMTRichImagePNGenerator
import com.pritanor.android.smartechpush.notification.models.SMTNotificationData
import java.lang.ref.WeakReference

/** Target of a tap on a push: hands it to the generator of its type, then closes. */
class SMTDeeplinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context is passed on, not the activity. The activity then finishes
        // without showing anything, and a launch with no extras only finishes.
        intent?.extras?.let { handleNotificationClick(applicationContext, it) }
        finish()
    }

    internal companion object {

        /* a click inside a push, by its type and the key it carries */
        fun handleNotificationClick(context: Context, extras: Bundle) {
            try {
                val type = extras.getString(NOTIF_TYPE_KEY)
                // Order decides the route: a carousel key wins over everything, and an
                // action-button parcel wins over the type. A gif push with an action button
                // therefore goes to the simple generator.
                when {
                    extras.containsKey(CAROUSEL_SET_UP_KEY) -> SMTCarouselPNGenerator().handleCarouselClick(context, extras)
                    extras.containsKey(NOTIFICATION_ACTION_BUTTON_PARCEL) -> SMTSimplePNGenerator().handleClick(context, extras)
                    // The gif generator comes from getInstance with a weak context reference; the
                    // other generators are created new for each click.
                    type == SMTNotificationType.GIF.type -> SMTRichGifPNGenerator.getInstance(WeakReference(context)).handleContentClick(context, extras)
                    type == SMTNotificationType.BIG_IMAGE.type -> SMTRichImagePNGenerator().handleImageClick(context, extras)
                    else -> SMTSimplePNGenerator().handleClick(context, extras)
                }
                /* the close icon of a sticky push removes it */
                if (extras.get(IMAGE_NOTIF_OTHER_REGION_CLICKED_KEY) == NOTIF_STICKY_ACTION_CLOSE ||
                    extras.get(GIF_ITEM_CLICKED_KEY) == NOTIF_STICKY_ACTION_CLOSE) {
                    // Cancelling runs only after the generator has handled the click.
                    cancel(context, extras)
                }
            } catch (t: Throwable) {
                SMTLogger.printStackTrace(t)
            }
        }

        /* the push was swiped away, or its timer ended: its generator deletes what it downloaded */
        fun handleNotificationDismiss(context: Context, extras: Bundle) {
            try {
                val type = extras.getString(NOTIF_TYPE_KEY)
                when {
                    // Dismissals have no action-button branch, so a push with an action button is
                    // routed by its type.
                    extras.containsKey(CAROUSEL_SET_UP_KEY) -> SMTCarouselPNGenerator().handleNotificationDismiss(context, extras)
                    type == SMTNotificationType.GIF.type -> SMTRichGifPNGenerator.getInstance(WeakReference(context)).handleNotificationDismiss(context, extras)
                    type == SMTNotificationType.BIG_IMAGE.type -> SMTRichImagePNGenerator().handleNotificationDismiss(context, extras)
                    else -> SMTSimplePNGenerator().handleNotificationDismiss(context, extras)
                }
            } catch (t: Throwable) {
                SMTLogger.printStackTrace(t)
            }
        }

        fun cancel(context: Context, extras: Bundle) {
            // Without a parcel of type SMTNotificationData, nothing is cancelled.
            val data = extras.getParcelable<Parcelable>(NOTIFICATION_PARCEL) as? SMTNotificationData ?: return
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(data.notificationId)
        }
    }
}
