/*
 * A target rule string plus a nullable rule list that defaults to empty.
 */
package com.pritanor.android.model

import androidx.annotation.Keep

@Keep
internal data class Events(
    val targetRule: String = "",
    val rules: List<Rule>? = arrayListOf()
)
