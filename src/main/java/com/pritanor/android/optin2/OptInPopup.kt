/*
 * Shows a web-based notification opt-in prompt in a full-screen PopupWindow and turns the user's
 * responses into permission requests, settings screens and recorded events. showDoubleOptIn checks
 * preferences and notification state, builds the opt-in state, picks a first or second prompt URL
 * and asks SMTOptInUtility to build a WebView with this object as its OptInHandler; onInit, when
 * invoked, shows that stored WebView through showPopup. The onAttach, onPause, onResume and
 * onDetach callbacks dismiss any visible popup and record an event before acting. One shared
 * instance holds webView, optInUrl and trackEvent, while the companion holds isShown, isDismissed
 * and optInData, which rerenderOnScreenChange reuses to rebuild the prompt without recording the
 * display event again.
 */
package com.pritanor.android.optin2

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.PopupWindow
import androidx.core.app.ActivityCompat
import com.pritanor.android.SmartechInternal
import com.pritanor.android.eventrecorder.EventRecorder
import com.pritanor.android.event.SMTEventId
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.network.SMTNetworkUtil
import com.pritanor.android.optin.SMTOptInUtility
import com.pritanor.android.preference.SMTPreferenceHelper
import com.pritanor.android.utility.SMTCommonUtility
import java.util.HashMap

/**
 * Implements the OptInHandler callbacks; every callback reads the companion's optInData, so before
 * showDoubleOptIn first runs they work with a default OptInState.
 */
internal class OptInPopup : OptInHandler {

    /**
     * Replaced on each showPopup call; dismissIfShowing and rerenderOnScreenChange act only on the
     * window created last.
     */
    private var popupWindow: PopupWindow? = null
    private val tag: String = OptInPopup::class.java.simpleName
    /**
     * Written by showDoubleOptIn and rerenderOnScreenChange, then destroyed and cleared by the
     * popup's dismiss listener, so a null here in onInit means no WebView is waiting to be shown.
     */
    private var webView: WebView? = null
    /**
     * Empty means no prompt was eligible; rerenderOnScreenChange checks it to choose between
     * rebuilding the WebView and requesting permission directly.
     */
    private var optInUrl = ""
    /**
     * True for a fresh prompt and false for a re-render, so showPopup records event 76 only once
     * per prompt.
     */
    private var trackEvent = true

    /**
     * Get Instance
     */

    companion object{
        /**
         * Volatile so the unlocked first read in getInstance sees a fully published instance.
         */
        @Volatile
        private var instance: OptInPopup? = null
        /**
         * Set by showPopup and its dismiss listener; rerenderOnScreenChange acts only while a
         * popup has been shown and not yet dismissed.
         */
        private var isShown: Boolean = false
        private var isDismissed: Boolean = false
        /**
         * Replaced on each showDoubleOptIn run and read by the lifecycle callbacks and event
         * tracking.
         */
        private var optInData = OptInState()

        /**
         * @return OptInPopup instance
         */
        @Synchronized
        fun getInstance(): OptInPopup {
            // Returns the existing instance or creates one under a class lock, so every caller
            // shares one set of popup state.
            return instance ?: synchronized(OptInPopup::class.java) {
                instance ?: createInstance().also { instance = it }
            }
        }

        /**
         * creating and returning instance
         *
         * @return OptInPopup Instance
         */
        private fun createInstance(): OptInPopup {
            return OptInPopup()
        }
    }

