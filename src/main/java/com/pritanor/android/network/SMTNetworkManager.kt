/*
 * Runs each request as a task on the shared request queue. The task executes the HTTP call and
 * builds an SMTResponse with the parser chosen by API id. It then copies in the raw body, status
 * and message and posts to the main thread to call the request's listener. One instance serves the
 * process, bound to the queue passed first.
 */
package com.pritanor.android.network

import android.os.Handler
import android.os.Looper
import com.pritanor.android.contentpz.CampaignRulesParser
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.network.models.SMTRequest
import com.pritanor.android.network.models.SMTResponse
import com.pritanor.android.network.parser.SMTUserAttributeParser
import org.json.JSONObject

/** Hands requests to the queue, parses each answer by its API id and gives it to the listener on the main thread. */
class SMTNetworkManager private constructor(private val requestQueue: SMTRequestQueue) {
    private val tag = SMTNetworkManager::class.java.simpleName
    /**
     * Bound to the main looper, so listeners run on the main thread whatever thread the queue task
     * used.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun processRequest(request: SMTRequest) {
        requestQueue.add {
            val networkResponse = SMTHttpRequestClient().execute(request)
            val response = parse(networkResponse)
            mainHandler.post {
                // Without a listener, the request still runs and its result is dropped.
                val listener = request.responseListener ?: return@post
                try {
                    // Success comes from the network answer, not from the parser. An exception in
                    // a listener is logged instead of reaching the main looper.
                    if (response.isSuccess) listener.onResponseSuccess(response) else listener.onResponseFailure(response)
                } catch (t: Throwable) {
                    SMTLogger.printStackTrace(t)
                }
            }
        }
    }

    private fun parse(networkResponse: SMTHttpRequestClient.NetworkResponse): SMTResponse {
        val response = try {
            when (networkResponse.apiID) {
                SMTRequest.SMTApiTypeID.USER_ATTRIBUTE -> SMTUserAttributeParser().parse(networkResponse)
                SMTRequest.SMTApiTypeID.CONTENT_PZ -> CampaignRulesParser().parseResponse(networkResponse)
                else -> SMTResponse()
            }
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
            SMTResponse()
        }
        // These overwrite whatever the parser set for the same fields.
        response.response = networkResponse.response
        response.smtApiTypeID = networkResponse.apiID
        response.httpCode = networkResponse.httpCode
        response.isSuccess = networkResponse.isSuccess
        response.message = try {
            // A null body parses "" and throws, which gives null. A JSON object without "message"
            // gives "", optString's default.
            JSONObject(networkResponse.response ?: "").optString("message")
        } catch (t: Throwable) {
            SMTLogger.internal(tag, "No message in the response of ${networkResponse.apiID}")
            null
        }
        return response
    }

    companion object {
        @Volatile
        private var instance: SMTNetworkManager? = null

        /**
         * The queue argument counts only on the first call; later calls get the same instance
         * whatever queue they pass.
         */
        fun getInstance(requestQueue: SMTRequestQueue): SMTNetworkManager =
            instance ?: synchronized(this) { instance ?: SMTNetworkManager(requestQueue).also { instance = it } }
    }
}
