/*
 * Wraps a nullable list of WidgetTrigger entries, empty by default.
 */
package com.pritanor.android.model

internal data class WhereTo(
    val trigger: List<WidgetTrigger>? = ArrayList()
)
