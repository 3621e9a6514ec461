/*
 * Serves an in-app message page as a JavaScript bridge: the page calls the @JavascriptInterface
 * methods to read device, app and user data, and sends its actions as JSON strings through
 * trackInAppAction. Each action is parsed once in handleInAppAction and routed by its actionId to
 * one handler: clicks, event and profile tracking, personalization payloads or push-permission
 * prompts. Results travel back to the page or the SDK through jsCallback, permissionListener,
 * customHtmlListener and deeplink broadcasts. Both data strings are cached in fields after the
 * first successful read, so later calls return the same text.
 */
package com.pritanor.android.inapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import com.pritanor.android.Smartech
import com.pritanor.android.contentpz2.ContentPzStore
import com.pritanor.android.deeplink.SMTDeepLinkHandler
import com.pritanor.android.digest.CryptoUtils
import com.pritanor.android.eventdata.EventData
import com.pritanor.android.identity.DeviceInfoManager
import com.pritanor.android.inapp.InAppCustomHTMLListener
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.optin2.OptInHandler
import com.pritanor.android.preference.SMTPreferenceHelper
import com.pritanor.android.utility.SMTCommonUtility
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every collaborator may be null, and each use skips its call in that case; without inAppRule, a
 * click neither records its event nor sends a deeplink broadcast.
 */
