/*
 * Wraps a nullable list of ScheduleDay entries, empty by default.
 */
package com.pritanor.android.model

internal data class WhenTo(
    val schedule: List<ScheduleDay>? = ArrayList()
)
