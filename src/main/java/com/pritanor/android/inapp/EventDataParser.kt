package com.pritanor.android.inapp

import com.pritanor.android.eventdata.EventData
import org.json.JSONObject

/** An in-app rule as the settings send it, as the SDK's rule model. */
class EventDataParser {
    fun parse(rule: JSONObject): ArrayList<EventData> = arrayListOf(EventData().apply {
        appId = rule.optString("id")
        meta.customPayload = rule.optString("customPayload")
    })
}
