/*
 * One audience: id, priority, filters, events and a mutable match flag, all with defaults.
 */
package com.pritanor.android.model

import androidx.annotation.Keep

@Keep
internal data class Audience(
    val audienceId: Int = 0,
    val priority: Int = 0,
    val filters: Filters? = Filters(),
    val events: Events? = Events(),
    var isAudienceMatched: Boolean = false
)
