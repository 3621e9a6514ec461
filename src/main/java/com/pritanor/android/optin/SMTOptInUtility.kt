/*
 * Companion-object helpers for the notification opt-in prompts, sharing state only through the app
 * SMTPreferenceHelper store. Prompt configuration is read back from stored keys into an
 * OptInState, shown either through OptInPopup or a JavaScript-enabled WebView bound to
 * InAppJsBridge, and user outcomes are written back under per-prompt keys chosen by
 * OptInState.isFirstOptIn. Permission handling either asks the SDK to request notification
 * permission or sends the user to the system notification settings screen. Most methods wrap their
 * work in try/catch and only log failures, so callers get no error signal.
 */
package com.pritanor.android.optin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.webkit.WebView
import com.pritanor.android.SMTActivityLifecycleCallback
import com.pritanor.android.SmartechInternal
import com.pritanor.android.inapp.InAppJsBridge
import com.pritanor.android.optin2.OptInHandler
import com.pritanor.android.optin2.OptInPopup
import com.pritanor.android.optin2.OptInState
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.preference.SMTPreferenceHelper

class SMTOptInUtility {

    companion object {
        /**
         * Equals 86,400,000, the milliseconds in one day; the default interval of 7 times this is
         * 604,800,000.
         */
        private val OPTIN_INTERVAL_MULTIPLIER = 1000 * 60 * 60 * 24
        private val OPT_IN_1_DEFAULT_INTERVAL = 7
        private val OPT_IN_2_DEFAULT_INTERVAL = 7
        private val OPT_IN_CYCLIC = "cyclic"
        private val OPT_IN_MANUAL = "manual"
        private val OPT_IN_FORCED = "forced"
        private val TAG = SMTOptInUtility::class.java.simpleName

        /**
         * Returns null when the lifecycle callback holds no activity.
         */
        fun getActivity(): Activity? = SMTActivityLifecycleCallback.getInstance().getActivity()?.get()

        fun getIntervalMultiplier() = OPTIN_INTERVAL_MULTIPLIER

        fun getOptIn1DefaultInterval() = OPT_IN_1_DEFAULT_INTERVAL

        fun getOptIn2DefaultInterval() = OPT_IN_2_DEFAULT_INTERVAL

        fun getOptInCyclic() = OPT_IN_CYCLIC

        fun getOptInForced() = OPT_IN_FORCED

        fun getOptInManual() = OPT_IN_MANUAL

        fun getTag(): String = TAG

        @JvmStatic
        fun checkPNPermissionEnabledAndShowOptIn(context: Context, isAutomaticInApps: Boolean, isAPIPushPermission: Boolean) {
            // Passes both flags unchanged to OptInPopup, which decides how the double opt-in is
            // shown.
            OptInPopup.getInstance().showDoubleOptIn(context, isAutomaticInApps, isAPIPushPermission)
        }

        @JvmStatic
        fun resetOptInViewedTimestamp(context: Context) = try {
            val smtPreferenceHelper = SMTPreferenceHelper.getAppPreferenceInstance(context, null)
            smtPreferenceHelper.setLong("optInViewedTimestamp", 0L)
            SMTLogger.v(TAG, "Resetting opt in viewed timestamp to Zero")
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }

        fun requestPermission(optInData: OptInState, context: Context) = try {
            // The first prompt always requests permission directly; later prompts go to settings
            // unless running on API 33 or higher and the rationale flag is still false.
            if (optInData.isFirstOptIn) {
                SmartechInternal.getInstance(context).requestNotificationPermission()
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val alreadyRequested =
                        SMTPreferenceHelper.getAppPreferenceInstance(context, null)
                            .getBoolean("smt_requested_rationale_pn_permission", false)
                    if (!alreadyRequested) {
                        SmartechInternal.getInstance(context).requestNotificationPermission()
                    } else {
                        SMTLogger.v(TAG, "Rationale Permission already requested navigating to settings ")
                        openNotificationSettings(context)
                    }
                } else {
                    openNotificationSettings(context)
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }

        fun openNotificationSettings(context: Context) = try {
            // API 26 and above use the platform action and EXTRA_APP_PACKAGE;
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the screen.
            val intent: Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

            } else {
                // Older releases get the same action string with "app_package" and "app_uid"
                // extras instead.
                Intent().apply {
                    action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    putExtra("app_package", context.packageName)
                    putExtra("app_uid", context.applicationInfo.uid)
                }
            }
            context.startActivity(intent)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }

        fun saveOptInEvent(context: Context, action: Int, optInData: OptInState) = try {
            val smtPreferenceHelper = SMTPreferenceHelper.getAppPreferenceInstance(context, null)

            // 76 marks the current prompt as viewed and stamps the current time; 77 and 78 are
            // stored as that prompt's action value, overwriting any earlier one; any other code
            // writes nothing.
            when (action) {
                76 -> {
                    if (optInData.isFirstOptIn) {
                        smtPreferenceHelper.setBoolean("optIn1Viewed", true)
                    } else {
                        smtPreferenceHelper.setBoolean("optIn2Viewed", true)
                    }
                    smtPreferenceHelper.setLong("optInViewedTimestamp", System.currentTimeMillis())
                }

                77 -> {
                    if (optInData.isFirstOptIn) {
                        smtPreferenceHelper.setInt("optIn1Action", 77)
                    } else {
                        smtPreferenceHelper.setInt("optIn2Action", 77)
                    }
                }

                78 -> {
                    if (optInData.isFirstOptIn) {
                        smtPreferenceHelper.setInt("optIn1Action", 78)
                    } else {
                        smtPreferenceHelper.setInt("optIn2Action", 78)
                    }
                }

                else -> {}
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }

        /**
         * Builds a fresh OptInState from preferences; absent keys default to disabled, empty URLs
         * and intervals of 7.
         */
        fun getOptInData(context: Context): OptInState {
            val optInData = OptInState()
            val smtPreferenceHelper = SMTPreferenceHelper.getAppPreferenceInstance(context, null)
            optInData.setEnabled(smtPreferenceHelper.getBoolean("enable", false))
            optInData.setFirstOptInUrl(smtPreferenceHelper.getString("optIn1Url", ""))
            optInData.setSecondOptInUrl(smtPreferenceHelper.getString("optIn2Url", ""))
            optInData.setFirstOptInInterval(smtPreferenceHelper.getInt("optIn1Interval", getOptIn1DefaultInterval()))
            optInData.setSecondOptInInterval(smtPreferenceHelper.getInt("optIn2Interval", getOptIn2DefaultInterval()))
            return optInData
        }

        fun createOptInWebView(
            activity: Activity,
            url: String,
            opinActionListener: OptInHandler,
        ): WebView? = try {
            // An empty URL, or any exception while building the view, yields null, so callers must
            // handle a missing view.
            if (url.isNotEmpty()) {
                WebView(activity).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.javaScriptCanOpenWindowsAutomatically = true
                    setBackgroundColor(Color.TRANSPARENT)
                    // The bridge is attached before loadUrl because a JavaScript interface only
                    // becomes visible to pages loaded after it is added.
                    addJsInterface(activity, opinActionListener)
                    loadUrl(url)
                }
            } else {
                null
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }

        private fun WebView.addJsInterface(activity: Activity, opinActionListener: OptInHandler) = try {
            // Page scripts reach the bridge as the global "SmartechSDK"; only the activity and the
            // opt-in handler are passed, the other arguments are null.
            addJavascriptInterface(InAppJsBridge(activity, null, opinActionListener, null, null), "SmartechSDK")
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }

        /**
         * Unlike the other writers this has no try/catch, so preference failures propagate to the
         * caller.
         */
        fun saveNotificationPermission(context: Context, isEnabled: Boolean) {
            SMTPreferenceHelper.getAppPreferenceInstance(context, null)
                .setBoolean("optInNotificationPermission", isEnabled)
        }
    }
}
