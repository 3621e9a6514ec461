/*
 * Holds the fields of one rule with empty defaults. Only eventTime is var, so it can be set after
 * construction.
 */
package com.pritanor.android.model

internal data class Rule(
    val eventId: Int = 0,
    val eventName: String = "",
    val performed: String = "",
    val waitUntil: Long = 0L,
    val filterType: String = "",
    var eventTime: String = "",
    val filters: List<EventFilter>? = ArrayList()
)
