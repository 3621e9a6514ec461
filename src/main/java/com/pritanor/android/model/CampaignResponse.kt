package com.pritanor.android.model

import com.pritanor.android.network.models.SMTResponse

// Content personalisation answer: regular rules (cpzRules_v1) and test rules (cpzRulesTest_v1), one per widget trigger.
internal class CampaignResponse : SMTResponse() {
    var rules = ArrayList<ContentPzRule>()
    var testRules = ArrayList<ContentPzRule>()
    var listAndSegmentPresent = false

    fun isListAndSegmentPresent() = listAndSegmentPresent
}
