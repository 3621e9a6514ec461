/*
 * Four string fields, each empty by default, compared by value.
 */
package com.pritanor.android.model

internal data class EventFilter(
    val key: String = "",
    val operator: String = "",
    val type: String = "",
    val value: String = ""
)
