/*
 * Fetches content personalization rules with a GET request and saves them to ContentPzStore,
 * acting as the network response listener for that request. requestContent sends the request only
 * when the base URL, app id and a non-zero client id are stored, and builds the URL from those
 * same values. On success it saves a quoted id list, matching test rules on test devices, and then
 * all live rules. It then marks ContentPzManager2 ready and either starts the list and segment API
 * or retries a pending fetch. On failure it clears the store and still marks ContentPzManager2
 * ready.
 */
package com.pritanor.android.contentpz

import android.content.Context
import com.pritanor.android.Smartech
import com.pritanor.android.contentpz2.ContentPzStore
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.model.CampaignResponse
import com.pritanor.android.network.SMTEnumHttpMethodType
import com.pritanor.android.network.SMTNetworkManager
import com.pritanor.android.network.SMTRequestQueue
import com.pritanor.android.network.SMTResponseListener
import com.pritanor.android.network.models.SMTRequest
import com.pritanor.android.network.models.SMTResponse
import com.pritanor.android.preference.SMTPreferenceHelper
import com.pritanor.android.utility.SMTCommonUtility
import java.lang.ref.WeakReference

internal class ContentPzManager private constructor(
    private val contextRef: WeakReference<Context>
) : SMTResponseListener {

    companion object {
        /**
         * The first null check runs without the lock and the second runs inside it, so at most one
         * instance is created. Once the instance exists, the context passed to later calls is
         * ignored.
         */
        @Volatile
        private var INSTANCE: ContentPzManager? = null
        fun getInstance(context: WeakReference<Context>): ContentPzManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ContentPzManager(context).also { INSTANCE = it }
            }
        }
    }

    private val TAG = ContentPzManager::class.java.simpleName

    /**
     * Fetches the content personalization rules when base url, app id and client id are available.
     */
    fun requestContent() {
        // Any throwable from building or queueing the request is only logged, so callers never see
        // it.
        try {
            // Both this check and buildRequestUrl read the context again, so the URL can still be
            // empty if the context is collected between the two calls.
            if (isConfigured()) {
                val request = SMTRequest.Builder()
                    .setHttpMethod(SMTEnumHttpMethodType.GET)
                    .setBaseUrl(buildRequestUrl())
                    .setApiId(SMTRequest.SMTApiTypeID.CONTENT_PZ)
                    .setResponseListener(this)
                    .build()

                // Passing this as the listener means the result arrives in onResponseSuccess or
                // onResponseFailure.
                SMTNetworkManager.getInstance(SMTRequestQueue.getInstance()).processRequest(request)
            } else {
                SMTLogger.internal(TAG, "ContentPz - Cannot make API call due to missing appI or client ID.")
            }
        } catch (exp: Throwable) {
            SMTLogger.printStackTrace(exp)
        }

    }

    /**
     * Validate whether we have a base url, valid app id and client id before making content pz api call.
     *
     * @return true or false
     */
    private fun isConfigured(): Boolean {
        // If the context has been garbage collected, this returns false and no request is made.
        return contextRef.get()?.let { context ->
            SMTPreferenceHelper.getAppPreferenceInstance(context, null).run {
                // All three values must be present, and a client id of 0 counts as missing.
                getString("SMT_BASE_URL_APP_CONTENT_PZ_DISPLAY").isNotEmpty() &&
                        getString("app_id").isNotEmpty() &&
                        SMTCommonUtility.getClientId(context) != 0
            }
        } ?: false
    }

    /**
     * If we have all the data, prepare url.
     */
    private fun buildRequestUrl(): String {
        // No separator is added between the base URL and the client id. For example, base "b/",
        // client id 42 and app id "x" give "b/42/x_v1.json".
        return try {
            contextRef.get()?.let { context ->
                SMTPreferenceHelper.getAppPreferenceInstance(context, null).run {
                    "${
                        getString(
                            "SMT_BASE_URL_APP_CONTENT_PZ_DISPLAY"
                        )
                    }${
                        SMTCommonUtility.getClientId(
                            context
                        )
                    }/${getString("app_id")}_v1.json"
                }
            } ?: ""
        } catch (exp: Throwable) {
            // A failure here yields an empty URL rather than an exception.
            SMTLogger.printStackTrace(exp)
            ""
        }
    }

    override fun onResponseFailure(response: SMTResponse) {
        SMTLogger.internal(TAG, "ContentPz - API call failed: ${response.response}")
        // API failed, clear old stored ones and let sdk work normally.
        ContentPzStore.getInstance(contextRef).run {
            // Clearing removes rules saved by an earlier fetch, so stale rules are not used after
            // a failed call.
            clear()
        }
        // Readiness is set even on failure, so code waiting for it is not blocked.
        ContentPzManager2.getInstance(contextRef).apply { setSdkReady(true) }
    }

    override fun onResponseSuccess(response: SMTResponse) {
        try {
            SMTLogger.internal(TAG, "ContentPz - API call successful: $response")
            // If the response is not a CampaignResponse, the cast throws. The outer catch swallows
            // it, so nothing is saved and readiness is not set on that path.
            val campaignResponse = response as CampaignResponse
            // Rules with ids 3 and 7 give "('3', '7')", and an empty rule list gives "()".
            val ruleIds = campaignResponse.rules.joinToString(prefix = "(", separator = ", ", postfix = ")") { "'${it.id}'" }

            ContentPzStore.getInstance(contextRef).run {
                // Save rule ids string
                saveRuleIds(ruleIds)
                //If current device is test, filter campaigns from response for this device.
                try {
                    // This block has its own try, so a failure while handling test rules does not
                    // stop the live rules from being saved below.
                    if (SMTCommonUtility.isThisTestDevice(contextRef)) {
                        val currentDeviceId = Smartech.getInstance(contextRef).deviceUniqueId
                        for (contentPzRule in campaignResponse.testRules) {
                            val guids = contentPzRule.whomTo?.guids
                            // A null whomTo passes null guids to this check.
                            if (SMTCommonUtility.checkGuidPresentInTestList(
                                    currentDeviceId, guids
                                )
                            )
                                // Matching test rules are saved one by one, before the live rules
                                // are saved.
                                saveRule(contentPzRule)
                        }
                    }
                } catch (exp: Throwable) {
                    SMTLogger.printStackTrace(exp)
                }
                saveRules(campaignResponse.rules)
                // Readiness is set only after the rules are stored.
                ContentPzManager2.getInstance(contextRef).apply { setSdkReady(true) }

                // The list and segment API is started only when the response asks for it, no call
                // is already running and none has succeeded yet.
                if (campaignResponse.isListAndSegmentPresent() &&
                    !Smartech.isListAndSegmentApiInProgress() && !Smartech.isListAndSegmentAPISuccess()) {
                        // The finished flag is reset to false before the new call starts.
                        Smartech.setListAndSegmentApiFinished(false)
                        SMTLogger.internal(
                            TAG,
                            "ContentPz - Calling List and Segment API after ContentPz API success"
                        )
                        Smartech.getInstance(contextRef).callListAndSegmentAPI()
                } else {
                    // In every other case, any fetch left pending is retried now that rules are
                    // stored.
                    ContentPzManager2.getInstance(contextRef).retryPendingFetch()
                }
            }
        } catch (exp: Throwable) {
            SMTLogger.printStackTrace(exp)
        }
    }
}
