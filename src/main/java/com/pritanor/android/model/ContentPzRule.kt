/*
 * One personalization rule with identity, status, date strings, where/when/whom/what targeting,
 * payload and widget fields. Every property is mutable and has a default, so a rule can be built
 * empty. whomTo holds the guids checked for test devices.
 */
package com.pritanor.android.model

import androidx.annotation.Keep

@Keep
internal data class ContentPzRule(
    var v: Int? = 1,
    var campaignName: String = "",
    var campaignType: String = "",
    var status: String = "",
    var os: String = "",
    var id: Int = 0,
    var priority: Int = 1,

    //DateTime
    var toDate: String = "",
    var fromDate: String = "",
    var modifiedDate: String? = "",

    //Params
    var whereTo: WhereTo? = WhereTo(),
    var whenTo: WhenTo? = WhenTo(),
    var whomTo: WhomTo? = WhomTo(),
    var whatTo: WhatTo? = WhatTo(),
    var payload: String = "",
    var widgetId: Int = 0,
    var widgetName: String = "",

    var isTest: Boolean = false
)
