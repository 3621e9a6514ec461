/*
 * Holds the push SDK as one process-wide instance. handlePushNotification checks the source field,
 * reads the nested payload and passes it to the image, GIF, carousel or text-only generator by
 * type. The same instance keeps the push token in app preferences, whether the app passes it in or
 * it is fetched from Firebase. It also holds the notification options that
 * SMTPNUtility.getNotificationOptions reads while drawing. The permission calls save the status
 * through the opt-in utility, and register the app's callback on SmartechInternal before any
 * prompt.
 */
package com.pritanor.android.smartechpush

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.pritanor.android.SmartechInternal
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.notification.SMTNotificationType
import com.pritanor.android.optin.SMTOptInUtility
import com.pritanor.android.preference.SMTPreferenceHelper
import com.pritanor.android.smartechpush.notification.SMTNotificationConstants
import com.pritanor.android.smartechpush.notification.SMTNotificationOptions
import com.pritanor.android.smartechpush.notification.SMTNotificationParser
import com.pritanor.android.smartechpush.notification.SMTSimplePNGenerator
import com.pritanor.android.smartechpush.notification.carousel.SMTCarouselPNGenerator
import com.pritanor.android.smartechpush.notification.gif.SMTRichGifPNGenerator
import com.pritanor.android.smartechpush.notification.image.SMTRichImagePNGenerator
import com.pritanor.android.smartechpush.pnpermission.SMTNotificationPermissionCallback
import com.pritanor.android.utility.SMTCommonUtility
import org.json.JSONObject
import java.lang.ref.WeakReference

/** The push SDK's entry point: renders Smartech pushes, keeps the push token and the notification options. */
class SmartPush private constructor(private var context: Context) {

    /**
     * Set only through setNotificationOptions and null until then; readers then fall back to an
     * options object whose icon names are all null.
     */
    internal var notificationOptions: SMTNotificationOptions? = null

    companion object {
        private const val TAG = "SmartPush"
        const val PREF_PUSH_TOKEN = "push_token_current"

        @Volatile
        private var INSTANCE: SmartPush? = null

        /**
         * Double-checked singleton: the unlocked read serves later calls and swaps in the newest
         * application context, and only the first creation takes the lock. The first call needs a
         * live referent, because a cleared reference with no application context reaches the !!
         * and throws.
         */
        @JvmStatic
        fun getInstance(context: WeakReference<Context>): SmartPush {
            val appContext = context.get()?.applicationContext
            INSTANCE?.let { instance ->
                appContext?.let { instance.context = it }
                return instance
            }
            return synchronized(SmartPush::class.java) {
                INSTANCE ?: SmartPush(appContext ?: context.get()!!).also { INSTANCE = it }
            }
        }
    }

    /**
     * Takes a push's data as FCM_Service hands it on (Map.toString: `{smtSrc=Smartech, smtPayload={...}}`, or JSON),
     * and posts it when it is a Smartech push. Returns whether it was one.
     */
    fun handlePushNotification(notificationData: String): Boolean {
        try {
            val push = JSONObject(notificationData)
            // Anything whose source field differs, including a push with no such field, returns
            // false without drawing.
            if (push.optString(SMTNotificationConstants.NOTIF_SOURCE_KEY) != SMTNotificationConstants.NOTIF_SOURCE_VALUE) {
                SMTLogger.internal(TAG, "Not a Smartech push")
                return false
            }
            // The payload may come as a nested object or as a string holding JSON; the fallback
            // parses the string and throws into the catch when neither form is present.
            val payload = push.optJSONObject(SMTNotificationConstants.NOTIF_SMT_PAYLOAD_KEY)
                ?: JSONObject(push.getString(SMTNotificationConstants.NOTIF_SMT_PAYLOAD_KEY))
            val data = SMTNotificationParser.parse(payload)
            // Reuses the id stored for this transaction id, so a second push with the same trid is
            // posted under that id and replaces the first; the generators treat 0 as no id and
            // draw a fresh one.
            data.notificationId = SMTPreferenceHelper.getAppPreferenceInstance(context, null)
                .getInt(SMTNotificationConstants.NOTIF_ID + "_" + data.mTrid)
            // Any type other than big image, GIF or carousel falls through to the text-only
            // generator.
            when (data.mNotificationType) {
                SMTNotificationType.BIG_IMAGE.type -> SMTRichImagePNGenerator().handle(context, data, data.mSource)
                SMTNotificationType.GIF.type -> SMTRichGifPNGenerator.getInstance(WeakReference(context)).handle(context, data, data.mSource)
                SMTNotificationType.CAROUSEL.type -> SMTCarouselPNGenerator().handle(context, data)
                else -> SMTSimplePNGenerator().handle(context, data)
            }
            // True means the push was recognised and handed on; the simple and carousel generators
            // catch their own errors, so it does not prove a notification appeared.
            return true
        } catch (t: Throwable) {
            // Any throwable, parse errors included, is logged and reported as not handled.
            SMTLogger.printStackTrace(t)
            return false
        }
    }

    fun setDevicePushToken(token: String) {
        SMTPreferenceHelper.getAppPreferenceInstance(context, null).setString(PREF_PUSH_TOKEN, token)
    }

    /* the token FCM already has for this install; needs an initialised FirebaseApp */
    fun fetchAlreadyGeneratedTokenFromFCM() {
        try {
            // The listener runs later, after this method has returned, and stores only a
            // successful, non-empty result, so a failed fetch keeps the previous token; the catch
            // covers only errors thrown while starting the request.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful && !task.result.isNullOrEmpty()) setDevicePushToken(task.result)
                else SMTLogger.internal(TAG, "FCM token not available: ${task.exception}")
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    fun setNotificationOptions(options: SMTNotificationOptions) {
        notificationOptions = options
    }

    // opt-in
    /** Stores the notification permission status the app was told (1 granted, 0 denied). */
    fun updateNotificationPermission(status: Int) {
        // Any status other than 1 is saved as denied, so 2 or -1 count the same as 0.
        SMTOptInUtility.saveNotificationPermission(context, status == 1)
    }

    /**
     * Asks for notifications through the opt-in page the settings name, which leads to the system prompt or the
     * settings; the callback gets the status once it is known.
     */
    fun requestNotificationPermission(callback: SMTNotificationPermissionCallback?) {
        try {
            // The callback is registered first so a status reported later reaches it; passing null
            // clears an earlier registration.
            SmartechInternal.getInstance(context).permissionCallback = callback?.let { { status -> it.notificationPermissionStatus(status) } }
            if (SMTCommonUtility.areNotificationsEnabled(context)) {
                // When notifications are already on, the callback hears 1 at once, no prompt is
                // shown, and the callback stays registered.
                callback?.notificationPermissionStatus(1)
            } else {
                SMTOptInUtility.checkPNPermissionEnabledAndShowOptIn(context, false, true)
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }
}
