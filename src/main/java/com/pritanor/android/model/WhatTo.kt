/*
 * Groups a winner string, content items and two maps; each collection may be null but defaults to
 * empty.
 */
package com.pritanor.android.model

internal data class WhatTo(
    val winner: String = "",
    val content: List<ContentItem>? = ArrayList(),
    val customKeyValue: HashMap<String, Any>? = HashMap(),
    val gaParams: HashMap<String, String>? = HashMap()
)
