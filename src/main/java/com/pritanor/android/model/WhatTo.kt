package com.pritanor.android.model

internal data class WhatTo(
    val winner: String = "",
    val content: List<Any>? = ArrayList(),
    val customKeyValue: HashMap<Any?, Any?>? = HashMap(),
    val gaParams: HashMap<Any?, Any?>? = HashMap()
)
