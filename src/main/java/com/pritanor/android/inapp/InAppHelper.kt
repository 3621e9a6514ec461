package com.pritanor.android.inapp

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.pritanor.android.SMTActivityLifecycleCallback
import com.pritanor.android.inapp.InAppCustomHTMLListener
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.preference.SMTPreferenceHelper
import com.pritanor.android.utility.SMTCommonUtility
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

internal class InAppHelper {
    companion object {

        /**
         * Converts a server date ("yyyy-MM-dd HH:mm:ss", UTC) to epoch milliseconds, as a string; "" when empty or invalid.
         */
        fun formatDate(date: String): String {
            if (date.isEmpty()) return ""
            return try {
                // A new formatter is made per call because SimpleDateFormat isn't safe to share
                // between threads. Locale.US keeps digit parsing the same in every locale.
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                format.timeZone = TimeZone.getTimeZone("UTC")
                // The parse is lenient and stops after the pattern, so out-of-range fields roll
                // over and trailing text is ignored. One second past the epoch gives "1000".
                format.parse(date)?.time?.toString() ?: ""
            } catch (e: Throwable) {
                SMTLogger.printStackTrace(e)
                ""
            }
        }

        /**
         * Handles custom HTML CTA callback by creating tasks and executing them.
         *
         * @param customHTMLListener The listener that will receive the callback
         * @param customPayload The custom payload string from in-app configuration
         */
        fun handleCustomHtmlCallback(customHTMLListener: InAppCustomHTMLListener?, customPayload: String?) {
            try {
                // Nothing to do without a listener or a payload
                if (customHTMLListener == null || customPayload == null) return

                // Step 1: Create tasks with their dependencies
                val tasks = createCustomHtmlTasks(customHTMLListener, customPayload)

                // Step 2: Execute all created tasks independently
                executeCustomHtmlTasks(tasks)
            } catch (t: Throwable) {
                SMTLogger.e("DateFormatter", "Error in handleCustomHtmlCallback: ${t.message}")
                t.printStackTrace()
            }
        }

        /**
         * Creates the tasks for the given payload.
         *
         * @param customHTMLListener The listener for the callback
         * @param customPayload The payload as a JSON string
         * @return List of tasks to execute
         */
        private fun createCustomHtmlTasks(
            customHTMLListener: InAppCustomHTMLListener,
            customPayload: String
        ): List<() -> Unit> {
                // Task only for a valid, non-empty JSON payload
                return listOfNotNull(createJsonPayloadTask(customHTMLListener, customPayload))
        }

        /**
         * Creates a task for handling JSON format payload.
         *
         * @param customHTMLListener The listener for the callback
         * @param customPayload The payload string to parse as JSON
         * @return A task to execute or null if payload is not valid JSON
         */
        private fun createJsonPayloadTask(
            customHTMLListener: InAppCustomHTMLListener,
            customPayload: String
        ): (() -> Unit)? {
            return try {
               // An empty object such as "{}" yields no task, so the listener isn't called. Text
               // that isn't a JSON object is caught here and yields no task either.
               return  JSONObject(customPayload)
                    .takeIf { it.length() > 0 }
                    ?.let { json -> { customHTMLListener.customHTMLCallback(SMTCommonUtility.jsonToHashMap(json)) } }
            } catch (e: Exception) {
                SMTLogger.e("DateFormatter", "Invalid JSON format for customPayload: ${e.message}")
                null
            }
        }

        /**
         * Executes all created tasks independently.
         *
         * @param tasks List of tasks to execute
         */
        private fun executeCustomHtmlTasks(tasks: List<() -> Unit>) {
            // Each task has its own try, so an exception thrown by the listener is logged and
            // doesn't stop the other tasks.
            tasks.forEach { task ->
                try {
                    task.invoke()
                } catch (t: Throwable) {
                    SMTLogger.e("InAppHelper", "Error executing custom HTML callback task: ${t.message}")
                    t.printStackTrace()
                }
            }
        }

        /** Whether the SDK itself opens an in-app message's deeplink (setting `smt_inapp_deeplink_handled_by_sdk`). */
        fun isHandledInApp(context: Context): Boolean =
            SMTPreferenceHelper.getAppPreferenceInstance(context, null).getBoolean("smt_inapp_deeplink_handled_by_sdk", false)

        fun isWebUrl(url: String): Boolean = url.startsWith("http://", true) || url.startsWith("https://", true)

        /** The click's custom payload: the rule's custom payload with the page's payload keys over it, as JSON. */
        fun buildDeeplinkParams(htmlPayload: String?, rulePayload: String?): String {
            val merged = JSONObject()
            // The rule payload is read first and the page payload second, so the page wins on
            // shared keys. For example, rule {"a":1,"b":2} and page {"b":3} give {"a":1,"b":3}.
            for (payload in listOf(rulePayload, htmlPayload)) {
                try {
                    // A payload that is empty or not JSON is skipped, and the other one is still
                    // used.
                    if (payload.isNullOrEmpty()) continue
                    val json = JSONObject(payload)
                    json.keys().forEach { merged.put(it, json.get(it)) }
                } catch (t: Throwable) {
                    SMTLogger.e("InAppHelper", "Custom payload is not JSON: ${t.message}")
                }
            }
            // When neither payload gave a key, the result is "" rather than "{}".
            return if (merged.length() > 0) merged.toString() else ""
        }

        /**
         * This flags non-ASCII characters, DEL, whitespace and the characters a URI can't hold
         * unescaped.
         */
        fun needsEncoding(url: String): Boolean = url.any { it.code > 126 || it.isWhitespace() || it in "\"<>{}|\\^`" }

        /** Encodes what a URI can't hold, leaving its delimiters and escapes as they are. */
        fun encodeUrl(url: String): String = Uri.encode(url, ":/?#[]@!$&'()*+,;=%-._~")

        /**
         * This is null when no activity is kept or the kept one has been collected.
         */
        fun currentActivity(): Activity? = SMTActivityLifecycleCallback.getInstance().activity?.get()

        /** The ids of the test in-app rules stored for this device, as `('id1','id2')`. */
        fun getGuids(context: Context): String? =
            SMTPreferenceHelper.getAppPreferenceInstance(context, null).getString("smtTestIamIds")
    }
}
