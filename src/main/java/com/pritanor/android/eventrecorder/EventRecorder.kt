/*
 * Wraps an event's id, name and payload map in one JSON object. It stores that object through the
 * process-wide ContentPzStore, stamped with the current epoch milliseconds that getEventRecords
 * later compares with a rule's eventTime.
 */
package com.pritanor.android.eventrecorder

import android.content.Context
import com.pritanor.android.contentpz2.ContentPzStore
import com.pritanor.android.logger.SMTLogger
import org.json.JSONObject
import java.lang.ref.WeakReference

/** Records the SDK's events in its store. */
class EventRecorder private constructor(private val context: Context) {
    private val tag = EventRecorder::class.java.simpleName

    /**
     * Failures are logged, not thrown, and the row id returned by insertEvent is not checked.
     */
    fun recordEvent(eventId: Int, eventName: String, payload: Map<String, Any?>, eventType: String) {
        try {
            val eventPayload = JSONObject()
                .put("eventId", eventId)
                .put("eventName", eventName)
                .put("payload", JSONObject(payload))
            ContentPzStore.getInstance(WeakReference(context))
                .insertEvent(eventId, eventName, eventPayload.toString(), eventType, System.currentTimeMillis())
            SMTLogger.internal(tag, "Recorded event $eventId $eventName")
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    companion object {
        /**
         * Each call builds a new recorder holding the application context.
         */
        fun getInstance(context: Context) = EventRecorder(context.applicationContext)
    }
}
