/*
 * Turns a campaign-rules JSON response into CampaignResponse and ContentPzRule model objects.
 * parseResponse is the entry point: it reads two top-level rule arrays, builds each rule through
 * parseCampaignRule, and that call fans out to the whereTo, whenTo, whomTo and whatTo parsers and
 * their nested helpers. Nearly every helper catches Throwable, logs it and returns null or an
 * empty result, so a bad section leaves a null or empty field instead of failing the whole rule.
 * listAndSegmentPresent is shared state that parseSegmentIds sets while parsing and parseResponse
 * copies into the response at the end. populateRule re-reads a stored rule payload into an
 * existing rule.
 */
package com.pritanor.android.contentpz

import com.pritanor.android.contentpz.model.SMTWidgetActionButton
import com.pritanor.android.contentpz.model.SMTWidgetContent
import com.pritanor.android.inapp.InAppHelper
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.model.Audience
import com.pritanor.android.model.CampaignResponse
import com.pritanor.android.model.ContentItem
import com.pritanor.android.model.ContentPzRule
import com.pritanor.android.model.EventFilter
import com.pritanor.android.model.Events
import com.pritanor.android.model.Filters
import com.pritanor.android.model.InclusionExclusion
import com.pritanor.android.model.Rule
import com.pritanor.android.model.ScheduleDay
import com.pritanor.android.model.TimeRange
import com.pritanor.android.model.WhatTo
import com.pritanor.android.model.WhenTo
import com.pritanor.android.model.WhereTo
import com.pritanor.android.model.WhomTo
import com.pritanor.android.model.WidgetTrigger
import com.pritanor.android.network.SMTHttpRequestClient
import org.json.JSONObject

internal class CampaignRulesParser {
    /**
     * Log tag taken from the class name, used only for the null-response message in parseResponse.
     */
    private val tag = CampaignRulesParser::class.java.simpleName
    /**
     * Set by parseSegmentIds and only ever moved from false to true, so once any include or
     * exclude block on this instance has an id it stays true for later parses too.
     */
    private var listAndSegmentPresent: Boolean = false

