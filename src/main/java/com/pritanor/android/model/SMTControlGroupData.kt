/*
 * Carries six numeric fields and converts them to and from a JSONObject using matching key names,
 * so toJson output round-trips through fromJson.
 */
package com.pritanor.android.model

import org.json.JSONObject

data class SMTControlGroupData(
    val mid: Int,
    val widgetId: Int,
    val cg: Int,
    val cgMurmurHash: Long,
    var cRepeat: Int,
    val cControlGroupData: Int
) {

    /**
     * Each field goes under its own property name. cgMurmurHash is put as a Long, so its full
     * width is kept.
     */
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("mid", mid)
        jsonObject.put("widgetId", widgetId)
        jsonObject.put("cg", cg)
        jsonObject.put("cgMurmurHash", cgMurmurHash)
        jsonObject.put("cRepeat", cRepeat)
        jsonObject.put("cControlGroupData", cControlGroupData)
        return jsonObject
    }

    companion object {
        /**
         * Absent or non-numeric keys read as 0 instead of throwing.
         */
        fun fromJson(jsonObject: JSONObject): SMTControlGroupData {
            return SMTControlGroupData(
                jsonObject.optInt("mid"),
                jsonObject.optInt("widgetId"),
                jsonObject.optInt("cg"),
                jsonObject.optLong("cgMurmurHash"),
                jsonObject.optInt("cRepeat"),
                jsonObject.optInt("cControlGroupData")
            )
        }
    }
}
