package com.pritanor.android.model

// start and end as "HH:mm"
internal data class TimeRange(
    val start: String = "",
    val end: String = ""
)
