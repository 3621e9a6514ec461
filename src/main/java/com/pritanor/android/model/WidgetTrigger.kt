/*
 * A widget id (default 0) and name (default empty), compared by value.
 */
package com.pritanor.android.model

internal data class WidgetTrigger(
    val widgetId: Int = 0,
    val widgetName: String = ""
)