    /**
     * Builds one action button from the short keys aTyp, ctxt, bgc and tc, with missing keys
     * defaulting to empty strings or 0.
     */
    private fun parseActionButton(json: JSONObject?): SMTWidgetActionButton? {
        // Accepts null because parseContentPayload passes optJSONObject(i) straight in; a
        // non-object array element arrives as null, returns null here and is dropped by
        // mapNotNull.
        if (json == null) return null
        return try {
            SMTWidgetActionButton(
                actionName = json.optString("actionName", ""),
                actionDeeplink = json.optString("actionDeeplink", ""),
                actionType = json.optInt("aTyp", 0),
                cpText = json.optString("ctxt", ""),
                backgroundColor = json.optString("bgc", ""),
                textColor = json.optString("tc", "")
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    /**
     * A missing audienceId becomes 0 through optInt. A missing filters object still yields a
     * Filters with empty include and exclude lists, because parseSegmentFilter and parseSegmentIds
     * both accept null.
     */
    private fun parseAudience(json: JSONObject): Audience? {
        return try {
            Audience(
                audienceId = json.optInt("audienceId"),
                priority = json.optInt("priority", 0),
                filters = parseSegmentFilter(json.optJSONObject("filters")),
                events = parseEventRules(json.optJSONObject("events"))
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    /**
     * Parses a single campaign rule from the provided [json].
     * The trigger id and name are not set here; they are filled in per
     * whereTo.trigger item when the response is parsed.
     */
    private fun parseCampaignRule(json: JSONObject): ContentPzRule? {
        // widgetId, widgetName and isTest are not set here; parseResponse adds them afterwards.
        return try {
            // payload keeps the whole rule as raw JSON text, which is the input populateRule
            // expects when a rule is re-filled later.
            ContentPzRule(
                v = json.optInt("v", 0),
                campaignName = json.optString("campaignName", ""),
                campaignType = json.optString("campaignType", ""),
                status = json.optString("status", ""),
                os = json.optString("os", ""),
                id = json.optInt("id"),
                priority = json.optInt("priority", 0),
                toDate = InAppHelper.formatDate(json.optString("toDate", "")),
                fromDate = InAppHelper.formatDate(json.optString("fromDate", "")),
                modifiedDate = InAppHelper.formatDate(json.optString("modifiedDate", "")),
                whereTo = parseWhereTo(json.optJSONObject("whereTo")),
                whenTo = parseWhenTo(json.optJSONObject("whenTo")),
                whomTo = parseWhomTo(json.optJSONObject("whomTo")),
                whatTo = parseWhatTo(json.optJSONObject("whatTo")),
                payload = json.toString()
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    /**
     * Content is stored in one of two forms chosen by pzEnabled. For example, pzEnabled true with
     * payload {"a":1} gives content null and payload "{\"a\":1}", while pzEnabled false gives a
     * parsed SMTWidgetContent and payload "". Non-integer attrIds entries become 0.
     */
    private fun parseContentRule(json: JSONObject): ContentItem? {
        return try {
            val pzEnabled = json.optBoolean("pzEnabled", false)

            ContentItem(
                audienceId = json.optInt("audienceId"),
                contentId = json.optString("contentId"),
                priority = json.optInt("priority", 0),
                layoutType = json.optString("layoutType", ""),
                variant = json.optString("variant", ""),
                attributeIds = json.optJSONArray("attrIds")?.let { arr ->
                    (0 until arr.length()).map { index ->
                        arr.optInt(index, 0)
                    }
                } ?: emptyList(),
                isPersonalised = pzEnabled,
                content = if (!pzEnabled) {
                    // Only non-personalised content is parsed into widget fields now; personalised
                    // content stays as raw text.
                    parseContentPayload(json.optJSONObject("payload"))
                } else {
                    null
                },
                payload = if (pzEnabled) json.optJSONObject("payload")?.toString() ?: "" else ""
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    /**
     * A null json still produces Events with an empty targetRule and no rules. null comes back
     * only if building Events throws, and rules that fail parsing are dropped by mapNotNull.
     */
    private fun parseEventRules(json: JSONObject?): Events? {
        return try {
            Events(
                targetRule = json?.optString("targetRule", "") ?: "",
                rules = json?.optJSONArray("rules")?.let { array ->
                    (0 until array.length()).mapNotNull { i ->
                        array.optJSONObject(i)?.let { parseEventTrigger(it) }
                    }
                } ?: emptyList()
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    /**
     * dataType is stored as type. value is always read as a string, so a JSON number 5 becomes
     * "5".
     */
    private fun parseFilterCondition(json: JSONObject): EventFilter? {
        return try {
            EventFilter(
                key = json.optString("key", ""),
                operator = json.optString("operator", ""),
                type = json.optString("dataType", ""),
                value = json.optString("value", "")
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    /**
     * Both sides are always parsed, even when json is null, and both feed the
     * listAndSegmentPresent flag.
     */
    private fun parseSegmentFilter(json: JSONObject?): Filters? {
        return try {
            Filters(
                include = parseSegmentIds(json?.optJSONObject("include")),
                exclude = parseSegmentIds(json?.optJSONObject("exclude"))
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    /**
     * Reads three id arrays. Any element that is not an integer is stored as 0 rather than
     * skipped.
     */
    private fun parseSegmentIds(json: JSONObject?): InclusionExclusion? {
        return try {
            val segmentIds = json?.optJSONArray("segIds")?.let { array ->
                (0 until array.length()).map { i -> array.optInt(i, 0) }
            } ?: emptyList()

            val listIds = json?.optJSONArray("listIds")?.let { array ->
                (0 until array.length()).map { i -> array.optInt(i, 0) }
            } ?: emptyList()

            val userDataIds = json?.optJSONArray("udt")?.let { array ->
                (0 until array.length()).map { i -> array.optInt(i, 0) }
            } ?: emptyList()

            // The check keeps an earlier true from being overwritten by a later block whose three
            // lists are all empty.
            if (!listAndSegmentPresent) {
                listAndSegmentPresent = segmentIds.isNotEmpty() || listIds.isNotEmpty() || userDataIds.isNotEmpty()
            }

            InclusionExclusion(
                segIds = segmentIds,
                listIds = listIds,
                udt = userDataIds
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    /**
     * waitUntil is read as a long defaulting to 0. Filter conditions that are not JSON objects are
     * skipped.
     */
    private fun parseEventTrigger(json: JSONObject): Rule? {
        return try {
            Rule(
                eventId = json.optInt("eventId", 0),
                eventName = json.optString("eventName", ""),
                performed = json.optString("performed", ""),
                waitUntil = json.optLong("waitUntil", 0),
                filterType = json.optString("filterType", ""),
                filters = json.optJSONArray("filters")?.let { array ->
                    (0 until array.length()).mapNotNull { i ->
                        array.optJSONObject(i)?.let { parseFilterCondition(it) }
                    }
                } ?: emptyList()
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    /**
     * A missing day becomes 0, and a missing time array gives an empty list of ranges.
     */
    private fun parseDaySchedule(json: JSONObject): ScheduleDay? {
        return try {
            ScheduleDay(
                day = json.optInt("day", 0),
                timeRanges = json.optJSONArray("time")?.let { array ->
                    (0 until array.length()).mapNotNull { i ->
                        array.optJSONObject(i)?.let { parseTimeRange(it) }
                    }
                } ?: emptyList()
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    /**
     * optString turns every value into its string form, so a nested object or number is stored as
     * text. If iteration throws, whatever was collected up to that point is still returned.
     */
    private fun parseStringMap(json: JSONObject?): HashMap<String, String> {
        val map = HashMap<String, String>()
        if (json != null) {
            try {
                json.keys()?.let { keys ->
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = json.optString(key)
                        map[key] = value
                    }
                }
            } catch (e: Throwable) {
                SMTLogger.printStackTrace(e)
            }
        }
        return map
    }

    /**
     * The from and to values are kept as raw strings. No time parsing or range check happens here.
     */
    private fun parseTimeRange(json: JSONObject): TimeRange? {
        return try {
            TimeRange(
                start = json.optString("from", ""),
                end = json.optString("to", "")
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    private fun parseWidgetTrigger(json: JSONObject): WidgetTrigger? {
        return try {
            WidgetTrigger(
                widgetId = json.optInt("widgetId", 0),
                widgetName = json.optString("widgetName", "")
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    /**
     * Content items that fail to parse are dropped from the list. A null json gives winner "", no
     * content and two empty maps.
     */
    private fun parseWhatTo(json: JSONObject?): WhatTo? {
        return try {
            WhatTo(
                winner = json?.optString("winner", "") ?: "",
                content = json?.optJSONArray("content")?.let { array ->
                    (0 until array.length()).mapNotNull { i ->
                        array.optJSONObject(i)?.let { parseContentRule(it) }
                    }
                } ?: emptyList(),
                customKeyValue = parseCustomKeyValues(json?.optJSONObject("customKeyValue")),
                gaParams = parseStringMap(json?.optJSONObject("gaParams"))
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    private fun parseWhenTo(json: JSONObject?): WhenTo? {
        return try {
            WhenTo(
                schedule = json?.optJSONArray("schedule")?.let { array ->
                    (0 until array.length()).mapNotNull { i ->
                        array.optJSONObject(i)?.let { parseDaySchedule(it) }
                    }
                } ?: emptyList()
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    private fun parseWhereTo(json: JSONObject?): WhereTo? {
        return try {
            WhereTo(
                trigger = json?.optJSONArray("trigger")?.let { array ->
                    (0 until array.length()).mapNotNull { i ->
                        array.optJSONObject(i)?.let { parseWidgetTrigger(it) }
                    }
                } ?: emptyList()
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    /**
     * guid is kept as the raw JSONArray, or null when it is absent. A missing controlGroup
     * defaults to 0.
     */
    private fun parseWhomTo(json: JSONObject?): WhomTo? {
        return try {
            WhomTo(
                guids = json?.optJSONArray("guid"),
                controlGroup = json?.optInt("controlGroup", 0) ?: 0,
                audience = json?.optJSONArray("audience")?.let { array ->
                    (0 until array.length()).mapNotNull { i ->
                        array.optJSONObject(i)?.let { parseAudience(it) }
                    }
                } ?: emptyList()
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    /**
     * Unlike parseStringMap, values keep their JSON types, such as nested JSONObject, JSONArray or
     * numbers. A key whose JSON value is null is still kept, because org.json stores it as
     * JSONObject.NULL and opt returns that non-null object.
     */
    private fun parseCustomKeyValues(json: JSONObject?): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        if (json != null) {
            try {
                json.keys()?.let { keys ->
                    while (keys.hasNext()) {
                        val key = keys.next()
                        json.opt(key)?.let { value ->
                            map[key] = value
                        }
                    }
                }
            } catch (e: Throwable) {
                SMTLogger.printStackTrace(e)
            }
        }
        return map
    }

    /**
     * Only v, status, os and the four sections are overwritten; id, dates, priority, widget fields
     * and isTest keep their current values. If jsonPayload is not valid JSON, the constructor
     * throws before any assignment and the rule is left as it was. Segment ids found here also
     * feed listAndSegmentPresent.
     */
    fun populateRule(jsonPayload: String, rule: ContentPzRule) {
        try {
            val json = JSONObject(jsonPayload)
            rule.v = json.optInt("v", 0)
            rule.status = json.optString("status", "")
            rule.os = json.optString("os", "")
            rule.whereTo = parseWhereTo(json.optJSONObject("whereTo"))
            rule.whenTo = parseWhenTo(json.optJSONObject("whenTo"))
            rule.whomTo = parseWhomTo(json.optJSONObject("whomTo"))
            rule.whatTo = parseWhatTo(json.optJSONObject("whatTo"))
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Public counterpart of the content branch in parseContentRule. It maps the short key bgc to
     * backgroundColor and bggc to the gradient list.
     */
    fun parseContentPayload(json: JSONObject?): SMTWidgetContent? {
        return try {
            // A return inside try exits the function directly with null, without building
            // anything.
            if (json == null) return null
            SMTWidgetContent(
                title = json.optString("title", ""),
                message = json.optString("message", ""),
                mediaUrl = json.optString("mediaUrl", ""),
                deeplinkUrl = json.optString("deeplinkUrl", ""),
                backgroundColor = json.optString("bgc", ""),
                backgroundGradient = json.optJSONArray("bggc")?.let { array ->
                    (0 until array.length()).mapNotNull { i -> array.optString(i, "") }
                } ?: emptyList(),
                actionButtons = json.optJSONArray("actionButton")?.let { array ->
                    (0 until array.length()).mapNotNull { i ->
                        parseActionButton(array.optJSONObject(i))
                    }
                } ?: emptyList(),
                json = json.optJSONObject("json"),
                customKeyValueParams = parseCustomKeyValues(json.optJSONObject("customKeyValue"))
            )
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            null
        }
    }

    /**
     * Parses the network [networkResponse] body into a [CampaignResponse].
     * Reads from the top-level "cpzRules_v1" and "cpzRulesTest_v1" arrays.
     * For each rule item in the array, iterates whereTo.trigger entries and
     * creates one copy of the ContentPzRule per trigger, injecting
     * widgetId and widgetName from the trigger item.
     */
    fun parseResponse(networkResponse: SMTHttpRequestClient.NetworkResponse): CampaignResponse {
        // A response is returned on every path, even when nothing parses, and always carries the
        // request's apiID.
        val response = CampaignResponse()
        response.smtApiTypeID = networkResponse.apiID

        // When the body is null, the response keeps its default rules, testRules and
        // listAndSegmentPresent values.
        if (networkResponse.response == null) {
            SMTLogger.v(tag, "ContentPz - Response is null")
            return response
        }

        try {
            val rootJson = if (networkResponse.response != null) {
                // A body that is not valid JSON throws here and is caught below, so both rule
                // lists stay empty.
                JSONObject(networkResponse.response ?: "")
            } else {
                JSONObject()
            }

            /**
             * Parses all campaign rules from "cpzRules_v1" (isTest = false).
             * For each rule, iterates the trigger array and creates one entry
             * per trigger, applying widgetId/widgetName from that trigger item.
             */
            val allNodeArray = rootJson.optJSONArray("cpzRules_v1")
            // Each trigger produces its own entry. For example, a rule with triggers for widgets 5
            // and 7 adds two entries that differ only in widgetId and widgetName. A rule with no
            // whereTo or an empty trigger array adds nothing. copy on a data class is shallow, so
            // the two entries share their whereTo, whenTo, whomTo and whatTo objects.
            allNodeArray?.takeIf { it.length() > 0 }?.let { array ->
                for (i in 0 until array.length()) {
                    // An element that is not a JSONObject throws ClassCastException. The outer
                    // catch then stops the loop, leaving earlier rules added and skipping the test
                    // array.
                    val rule = parseCampaignRule(array[i] as JSONObject)
                    if (rule != null) {
                        // isTest is set on the parsed rule before the per-trigger copies are made.
                        rule.isTest = false
                        rule.whereTo?.trigger?.forEach { trigger ->
                            val ruleCopy = rule.copy(
                                widgetId = trigger?.widgetId ?: 0,
                                widgetName = trigger?.widgetName ?: ""
                            )
                            // A null trigger element still adds a copy, with widgetId 0 and
                            // widgetName "".
                            response.rules.add(ruleCopy)
                        }
                    }
                }
            }

            /**
             * Parses all test campaign rules from "cpzRulesTest_v1" (isTest = true).
             * Same trigger-per-widget expansion logic as above.
             */
            val testNodeArray = rootJson.optJSONArray("cpzRulesTest_v1")
            testNodeArray?.takeIf { it.length() > 0 }?.let { array ->
                for (i in 0 until array.length()) {
                    // Same cast behaviour as the live array: a non-object element ends parsing,
                    // keeping any live and test rules already added.
                    val rule = parseCampaignRule(array[i] as JSONObject)
                    if (rule != null) {
                        rule.isTest = true
                        rule.whereTo?.trigger?.forEach { trigger ->
                            val ruleCopy = rule.copy(
                                widgetId = trigger?.widgetId ?: 0,
                                widgetName = trigger?.widgetName ?: ""
                            )
                            // Test-rule copies go to testRules, kept apart from the live rules
                            // list.
                            response.testRules.add(ruleCopy)
                        }
                    }
                }
            }

            // Copied only after both arrays are processed. If anything above throws, the response
            // keeps its default value for this field even when the instance flag has become true.
            response.listAndSegmentPresent = listAndSegmentPresent

        } catch (e: Throwable) {
            // Failures are logged and swallowed, so the caller gets whatever rules were collected
            // before the error.
            SMTLogger.printStackTrace(e)
        }

        return response
    }

}
