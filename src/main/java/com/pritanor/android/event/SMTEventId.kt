/*
 * Turns an event id into a name. The listed ids get fixed names, and any other id, including
 * EVENT_CUSTOM's 0, becomes "event" plus the number; for example, 5 gives "event 5".
 */
package com.pritanor.android.event

/** The SDK's event ids and their names. */
object SMTEventId {
    const val EVENT_FIRST_APP_LAUNCH = 20
    const val EVENT_APP_UPDATE = 22
    const val EVENT_CUSTOM = 0

    fun getEventName(eventId: Int): String = when (eventId) {
        EVENT_FIRST_APP_LAUNCH -> "first app launch"
        EVENT_APP_UPDATE -> "app update"
        76 -> "opt-in viewed"
        77 -> "opt-in allowed"
        78 -> "opt-in denied"
        10083 -> "content personalisation delivered"
        10084 -> "content personalisation viewed"
        10085 -> "content personalisation clicked"
        else -> "event $eventId"
    }
}