    override fun onInit() {
        try {
            // Without a foreground activity nothing can be displayed, so the call returns
            // silently.
            val activity: Activity = SMTOptInUtility.getActivity() ?: return
            if (webView != null) {
                // The PopupWindow is created and shown on the UI thread.
                activity.runOnUiThread {
                    showPopup(optInData, webView!!)
                }
            } else {
                SMTLogger.d(tag, "SmartechOptIn: error in creating webview")
                // Falls back to the system permission request, which triggerOptIn makes only for
                // the first prompt.
                triggerOptIn(optInData, activity)
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    override fun onAttach(context: Context) {
        try {
            dismissIfShowing()
            trackOptInEvent(77, optInData, context)
            // Event 77 is recorded even when no activity is in the foreground; only the permission
            // request is skipped.
            SMTOptInUtility.getActivity() ?: return
            SmartechInternal.getInstance(context).requestNotificationPermission()
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    override fun onPause(context: Context) {
        try {
            dismissIfShowing()
            trackOptInEvent(77, optInData, context)
            // Records the same event 77 as onAttach but opens notification settings instead of the
            // runtime prompt.
            SMTOptInUtility.openNotificationSettings(context)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    override fun onResume(context: Context) {
        try {
            dismissIfShowing()
            trackOptInEvent(77, optInData, context)

            val activity: Activity = SMTOptInUtility.getActivity() ?: return
            SMTLogger.v(tag, "SmartechOptIn: requesting notification permission")
            // Unlike onAttach, this goes through SMTOptInUtility and passes the current optInData
            // with the activity.
            SMTOptInUtility.requestPermission(optInData, activity)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    override fun onDetach(context: Context) {
        try {
            dismissIfShowing()
            // Records event 78 after dismissal and takes no further action.
            trackOptInEvent(78, optInData, context)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    fun showDoubleOptIn(
        context: Context,
        isForceOptIn: Boolean,
        isInstantOptIn: Boolean
    ) {
        try {
            val isAutomaticallyAskNotificationPermission: Int = SMTPreferenceHelper.getAppPreferenceInstance(context, null).getInt(
                "smt_is_auto_ask_notification_permission", 0
            )
            // A stored value of 1 disables this flow entirely; any other value, including the
            // default 0, lets it continue.
            if (isAutomaticallyAskNotificationPermission == 1) {
                SMTLogger.v(
                    tag,
                    "SmartechOptIn: Auto ask permission is enabled, double opt is not supported"
                )
                return
            }
            if (SMTCommonUtility.areNotificationsEnabled(context)) {
                SMTLogger.v(
                    tag,
                    "SmartechOptIn: Not eligible to display Opt In dialog, Notification permission already enabled or Opt in Interval not Expired"
                )
                return
            }

            // The prompt needs a foreground activity to host it, so the request is dropped when
            // none exists.
            val currentActivity: Activity = SMTOptInUtility.getActivity()
                ?: run {
                    SMTLogger.e(
                        tag,
                        "SmartechOptIn: Application isn't in foreground so rejecting the DoubleOptIn request"
                    )
                    return
                }

            // The remaining steps run on the UI thread, where the WebView is built, so optInData
            // and optInUrl are written from that thread rather than the caller's.
            currentActivity.runOnUiThread {
                optInData = buildOptInData(context, isForceOptIn, isInstantOptIn)
                // Without a network the web prompt cannot load, so the flow falls back to
                // triggerOptIn.
                if (SMTNetworkUtil.hasInternetConnectionAvailable(context)) {
                    optInUrl = selectOptInUrl(optInData, currentActivity)
                    // An empty URL means neither interval check passed or selectOptInUrl caught an
                    // error; nothing is shown and webView keeps its previous value.
                    if (optInUrl.isNotEmpty()) {
                        trackEvent = true
                        SMTLogger.internal(tag, "is instant opt in : $isInstantOptIn")
                        SMTLogger.internal(tag, "is force opt in : $isForceOptIn")
                        SMTLogger.internal(tag, "opt in url to show : $optInUrl")
                        webView =
                            SMTOptInUtility.createOptInWebView(currentActivity, optInUrl, this)
                    } else SMTLogger.d(
                        tag,
                        "SmartechOptIn: opt in url is empty as no eligible opt in found"
                    )
                } else {
                    SMTLogger.d(tag, "SmartechOptIn: Network connection is not available.")
                    triggerOptIn(optInData, context)
                }
            }

        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    private fun dismissIfShowing() {
        try {
            // isShowing is checked on the caller's thread but the dismiss runs on the UI thread;
            // with no foreground activity the popup stays up.
            if (popupWindow?.isShowing == true) {
                SMTOptInUtility.getActivity()?.runOnUiThread {
                    popupWindow?.dismiss()
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    fun rerenderOnScreenChange() {
        try {
            // Only a popup that is currently shown and not yet dismissed is rebuilt.
            if (!isShown || isDismissed) return
            // This dismiss fires the listener, which sets isDismissed and destroys the old WebView
            // before a new one is built.
            if (popupWindow?.isShowing == true) popupWindow?.dismiss()
            val currentActivity: Activity = SMTOptInUtility.getActivity() ?: return
            if (optInUrl.isNotEmpty()) {
                trackEvent = false

                // The rebuild runs on the main thread after 200 ms and uses the activity captured
                // before the delay.
                Handler(Looper.getMainLooper()).postDelayed({
                    SMTLogger.v(
                        tag,
                        "SmartechOptIn: Re rendering the optin on screen change"
                    )
                    webView = SMTOptInUtility.createOptInWebView(
                        currentActivity,
                        optInUrl,
                        this
                    )
                }, 200L)
            } else {
                SMTLogger.d(tag, "SmartechOptIn: error in getting url")
                triggerOptIn(optInData, currentActivity)
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    private fun buildOptInData(
        context: Context,
        forceOptIn: Boolean,
        instantOptIn: Boolean
    ): OptInState {
        // The force and instant flags overlay the stored data; either one makes isIntervalExpired
        // return true at once.
        return SMTOptInUtility.getOptInData(context).apply {
            isForceOptIn = forceOptIn
            isInstantOptIn = instantOptIn
        }
    }

    /**
     * Returns the first URL when the first prompt should be asked and its interval expired, the
     * second URL when not asking and its interval expired, otherwise an empty string. It also sets
     * isFirstOptIn, which trackOptInEvent and triggerOptIn read later. Example: a forced opt-in on
     * a device below API 33 makes shouldAskPermission false, the interval check returns true
     * immediately, and the second URL is chosen.
     */
    private fun selectOptInUrl(optInData: OptInState, activity: Activity): String {
        var source = ""
        try {
            if (shouldAskPermission(activity)) {
                if (isIntervalExpired(activity, optInData, true)) {
                    optInData.isFirstOptIn = true
                    source = optInData.firstOptInUrl
                    SMTLogger.v(tag, "SmartechOptIn: First opt in is eligible to show")
                }
            } else {
                if (isIntervalExpired(activity, optInData, false)) {
                    optInData.isFirstOptIn = false
                    source = optInData.secondOptInUrl
                    SMTLogger.v(tag, "SmartechOptIn: Second opt in is eligible to show")
                }
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }

        return source
    }

    private fun shouldAskPermission(activity: Activity): Boolean {
        return try {
            val androidVersion = Build.VERSION.SDK_INT
            // Below API 33 this returns false, so only the second prompt can ever be selected
            // there.
            if (androidVersion >= Build.VERSION_CODES.TIRAMISU) {
                val prefs = SMTPreferenceHelper.getAppPreferenceInstance(activity, null)
                val isOptFlowViewed = prefs.getBoolean("clickedAllowOrDenyOnNativePrompt", false)
                val isPromptShown = prefs.getBoolean("optIn1Viewed")
                val requestType = prefs.getInt("optIn1Action")

                // Branch order matters: an unviewed first prompt wins over any stored action, and
                // action 78 is checked before the native-prompt flag.
                when {
                    !isPromptShown -> {
                        SMTLogger.internal(tag, "SmartechOptIn: First opt in not viewed")
                        true
                    }

                    requestType == 78 -> {
                        SMTLogger.internal(tag, "SmartechOptIn: First opt in was denied")
                        true
                    }

                    !isOptFlowViewed -> {
                        SMTLogger.internal(
                            tag,
                            "SmartechOptIn: First opt in was allowed and clicked outside or back on native prompt"
                        )
                        true
                    }

                    // Only for action 77 after the native prompt was handled does the result
                    // follow Android's rationale flag for POST_NOTIFICATIONS.
                    requestType == 77 -> {
                        val status = ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            Manifest.permission.POST_NOTIFICATIONS
                        )
                        SMTLogger.internal(
                            tag,
                            "SmartechOptIn: First opt in was allowed and denied on native prompt, so checking rationale permission : $status"
                        )
                        status
                    }

                    else -> false
                }
            } else {
                false
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            false
        }
    }

    private fun showPopup(optInData: OptInState, view: View) {
        val currentActivity: Activity = SMTOptInUtility.getActivity() ?: return
        try {
            // Used only as the anchor token for showAtLocation; a WebView anchors itself.
            val parentView = if (view is WebView) view else view.rootView

            //creating popup
            popupWindow = PopupWindow(
                view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true
            )
            // A non-null background is what dimBackground relies on to reach the window root two
            // parents up.
            popupWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popupWindow?.showAtLocation(parentView, Gravity.CENTER, 0, 0)
            // Both flags are reset on every show so a new popup re-enables rerenderOnScreenChange.
            isDismissed = false
            isShown = true
            SMTLogger.v(tag, "SmartechOptIn: Showing opt in : $isShown")
            // Destroying the WebView on dismiss means each prompt starts from a fresh one, and a
            // later onInit without a rebuild finds webView null.
            popupWindow?.setOnDismissListener {
                isDismissed = true
                webView?.destroy()
                webView = null
                SMTLogger.v(tag, "SmartechOptIn: dismissed opt in : $isDismissed")
            }

            popupWindow?.let { dimBackground(it, 0.2f) }
            if (trackEvent) {
                trackOptInEvent(
                    76,
                    optInData,
                    currentActivity
                )
            }

        } catch (e: Throwable) {
            SMTLogger.e(tag, "SmartechOptIn: Opt display issue.")
            SMTLogger.printStackTrace(e)
            return
        }
    }

    /**
     * With a background set the code reaches the window root two parents above the content,
     * otherwise one, then adds FLAG_DIM_BEHIND to the existing flags and applies the given dim
     * amount through updateViewLayout.
     */
    private fun dimBackground(popupWindow: PopupWindow, dimAmount: Float) {
        try {

            val container = if (popupWindow.background == null) {
                popupWindow.contentView.parent as View
            } else {
                popupWindow.contentView.parent.parent as View
            }

            val context = popupWindow.contentView.context
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val layoutParams = container.layoutParams as WindowManager.LayoutParams
            layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            layoutParams.dimAmount = dimAmount
            windowManager.updateViewLayout(container, layoutParams)

        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Returns true when the current time is past the shared viewed timestamp plus the prompt's
     * interval; for a stored timestamp T and an interval of 3, it is expired once now exceeds T +
     * 3 × getIntervalMultiplier(). Any error returns false, which blocks the prompt.
     */
    private fun isIntervalExpired(
        context: Context,
        optInData: OptInState,
        isFirstOptIn: Boolean
    ): Boolean {
        var isExpired = true
        try {
            if (optInData.isInstantOptIn || optInData.isForceOptIn) return isExpired
            val key = if (isFirstOptIn) "optin1" else "optin2"
            val prefs = SMTPreferenceHelper.getAppPreferenceInstance(context, null)
            SMTLogger.d(tag, "SmartechOptIn: Checking interval for $key")

            // Both prompts measure from the same stored timestamp; only the interval key differs.
            val timestamp =
                prefs.getLong("optInViewedTimestamp")
            val intervalDays: Int = prefs.getInt(if (isFirstOptIn) "optIn1Interval" else "optIn2Interval")
            val intervalInMillis = intervalDays.toLong() * SMTOptInUtility.getIntervalMultiplier()
            val lastIntervalTime = timestamp + intervalInMillis
            val currentTime = System.currentTimeMillis()
            isExpired = currentTime > lastIntervalTime
            SMTLogger.d(tag, "SmartechOptIn: is $key interval expired: $isExpired")
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            return false
        }

        return isExpired
    }

    private fun trackOptInEvent(
        id: Int,
        optInData: OptInState,
        context: Context
    ) {
        try {
            val params = HashMap<String, Any>()

            // The prompt number and URL follow isFirstOptIn as set by selectOptInUrl, or as loaded
            // if neither prompt was selected.
            if (optInData.isFirstOptIn) {
                params["prompt"] = 1
                params["promptUrl"] = optInData.firstOptInUrl
            } else {
                params["prompt"] = 2
                params["promptUrl"] = optInData.secondOptInUrl
            }
            // Force takes precedence over instant, and cyclic applies only when neither flag is
            // set.
            params["requestType"] = when {
                optInData.isForceOptIn -> SMTOptInUtility.getOptInForced()
                optInData.isInstantOptIn -> SMTOptInUtility.getOptInManual()
                else -> SMTOptInUtility.getOptInCyclic()
            }
            // The event is saved through SMTOptInUtility and also recorded under the system_opt_in
            // source, both with the application context.
            SMTOptInUtility.saveOptInEvent(context.applicationContext, id, optInData)
            EventRecorder.getInstance(context.applicationContext).recordEvent(
                id,
                SMTEventId.getEventName(id),
                params,
                "system_opt_in"
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }


    private fun triggerOptIn(optInData: OptInState, context: Context) {
        try {
            // The fallback acts only for the first prompt; when the second prompt was selected,
            // nothing is requested.
            if (optInData.isFirstOptIn) SMTOptInUtility.requestPermission(optInData, context)
        } catch (exception: Throwable) {
            SMTLogger.printStackTrace(exception)
        }
    }

}
