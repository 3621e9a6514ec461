/*
 * Holds three nullable lists of integer ids, each empty by default.
 */
package com.pritanor.android.model

internal data class InclusionExclusion(
    val segIds: List<Int>? = ArrayList(),
    val listIds: List<Int>? = ArrayList(),
    val udt: List<Int>? = ArrayList()
)
