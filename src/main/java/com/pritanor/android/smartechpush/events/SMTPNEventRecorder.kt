/*
 * Builds push click and rating event payloads and passes them to the shared EventRecorder with
 * fixed event ids and the system event type. getInstance makes a new recorder on the application
 * context on each call; it holds no other state.
 */
package com.pritanor.android.smartechpush.events

import android.content.Context
import com.pritanor.android.eventrecorder.EventRecorder

/** Push events (click, rating), stored through the SDK's event recorder. */
class SMTPNEventRecorder private constructor(private val context: Context) {

    companion object {
        const val EVENT_NOTIFICATION_CLICKED = 2
        const val EVENT_NOTIFICATION_RATED = 3
        private const val EVENT_TYPE = "system"

        @JvmStatic
        fun getInstance(context: Context): SMTPNEventRecorder = SMTPNEventRecorder(context.applicationContext)
    }

    fun recordNotificationClick(
        trid: String, pnMeta: String, deeplink: String, source: Int, attributes: HashMap<String, String>, isScheduledPN: Int
    ) {
        // Attributes are copied first, so an attribute named trid, pnMeta, deeplink, sourceType or
        // is_schedule_pn is overwritten by the fixed fields below.
        val payload = HashMap<String, Any?>(attributes)
        payload["trid"] = trid
        payload["pnMeta"] = pnMeta
        payload["deeplink"] = deeplink
        payload["sourceType"] = source
        payload["is_schedule_pn"] = isScheduledPN
        EventRecorder.getInstance(context).recordEvent(EVENT_NOTIFICATION_CLICKED, "notification_clicked", payload, EVENT_TYPE)
    }

    fun recordNotificationRating(trid: String, pnMeta: String, selectedScale: Int, scale: Int) {
        val payload = hashMapOf<String, Any?>("trid" to trid, "pnMeta" to pnMeta, "rating" to selectedScale, "scale" to scale)
        EventRecorder.getInstance(context).recordEvent(EVENT_NOTIFICATION_RATED, "notification_rated", payload, EVENT_TYPE)
    }
}
