package com.pritanor.android.model

internal data class InclusionExclusion(
    val segIds: List<Any>? = ArrayList(),
    val listIds: List<Any>? = ArrayList(),
    val udt: List<Any>? = ArrayList()
)