internal class InAppJsBridge(
    private val context: Context,
    private var inAppRule: EventData?,
    private val permissionListener: OptInHandler?,
    private val jsCallback: InAppRecorder?,
    private val customHtmlListener: InAppCustomHTMLListener?,
) {

    private val TAG = InAppJsBridge::class.java.simpleName

    /**
     * Filled in place by prepareSmartechSDKData and kept between calls, so a second fill
     * overwrites the same keys rather than creating a new map.
     */
    private var appParams = HashMap<String, Any?>()

    // Action identifiers
    private val personalizationCallbackId = "SMTPersonalizationCallback"
    /**
     * Each of these strings is compared exactly with the page's actionId; an id that matches none
     * of them takes the else branch in handleInAppAction, which behaves like a close.
     */
    private val inAppClickAction = "SMTInAppClick"
    private val inAppCloseAction = "SMTInAppClose"
    private val trackEventAction = "SMTInAppTrackEventViaSDK"
    private val profilePushAction = "SMTInAppProfilePushViaSDK"
    private val showMessageAction = "SMTInAppShowMessageInSDK"
    private val getPersonalizationPayloadAction = "SMTInAppGetPersonalizationPayload"
    private val invalidAction = "SMTInAppInvalidAction"

    private val doubleOptInAction = "SMTPushNotificationDoubleOptIn"
    private val doubleOptOutAction = "SMTPushNotificationDoubleOptOut"
    private val openDeviceSettingsAction = "SMTOpenAppDeviceSettings"
    private val showNativePromptAction = "SMTShowNativeNotificationPrompt"

    private var clickable = true

    // Data passed to JS, built once and reused
    private var cachedSdkData = ""
    /**
     * Both caches stay empty until a non-empty value is produced, so a failed build or an empty
     * stored value is read again on the next call.
     */
    private var cachedAppData = ""

    /**
     * Fills appParams one key at a time inside a single try, so an exception stops the filling at
     * that key; keys already set stay and the partly filled map is still returned.
     */
    private fun prepareSmartechSDKData():HashMap<String, Any?> {
        try {
            val deviceIdentity = DeviceInfoManager.getInstance(WeakReference(context))
            val smartech = Smartech.getInstance(WeakReference(context))
            val prefHandler =
                SMTPreferenceHelper.getAppPreferenceInstance(context, null)

            appParams["smtSrc"] = "smartech"
            appParams["platform"] = "app"
            appParams["appJsSdkBuildCode"] = 1
            // Kept in its own try so a failed debug-level read loses only this flag and the device
            // and app fields below are still filled.
            try {
                val debugLevel = prefHandler.getInt(
                    "smt_debug_level", Log.ASSERT
                )
                // The stored level defaults to Log.ASSERT, so JavaScript logs are off unless some
                // other level has been saved.
                appParams["enableJavaScriptLogsInSDK"] = debugLevel != Log.ASSERT
            } catch (throwable: Throwable) {
                SMTLogger.printStackTrace(throwable)
            }
            appParams["identity"] = smartech.userIdentity
            appParams["osName"] = deviceIdentity.deviceInfo.osName
            appParams["osVersion"] = deviceIdentity.deviceInfo.osVersion
            appParams["deviceMake"] = deviceIdentity.deviceInfo.deviceMake
            appParams["deviceModel"] = deviceIdentity.deviceInfo.deviceModel
            appParams["guid"] = smartech.deviceUniqueId
            appParams["pushToken"] =
                prefHandler.getString("push_token_current")
            appParams["appId"] = smartech.appID
            appParams["appVersion"] = deviceIdentity.appInfo.appVersionName
            appParams["appBuild"] = deviceIdentity.appInfo.appVersionCode
            appParams["appBundleId"] = deviceIdentity.appInfo.packageName
            appParams["sdkVersion"] = deviceIdentity.appInfo.sdkVersion
            appParams["advertiserId"] = deviceIdentity.deviceInfo.advertiserId
            appParams["countryCode"] = deviceIdentity.deviceInfo.countryCode
            appParams["deviceWidth"] = deviceIdentity.deviceInfo.deviceWidth
            appParams["deviceHeight"] = deviceIdentity.deviceInfo.deviceHeight
            appParams["deviceLocale"] = deviceIdentity.deviceInfo.deviceLocale
            appParams["timeZone"] = deviceIdentity.deviceInfo.timeZone
            appParams["lat"] = deviceIdentity.deviceInfo.lat
            appParams["lng"] = deviceIdentity.deviceInfo.lng
            appParams["screenOrientation"] = deviceIdentity.deviceInfo.screenOrientation
            appParams["bod"] = SMTCommonUtility.getBOD(context)
        } catch (throwable: Throwable) {
            SMTLogger.printStackTrace(throwable)
        }
        return appParams
    }

    /**
     * Returns the JSON text of prepareSmartechSDKData; if building throws, the cache stays empty,
     * "" is returned and the next call tries again.
     */
    @JavascriptInterface
    fun getSmartechSDKData(): String {
        SMTLogger.internal(TAG, "getSmartechSDKData called")
        try {
            // Build SDK data only once
            if (cachedSdkData.isEmpty()) {
                cachedSdkData = JSONObject(prepareSmartechSDKData()).toString()
            }
        } catch (throwable: Throwable) {
            SMTLogger.printStackTrace(throwable)
            SMTLogger.e(TAG, "Smartech Error: ${throwable.message}")
        }

        SMTLogger.internal(TAG, "Smartech SDK data passed to JS : $cachedSdkData")
        return cachedSdkData
    }

    /**
     * Returns the raw text saved under smt_inapp_app_data, unchanged, or "" when none is stored or
     * the read fails.
     */
    @JavascriptInterface
    fun getAppData(): String {
        SMTLogger.internal(TAG, "getAppData called")
        try {
            // Read app data only once
            if (cachedAppData.isEmpty()) {
                val prefHandler = SMTPreferenceHelper.getAppPreferenceInstance(context, null)
                cachedAppData = prefHandler.getString("smt_inapp_app_data", "")
            }
        } catch (throwable: Throwable) {
            SMTLogger.printStackTrace(throwable)
        }

        SMTLogger.internal(TAG, "AppData passed to JS : $cachedAppData")
        return cachedAppData
    }

    /**
     * A null argument from the page is ignored; any other string is parsed by handleInAppAction,
     * which logs and drops text that is not JSON.
     */
    @JavascriptInterface
    fun trackInAppAction(inApp: String?) {
        SMTLogger.v(TAG, "trackInAppClick called with inApp data: $inApp")
        inApp?.let { handleInAppAction(it) }
    }



    /**
     * The four permission helpers each forward to one OptInHandler method: double opt-in to
     * onResume, native prompt to onAttach, device settings to onPause and double opt-out to
     * onDetach. With no listener they only log.
     */
    private fun onAllowClicked(context: Context) {
        SMTLogger.v(TAG, "Allow Button clicked")
        permissionListener?.onResume(context)
    }

    private fun askPushPermission(context: Context) {
        SMTLogger.v(TAG, "askSmartechPNPermission called")
        permissionListener?.onAttach(context)
    }

    private fun openNotificationSettings(context: Context) {
        SMTLogger.v(TAG, "openNotificationSetting called")
        permissionListener?.onPause(context)
    }

    private fun onDontAllowClicked(context: Context) {
        SMTLogger.v(TAG, "dont allow Button")
        permissionListener?.onDetach(context)
    }


    /**
     * Expects {"actionId": ..., "data": {"deeplink", "eventName", "payload"}}; missing strings
     * become "" and a missing payload becomes an empty object, so every handler gets non-null
     * values. Any exception, including invalid JSON, is logged and the action is dropped.
     */
    private fun handleInAppAction(inApp: String) {
        try {
            val inAppData = JSONObject(inApp)
            val inAppAction = inAppData.optString("actionId")
            val data = inAppData.optJSONObject("data")

            val deeplink = data?.optString("deeplink") ?: ""
            val eventName = data?.optString("eventName") ?: ""

            SMTLogger.v(TAG, "trackInAppAction called with action: $inAppAction")

            when (val payload = data?.optJSONObject("payload") ?: JSONObject()) {
                is JSONObject -> {
                    when {
                        inAppAction == inAppClickAction -> {
                            handleIamClick(deeplink, payload.toString())
                        }
                        inAppAction == inAppCloseAction -> {
                            jsCallback?.setTrackingEnabled(true)
                        }
                        inAppAction == showMessageAction -> {
                            // Queued events are flushed before the opt-in handler is initialised
                            // for the shown message.
                            jsCallback?.flushEvents()
                            permissionListener?.onInit()
                        }
                        inAppAction == trackEventAction -> {
                            // eventName may be "" when the page sent none; the payload is passed
                            // as a one-level map.
                            Smartech.getInstance(WeakReference(context))
                                .trackEvent(eventName, payload.toHashMap())
                        }
                        inAppAction == profilePushAction -> {
                            Smartech.getInstance(WeakReference(context))
                                .updateUserProfile(payload.toHashMap())
                        }
                        inAppAction == getPersonalizationPayloadAction -> {
                            // A payload without eventNames still produces "[]", which passes the
                            // empty check in sendEventPayloads and answers the page with an empty
                            // events list.
                            val events = payload.optJSONArray("eventNames") ?: JSONArray()
                            sendEventPayloads(events.toString())
                        }
                        inAppAction == doubleOptInAction -> {
                            onAllowClicked(context)
                        }
                        inAppAction == doubleOptOutAction -> {
                            onDontAllowClicked(context)
                        }
                        inAppAction == openDeviceSettingsAction -> {
                            openNotificationSettings(context)
                        }
                        inAppAction == showNativePromptAction -> {
                            askPushPermission(context)
                        }
                        else -> {
                            jsCallback?.setTrackingEnabled(true)
                        }
                    }
                }

            }
        } catch (throwable: Throwable) {
            SMTLogger.printStackTrace(throwable)
            SMTLogger.e(TAG, "Opt in Parsing Error: ${throwable.message}")
        }
    }

    /**
     * Answers the page with {"callbackId": personalizationCallbackId, "data": {"events":
     * [{"eventName", "payload"}, ...]}}, one entry per requested name that has data. For example,
     * ["cart", UserAttributeManager.moduleName] with no stored record for "cart" yields only the
     * user attribute entry.
     */
    private fun sendEventPayloads(eventsJson: String?) {
        try {
            if (eventsJson.isNullOrEmpty()) return

            val eventNames = JSONArray(eventsJson)
            val eventArray = JSONArray()

            // Process each event
            for (i in 0 until eventNames.length()) {
                // A non-string element makes this cast throw, ending the loop; the outer catch
                // then sends an empty JSONObject without a callbackId.
                val moduleName = eventNames[i] as String?

                if (moduleName.isNullOrEmpty()) continue

                // Events other than the user attribute module are read from the stored event records
                if (moduleName != UserAttributeManager.moduleName) {
                    // Only the "payload" member of the stored record is forwarded; if it is
                    // missing, put with null leaves the entry with just eventName. Names without a
                    // record are skipped.
                    val eventRecord = ContentPzStore.getInstance(WeakReference(context))
                        .getEventRecord(moduleName)
                    if (eventRecord != null) {
                        val eventName = eventRecord.eventName
                        val finalPayload = JSONObject(eventRecord.eventPayload).optJSONObject("payload")

                        val eventData = JSONObject().apply {
                            put("eventName", eventName)
                            put("payload", finalPayload)
                        }
                        eventArray.put(eventData)
                        continue
                    }
                } else{
                    // Failures while reading or decrypting user attributes are caught here, so
                    // only this entry is lost and the other requested events are still sent.
                    try{
                        val userAttributesPrefsData = SMTPreferenceHelper.getAppPreferenceInstance(context, null)
                            .getString("user_attributes", "")
                        val cryptoKeys =
                            UserAttributeManager.getInstance(WeakReference(context))
                                .getEncryptionKeys(context)

                        // Lollipop and later decrypt with the first stored key and a key derived
                        // from the client id; older versions use both stored keys with the legacy
                        // routine.
                        val mergedAttributes = if (SMTCommonUtility.isApiLevelGreaterThanOrEqualToLollipop()) {
                            CryptoUtils.decrypt(userAttributesPrefsData, cryptoKeys[0], CryptoUtils.deriveKey(SMTCommonUtility.getClientId(context)))
                        } else {
                            CryptoUtils.decryptLegacy(
                                userAttributesPrefsData,
                                cryptoKeys[0],
                                cryptoKeys[1]
                            )
                        }

                        // An empty decrypted string gives an empty payload object rather than a
                        // parse error.
                        val finalPayload =  if (mergedAttributes.isNotEmpty()){ JSONObject(mergedAttributes) } else JSONObject()
                        val eventData = JSONObject().apply {
                            put("eventName", UserAttributeManager.moduleName)
                            put("payload", finalPayload)
                        }
                        eventArray.put(eventData)
                    } catch (throwable: Throwable) {
                        SMTLogger.printStackTrace(throwable)
                    }

                }
            }
            val finalCallbackData = JSONObject().apply {
                put("callbackId", personalizationCallbackId)
                put("data", JSONObject().apply {
                    put("events", if (eventArray.length() > 0) eventArray else JSONArray())
                })
            }
            jsCallback?.onConfigFetched(finalCallbackData)
        } catch (throwable: Throwable) {
            // On any error the page still gets a callback, but an empty object with no callbackId
            // or events.
            SMTLogger.printStackTrace(throwable)
            // Send empty response on error
            jsCallback?.onConfigFetched(JSONObject())
        }
    }

    /**
     * Copies only the top level, so nested objects and arrays stay JSONObject and JSONArray values
     * in the map.
     */
    private fun JSONObject.toHashMap(): HashMap<String, Any?> {
        val map = HashMap<String, Any?>()
        keys().forEach { key ->
            val value = get(key)
            map[key] = value
        }
        return map
    }


    /**
     * A blank deeplink only logs a warning and leaves tracking unchanged. Otherwise the steps run
     * in order: attribution and click event, SMS rewrite, custom HTML callbacks, then opening or
     * broadcasting the link, and finally disabling tracking.
     */
    private fun handleIamClick(intentAction: String, paylaod: String?) {
        SMTLogger.v(TAG, "IAM clicked payload: $paylaod intentAction: $intentAction")
        clickable = false
        if (intentAction.isNotEmpty()) {
            try {
                handleAttributionUpdate(intentAction)
                var finalUrl = intentAction
                // The pattern needs at least one character between "sms:" and "&body"; on a match,
                // every "&body" becomes "?body", e.g. "sms:12345&body=Hi" becomes
                // "sms:12345?body=Hi".
                val validUrl = """sms:[0-9]*.&body=(?s:.)*"""
                if (Regex(validUrl).containsMatchIn(finalUrl)) {
                    finalUrl = Regex("&body").replace(finalUrl, "\\?body")
                }
                try {
                    // The listener first gets the raw link and payload, then the payload as a map
                    // if it is a non-empty JSON object; errors here are caught on their own so the
                    // deeplink is still handled.
                    customHtmlListener?.let {
                        it.onCustomHtmlInAppClick(intentAction, paylaod)
                        InAppHelper.handleCustomHtmlCallback(customHtmlListener, paylaod)
                    }
                } catch (throwable: Throwable) {
                    SMTLogger.printStackTrace(throwable)
                }

                SMTLogger.i(TAG, "IAM Custom payload from html: $paylaod")
                inAppRule?.let { rule -> SMTLogger.i(TAG, "IAM Custom payload from Inapp rule: ${rule.meta.customPayload}") }

                // When the SDK opens the link itself, whether from the setting or because the link
                // is an http or https URL, the broadcast carries no deeplink and only the merged
                // payload, so the app is not asked to open it as well.
                if (InAppHelper.isHandledInApp(context) || InAppHelper.isWebUrl(finalUrl)) {
                    SMTLogger.internal(TAG, "IAM deeplink handle by SDK")
                    inAppRule?.let { rule ->
                        SMTDeepLinkHandler.smtSendBroadcast(
                            context,
                            SMTDeepLinkHandler.getSmtDeeplinkBroadcastIntent(
                                context,
                                null,
                                InAppHelper.buildDeeplinkParams(
                                    paylaod,
                                    rule.meta.customPayload
                                ),
                                null,
                                "InAppMessage"
                            ),
                            "InAppMessage"
                        )
                    }

                    // The view intent is started 50 ms later on the main thread and only if a
                    // current activity exists; without one the link is not opened.
                    Handler(Looper.getMainLooper())
                        .postDelayed({
                            try {
                                var finalDeeplink = finalUrl
                                SMTLogger.internal(TAG, "IAM deeplink before encoding: $finalDeeplink")
                                if (InAppHelper.needsEncoding(finalUrl)) {
                                    finalDeeplink = InAppHelper.encodeUrl(finalUrl)
                                }
                                SMTLogger.internal(TAG, "IAM final deeplink after encoding: $finalDeeplink")
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalDeeplink))
                                InAppHelper.currentActivity()?.startActivity(intent)
                            } catch (throwable: Throwable) {
                                SMTLogger.printStackTrace(throwable)
                            }
                        }, 50)
                } else {
                    inAppRule?.let { rule ->
                        SMTDeepLinkHandler.smtSendBroadcast(
                            context,
                            SMTDeepLinkHandler.getSmtDeeplinkBroadcastIntent(
                                context,
                                finalUrl,
                                InAppHelper.buildDeeplinkParams(
                                    paylaod,
                                    rule.meta.customPayload
                                ),
                                null,
                                "InAppMessage"
                            ),
                            "InAppMessage"
                        )
                    }
                }
            } catch (throwable: Throwable) {
                SMTLogger.printStackTrace(throwable)
            }
            // Reached after any non-blank click, even if the steps above threw, because their
            // exceptions are caught inside.
            jsCallback?.setTrackingEnabled(false)
        } else {
            SMTLogger.w(
                TAG,
                "IAM click not performed as the deeplink value is blank."
            )
        }
    }

    /**
     * Updates the attribution params for the clicked deeplink and records the click event.
     */
    private fun handleAttributionUpdate(intentAction: String) {
        try {
            // Errors in the attribution update or the event recording are caught here so the click
            // handling continues.
            SMTCommonUtility.updateAttributionParams(context, intentAction)
            inAppRule?.let { jsCallback?.recordInAppEvent(42, it, intentAction) }
        } catch (throwable: Throwable) {
            SMTLogger.printStackTrace(throwable)
        }
    }
}
