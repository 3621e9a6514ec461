package com.pritanor.android.model

// day: Sunday = 0
internal data class ScheduleDay(
    val day: Int = 0,
    val timeRanges: List<TimeRange>? = ArrayList()
)
