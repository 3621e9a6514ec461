/*
 * Holds guids as a raw JSONArray, controlGroup defaulting to 0, and an audience list.
 */
package com.pritanor.android.model

import org.json.JSONArray

internal data class WhomTo(
    val guids: JSONArray? = JSONArray(),
    val controlGroup: Int = 0,
    val audience: List<Audience>? = ArrayList()
)
