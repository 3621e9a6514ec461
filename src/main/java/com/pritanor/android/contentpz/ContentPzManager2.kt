/*
 * Evaluates stored content personalisation campaigns against the current user and delivers the
 * resulting widgets to listeners. A request enters through fetchWidget, which either runs at once
 * or, while the SDK, list/segment and user-attribute flags are not all set, saves its arguments
 * for retryPendingFetch to replay. Evaluation runs processContentPzData, which loads campaigns
 * from ContentPzStore and passes them through filterCampaigns. Each campaign must pass
 * isWithinSchedule and then evaluateAudience, which combines list/segment checks, event rules and
 * a control-group hash before buildWidget assembles the widget and records a delivery event. The
 * list and segment ids held in fields are shared between audience evaluation and the metadata
 * attached to that event.
 */
package com.pritanor.android.contentpz

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pritanor.android.SMTActivityLifecycleCallback
import com.pritanor.android.Smartech
import com.pritanor.android.contentpz.model.SMTWidget
import com.pritanor.android.contentpz.model.SMTWidgetContent
import com.pritanor.android.contentpz2.ContentPzStore
import com.pritanor.android.eventdata.EventRecord
import com.pritanor.android.event.SMTEventId
import com.pritanor.android.eventrecorder.EventRecorder
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.model.ContentPzRule
import com.pritanor.android.model.Events
import com.pritanor.android.model.Filters
import com.pritanor.android.model.ScheduleDay
import com.pritanor.android.model.SMTControlGroupData
import com.pritanor.android.murmur.MurmurHashManager
import com.pritanor.android.preference.SMTPreferenceHelper
import com.pritanor.android.utility.SMTCommonUtility
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Holds its context only through a weak reference, so context-dependent steps here are guarded by
 * null checks or by the surrounding try block.
 */
class ContentPzManager2 private constructor(private val contextRef: WeakReference<Context>) {

    /**
     * The user's list ids, loaded at construction and reloaded by evaluateAudience for each
     * campaign; buildWidget copies them into the delivery event metadata.
     */
    private var listIds: MutableList<String> = mutableListOf()

    /**
     * Segment ids, refreshed and used the same way as listIds.
     */
    private var segIds: MutableList<String> = mutableListOf()

    /**
     * Set from outside through setSdkReady; both fetchWidget and retryPendingFetch require it
     * before evaluating.
     */
    private var isSdkReady: Boolean = false

    private val tag = ContentPzManager2::class.java.simpleName

    /**
     * pendingFetch is set on every enabled fetchWidget call and cleared only after a successful
     * retry.
     */
    private var pendingFetch = false
    /**
     * The saved listener map, type and names below are written only when fetchWidget defers, and
     * retryPendingFetch replays them.
     */
    private var pendingListenerMap: HashMap<String, SMTWidgetListener>? = null
    private var fetchType: String = "all"
    private var fetchWidgetName: String = ""
    private var fetchWidgetNames: Array<String> = emptyArray()
    /**
     * Records whether the most recent fetchWidget call actually evaluated and delivered results.
     */
    private var fetched = false

    /**
     * Loads the cached list and segment ids once; an exception leaves both lists empty instead of
     * failing construction.
     */
    init {
        try {
            contextRef.get()?.let {
                listIds = ContentPzEvaluator.INSTANCE.getSegmentList(it, "listIds")
                segIds = ContentPzEvaluator.INSTANCE.getSegmentList(it, "segIds")
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    companion object {
        /**
         * Volatile so an instance published inside the synchronized block is seen fully built by
         * threads taking the unlocked fast path.
         */
        @Volatile
        private var instance: ContentPzManager2? = null

        /**
         * Double-checked creation: only the first caller's context is kept, and later calls return
         * the same instance whatever context they pass.
         */
        fun getInstance(context: WeakReference<Context>): ContentPzManager2 {
            return instance
                ?: synchronized(this) {
                    instance ?: ContentPzManager2(context).also { instance = it }
                }
        }
    }

    /**
     * Reads the feature flag from app preferences, defaulting to enabled when the key is absent; a
     * cleared context or an exception reports it as disabled.
     */
    private fun isContentPzEnabled(): Boolean {
        return try {
            contextRef.get()?.let {
                SMTPreferenceHelper.getAppPreferenceInstance(it, null)
                    .getBoolean("smt_app_content_pz_enabled", true)
            } ?: false
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            false
        }
    }

    /**
     * Replays the last deferred fetchWidget call with its saved type, names and listener map. It
     * runs only when a fetch is pending, none has succeeded since, the SDK is marked ready and a
     * listener map was saved. pendingFetch is cleared only if the replay evaluated, because
     * fetchWidget may defer again while the Smartech flags are still unset.
     */
    fun retryPendingFetch() {
        // Locks on this instance so two retries cannot replay the same request at the same time;
        // fetchWidget itself takes no lock.
        synchronized(this) {
            if (pendingFetch && !fetched && isSdkReady && pendingListenerMap != null) {
                fetchWidget(fetchType, fetchWidgetName, fetchWidgetNames, pendingListenerMap!!)
                if (fetched) pendingFetch = false
            }
        }
    }

    /**
     * Returns the widget id array from the store, or an empty array when the feature is disabled
     * or the lookup throws.
     */
    fun getWidgetIds(): Array<String> {
        return try {
            if (!isContentPzEnabled()) {
                SMTLogger.internal(tag,"ContentPz - feature is disabled")
                return emptyArray()
            }
            ContentPzStore.getInstance(contextRef).getWidgetIdArray()
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            emptyArray()
        }
    }

    fun setSdkReady(ready: Boolean) {
        isSdkReady = ready
    }

    /**
     * Entry point for widget requests: type "all" loads every campaign, "single" uses widgetName,
     * "multiple" uses widgetNames, and any other value delivers an empty map.
     */
    fun fetchWidget(
        type: String,
        widgetName: String = "",
        widgetNames: Array<String> = emptyArray(),
        mapWidgetListener: HashMap<String, SMTWidgetListener>
    ) {
        try {
            // A disabled feature returns before pendingFetch is set, so nothing is queued for
            // retry.
            if (!isContentPzEnabled()) {
                SMTLogger.e(tag, "ContentPz - feature is disabled")
                return
            }

            // Marked pending before the readiness check; only retryPendingFetch clears it again.
            pendingFetch = true

            val appInit = Smartech.isAppInitialized
            val sdkReady = isSdkReady
            val listApiFinished = Smartech.isListAndSegmentApiFinished
            val userAttrFinished = Smartech.isUserAttributesApiFinished

            // All four conditions are required; if any is false the arguments are saved below and
            // results reach the listener only when retryPendingFetch replays them.
            if (appInit && sdkReady && listApiFinished && userAttrFinished) {
                val finalWidgets = when(type){
                    "all" -> processContentPzData("all")
                    "single" -> processContentPzData("single", widgetName = widgetName)
                    "multiple" -> processContentPzData("multiple", widgetNames = widgetNames)
                    else -> {
                        SMTLogger.e(tag,"ContentPz - Unknown type provided to fetchWidget: $type")
                        HashMap()
                    }
                }
                // Results are delivered even when the map is empty, so listeners still hear back
                // when no campaign qualifies.
                sendWidgetsToListener(finalWidgets,mapWidgetListener)

                fetched = true
            } else {
                // Saving overwrites any earlier deferred request, so only the latest call is ever
                // replayed.
                fetched = false
                fetchType = type
                fetchWidgetNames = widgetNames
                fetchWidgetName = widgetName
                pendingListenerMap = mapWidgetListener
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Turns a qualified campaign into an SMTWidget, attaching the content for the matched audience
     * and recording a delivery event with metadata. It returns null only for a null campaign or
     * failed personalisation; a missing audience or content still yields a widget without those
     * fields and still records the event.
     */
    private fun buildWidget(campaign: ContentPzRule?): SMTWidget? {
        if (campaign == null) return null

        val metaObject = JSONObject()
        val finalWidget = SMTWidget()
        finalWidget.widgetId = campaign.widgetId
        finalWidget.campaignId = campaign.id
        finalWidget.widgetName = campaign.widgetName
        finalWidget.gaParams = campaign.whatTo?.gaParams
        finalWidget.customKeyValueParams = (campaign.whatTo?.customKeyValue)

        // Relies on evaluateAudience having set isAudienceMatched, and searches in the campaign's
        // own audience order rather than the priority order used there.
        val matchedAudience = campaign.whomTo?.audience?.find { it?.isAudienceMatched == true }

        if (matchedAudience != null) {
            finalWidget.audienceId = matchedAudience.audienceId
            val filters = matchedAudience.filters
            // User segment metadata is attached only when the matched audience filters on any list
            // or segment, whether include or exclude.
            if (!filters?.include?.listIds.isNullOrEmpty()
                || !filters?.include?.segIds.isNullOrEmpty()
                || !filters?.exclude?.segIds.isNullOrEmpty()
                || !filters?.exclude?.listIds.isNullOrEmpty()
                ) {
                try {
                    val userSegJson = JSONObject()
                    contextRef.get()?.let {
                        // The list/segment sync timestamp is added only while the context is
                        // alive, and defaults to 0 when it was never stored.
                        userSegJson.put(
                            "lsts",
                            SMTPreferenceHelper.getAppPreferenceInstance(it, null)
                                .getLong(
                                    "smt_list_segment_api_timestamp",
                                    0
                                ))
                    }
                    userSegJson.put("listIds", if(listIds.isNotEmpty()) JSONArray(listIds) else JSONArray())
                    userSegJson.put("segIds", if(segIds.isNotEmpty())JSONArray(segIds) else JSONArray())
                    metaObject.put("userSeg", userSegJson)
                } catch (e: Throwable){
                    SMTLogger.printStackTrace(e)
                }
            }

            var contentFound = false
            // Content is paired with the audience by audienceId; the first entry carrying that id
            // is used.
            val matchedContent = campaign.whatTo?.content?.find { it.audienceId == matchedAudience.audienceId }

            if (matchedContent != null) {
                finalWidget.contentId = matchedContent.contentId
                val widgetContent: SMTWidgetContent?
                if (matchedContent.isPersonalised) {
                    SMTLogger.internal(tag,"ContentPz - content is personalised. Payload: ${matchedContent.payload}")
                    val personalisedData =
                        contextRef.get()?.let { ctx ->
                            SMTCommonUtility.getPersonalisedContent(
                                ctx,
                                matchedContent.payload
                            )
                        }
                    SMTLogger.internal(tag,"ContentPz - payload data after getting personalised data: $personalisedData.")
                    if (personalisedData != null) {
                        // Returning null here also skips the delivery event, and evaluateAudience
                        // then rejects the campaign.
                        if (personalisedData.first == "") {
                            SMTLogger.internal(tag,"ContentPz - content personalisation is failed.")
                            return null
                        }
                        try {
                            val userAttrJson = JSONObject()
                            // Unchecked cast; if the second element is not a map, the catch logs
                            // it and the content is still parsed below.
                            val userAttributesPz = personalisedData.second as Map<String, String>
                            if (userAttributesPz.isNotEmpty()) {
                                contextRef.get()?.let {
                                    userAttrJson.put(
                                        "uats",
                                        SMTPreferenceHelper.getAppPreferenceInstance(it, null)
                                            .getLong("userAttrLastSyncedTime", 0)
                                    )
                                }
                                userAttrJson.put("sdkPz", JSONObject(userAttributesPz))
                            }
                            // userAttr is put into the metadata even when the attribute map is
                            // empty, as an empty object.
                            metaObject.put("userAttr", userAttrJson)
                        } catch (e: Throwable){
                            SMTLogger.printStackTrace(e)
                        }

                        // A malformed personalised payload throws from JSONObject here, outside
                        // any local try; evaluateAudience catches it, logs it and rejects the
                        // campaign.
                        widgetContent =
                            CampaignRulesParser().parseContentPayload(JSONObject(personalisedData.first))
                    } else {
                        // A cleared context leaves personalisedData null, so the widget is
                        // returned without content.
                        widgetContent = null
                    }
                } else {
                    widgetContent = matchedContent.content
                }
                finalWidget.content = widgetContent
                finalWidget.layoutType = matchedContent.layoutType
                contentFound = true
            }

            if (!contentFound) {
                SMTLogger.internal(tag,"ContentPz - No content found for matched audienceId: ${matchedAudience.audienceId} in campaign: ${campaign.id}")
            }
        } else {
            SMTLogger.internal(tag,"ContentPz - No audience matched for campaign ID: ${campaign.id}")
        }
        // Recorded for every widget built here, including users that evaluateAudience then holds
        // back as part of the control group.
        recordEvent(ContentPzEventType.SMT_CONTENT_PZ_DELIVERY_EVENT, finalWidget, metaObject,campaign.isTest)
        return finalWidget
    }

    /**
     * Prefers the global widgetListener on Smartech, called directly on the current thread.
     * Otherwise the per-activity map is keyed by the current activity's localClassName and the
     * call is posted to the main thread; the map lookup happens when the posted task runs, and
     * with no current activity nothing is delivered.
     */
    private fun sendWidgetsToListener(finalWidgets: HashMap<String, SMTWidget>,mapWidgetListener:HashMap<String,SMTWidgetListener>) {
        try {
            val listener = Smartech.getInstance(contextRef).widgetListener
            if(listener != null){
                SMTLogger.internal(tag,"ContentPz - smtWidgetListener is not null.")
                listener.onWidgetsLoaded(finalWidgets)
            } else {
                val activity = SMTActivityLifecycleCallback.getInstance().activity?.get()
                val className = activity?.localClassName
                if (className != null) {
                    SMTLogger.internal(
                        tag,"Activity: $className, Map size: ${mapWidgetListener.size}. Attempting to send widget data."
                    )
                    val listenerHandler = Handler(Looper.getMainLooper())
                    listenerHandler.post {
                        mapWidgetListener[className]?.onWidgetsLoaded(finalWidgets)
                    }
                } else {
                    SMTLogger.internal(tag,"Activity is null. Cannot send widget data.")
                }
            }
        } catch (e: Throwable){
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Public so view and click events can be logged with the same attributes as deliveries.
     * Attributes carry the campaign, widget name, audience and content ids, the stored
     * control-group record matching both campaign and widget id if one exists, optional metadata,
     * and tc as 1 or 0.
     */
    fun recordEvent(eventType: ContentPzEventType, smtWidget: SMTWidget, additionalAttr: JSONObject? = null, isTC: Boolean = false){
        try {
            val context = contextRef.get()
            if (context != null) {
                val attrMap = HashMap<String, Any?>()
                attrMap["mid"] = smtWidget.campaignId
                attrMap["widgetName"] = smtWidget.widgetName
                attrMap["audienceId"] = smtWidget.audienceId
                attrMap["contentId"] = smtWidget.contentId
                val userControlGroupData = ContentPzEvaluator.INSTANCE.getControlGroupData(context)
                val controlGroupData = userControlGroupData.find { it.mid == smtWidget.campaignId && it.widgetId == smtWidget.widgetId }
                if (controlGroupData != null) {
                    attrMap["cg"] = controlGroupData.cg
                    attrMap["cgRepeat"] = controlGroupData.cRepeat
                    attrMap["cgRandom"] = controlGroupData.cgMurmurHash
                    attrMap["cgControlGroup"] = controlGroupData.cControlGroupData
                }

                if (additionalAttr != null) attrMap["meta"] = additionalAttr
                attrMap["tc"] = if (isTC) 1 else 0

                // Each event type maps to a fixed event id, with its name looked up from
                // SMTEventId: delivery 10083, view 10084, click 10085.
                when(eventType){
                    ContentPzEventType.SMT_CONTENT_PZ_DELIVERY_EVENT -> {
                        EventRecorder.getInstance(context).recordEvent(
                            10083,
                            SMTEventId.getEventName(10083),
                            attrMap,
                            "custom"
                        )
                    }

                    ContentPzEventType.SMT_CONTENT_PZ_VIEW_EVENT -> {
                        EventRecorder.getInstance(context).recordEvent(
                            10084,
                            SMTEventId.getEventName(10084),
                            attrMap,
                            "custom"
                        )
                    }

                    ContentPzEventType.SMT_CONTENT_PZ_CLICK_EVENT -> {
                        EventRecorder.getInstance(context).recordEvent(
                            10085,
                            SMTEventId.getEventName(10085),
                            attrMap,
                            "custom"
                        )
                    }
                }
            } else {
                SMTLogger.e(tag,"ContentPz - Event Context is null, cannot record event.")
            }
        } catch (e: Throwable){
            SMTLogger.printStackTrace(e)
        }
    }

    /**
     * Returns null when the store returned null, letting processContentPzData substitute an empty
     * map; otherwise the filtered widgets keyed by widget name.
     */
    private fun mapCampaigns(type: String, campaignsFormDb: List<ContentPzRule>?): HashMap<String, SMTWidget>? {
        return try {
            SMTLogger.internal(tag,"ContentPz - campaigns found from database size: ${campaignsFormDb?.size}")
            if (campaignsFormDb != null) {

                val finalWidgetList = filterCampaigns(type,campaignsFormDb)
                SMTLogger.e(tag,"ContentPz - final campaign list size: ${finalWidgetList.size}")
                finalWidgetList
            } else null
        } catch (e: Throwable){
            SMTLogger.printStackTrace(e)
            null
        }
    }


    /**
     * Chooses the store query by type and always returns a map, which is empty for an unknown
     * type, missing data or an exception.
     */
    private fun processContentPzData(type: String, widgetName: String = "", widgetNames: Array<String> = emptyArray()): HashMap<String, SMTWidget>{
        try {
            SMTLogger.internal(tag,"ContentPz - processContentPzData started for type: $type & widgetName: $widgetName & widgetNames: ${widgetNames.joinToString()}")
            val contentPzStore = ContentPzStore.getInstance(contextRef)

            val campaignsFormDb = when (type) {
                "all" -> {
                    val allCampaigns = contentPzStore.getAllCampaigns()
                    mapCampaigns(type,allCampaigns)
                }

                "single" -> {
                    val campaignForSingleWidget = contentPzStore.getCampaignByWidgetName(widgetName)
                    mapCampaigns(type,campaignForSingleWidget)
                }

                "multiple" -> {
                    // Passes the widget names to the store's id lookup exactly as given.
                    val campaignForMultiWidget = contentPzStore.getCampaignsByIds(widgetNames)
                    mapCampaigns(type,campaignForMultiWidget)
                }

                else -> {
                    HashMap()
                }
            }
            return campaignsFormDb ?: HashMap()
        } catch (e: Throwable){
            SMTLogger.printStackTrace(e)
            return HashMap()
        }
    }

    /**
     * Walks campaigns in the store's order, so for each widgetName the first campaign passing
     * schedule and audience checks wins and later ones are skipped. For "single" it stops after
     * the first qualified campaign. A failure in one campaign is logged and the loop moves on to
     * the next.
     */
    private fun filterCampaigns(type: String, campaignList: List<ContentPzRule>): HashMap<String, SMTWidget> {
        val widgetsMap = HashMap<String, SMTWidget>()
        val qualifiedWidgetNames = mutableSetOf<String>()

        for (campaign in campaignList) {
            try {
                if (qualifiedWidgetNames.contains(campaign.widgetName)) {
                    SMTLogger.internal(
                        tag,
                        "ContentPz - one campaign with same widgetName: ${campaign.widgetName} is already qualified."
                    )
                    continue
                }

                SMTLogger.internal(
                    tag,
                    "ContentPz - checking rules for campaign id: ${campaign.id} and widgetName: ${campaign.widgetName}"
                )

                val isDateAndTimeValid = isWithinSchedule(campaign.whenTo?.schedule)
                SMTLogger.internal(
                    tag,
                    "ContentPz - campaignId: ${campaign.id} & isDateAndTimeValid: $isDateAndTimeValid"
                )

                if (!isDateAndTimeValid) continue

                val (isAudienceDataValid, finalWidget) = evaluateAudience(campaign)

                SMTLogger.internal(
                    tag,
                    "ContentPz - campaignId: ${campaign.id} & isAudienceDataValid: $isAudienceDataValid"
                )
                if (!isAudienceDataValid) continue

                // evaluateAudience pairs true only with a built widget, so the non-null assertion
                // holds on this path.
                widgetsMap[campaign.widgetName] = finalWidget!!
                qualifiedWidgetNames.add(campaign.widgetName)

                if (type == "single") break
            } catch (e: Throwable) {
                SMTLogger.printStackTrace(e)
            }
        }

        return widgetsMap
    }

    /**
     * Returns true with the widget only when an audience passes and the user is outside the
     * control group; control-group users get false with a widget, and all other cases false with
     * null.
     */
    private fun evaluateAudience(campaign: ContentPzRule): Pair<Boolean, SMTWidget?> {
        val audienceList = campaign.whomTo?.audience?.filterNotNull()
        if (audienceList.isNullOrEmpty()) {
            SMTLogger.internal(tag,"ContentPz - Audience data is null or empty. Returning false.")
            return Pair(false,null)
        }
        return try {
            // Reloads the ids so each campaign is checked against the lists currently stored.
            contextRef.get()?.let {
                listIds = ContentPzEvaluator.INSTANCE.getSegmentList(it, "listIds")
                segIds = ContentPzEvaluator.INSTANCE.getSegmentList(it, "segIds")
            }
            // Audiences are tried in PriorityComparator order and the first one passing both the
            // list/segment check and the event rules decides the result; the return inside forEach
            // leaves evaluateAudience directly.
            audienceList.sortedWith(PriorityComparator()).forEach { audience ->
                SMTLogger.internal(tag,"ContentPz - audience data parsing. Audience id = ${audience.audienceId}")
                val isUserIncluded = isWhomToEligible(
                    audience.filters,
                    listIds,
                    segIds
                )
                SMTLogger.i(tag,"ContentPz - is user included based on list&Segment isIncluded: $isUserIncluded")

                // Moves on to the next audience in priority order.
                if (!isUserIncluded) return@forEach
                // An audience with no event rules passes this step.
                val isEventsRulesValid = audience.events?.let { event ->
                    val isRuleValid = checkRuleFilter(event)
                    SMTLogger.internal(tag,"ContentPz - isEventsRulesValid: $isRuleValid")
                    isRuleValid
                } ?: true
                if (isEventsRulesValid) {
                    audience.isAudienceMatched = true
                    // Runs before buildWidget so the control-group record is already saved when
                    // the delivery event looks it up; a missing controlGroup value is treated as
                    // 0.
                    val isPartOfControlGroup = checkControlGroup(
                        campaign.id,
                        campaign.widgetId,
                        campaign.whomTo?.controlGroup ?: 0
                    )
                    val widget = buildWidget(campaign) ?: return Pair(false,null)
                    return Pair(!isPartOfControlGroup,widget)
                }
            }
            Pair(false,null)
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
            Pair(false,null)
        }
    }

    /**
     * True only when today has an entry and the current HH:mm lies within one of its ranges, both
     * ends inclusive; a null or empty schedule, no entry for today, or an error gives false.
     */
    private fun isWithinSchedule(schedule: List<ScheduleDay?>?): Boolean {
        try {
            SMTLogger.internal(tag,"ContentPz - checkWhenToData executed with size: ${schedule?.size}")
            if (schedule.isNullOrEmpty()) {
                SMTLogger.internal(tag,"ContentPz - Schedule data is null or empty. Returning false.")
                return false
            }

            // Day index with Sunday as 0
            val currentDay = (Calendar.getInstance()[Calendar.DAY_OF_WEEK] + 6) % 7

            // Example: Calendar reports Sunday as 1 and Saturday as 7, giving (1+6)%7 = 0 and
            // (7+6)%7 = 6; only the first entry for the day is used.
            val scheduleForToday = schedule.find { it?.day == currentDay }
            if (scheduleForToday == null) {
                SMTLogger.internal(tag,"ContentPz - No schedule found or no time ranges for current day: $currentDay.")
                return false
            }

            val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            // Round-trips the current time through the HH:mm format so it sits on the same date as
            // the parsed range bounds and ignores seconds.
            val currentTime = timeFormat.parse(timeFormat.format(Date()))

            val timeRanges = scheduleForToday.timeRanges
            if (timeRanges != null) {
                for (timeRange in timeRanges) {
                    val start = timeRange?.start
                    val end = timeRange?.end

                    if (start != null && end != null) {
                        try {
                            val startTime = timeFormat.parse(start)
                            val endTime = timeFormat.parse(end)

                            // Example: a range of 09:00 to 17:30 includes 17:30 itself but not
                            // 17:31.
                            val isWithinRange = currentTime >= startTime && currentTime <= endTime
                            SMTLogger.internal(tag,"ContentPz - Current time ($currentTime) is within schedule for day $currentDay (from $startTime to $endTime). Returning $isWithinRange.")
                            if (isWithinRange) return true
                        } catch (e: Throwable){
                            SMTLogger.printStackTrace(e)
                            SMTLogger.e(tag,"ContentPz - Unexpected error processing time range: '$start' - '$end' -> ${e.message}")
                        }
                    }
                }
            }
            SMTLogger.internal(tag,"ContentPz - No valid time range matched for current time on day: $currentDay. Returning false.")
            return false
        } catch (e: Throwable){
            SMTLogger.printStackTrace(e)
        }
        return false
    }


    /**
     * Exclusion is checked first: a match in either the excluded lists or the excluded segments
     * rejects the user. Includes apply only when at least one include list is non-empty, and a
     * match in either lists or segments is enough. Null filters, or no non-empty includes, leave
     * the user eligible; an exception rejects.
     */
    private fun isWhomToEligible(
        whomToFilters: Filters?,
        pzListIds: List<String>?,
        pzSegIds: List<String>?
    ): Boolean {
        try {
            if (whomToFilters != null) {

                if (SMTCommonUtility.compareStringAndIntLists(pzListIds, whomToFilters.exclude?.listIds)) {
                    SMTLogger.i(tag,"ContentPz - WhomTo - User is in excluded list.")
                    return false
                }


                if (SMTCommonUtility.compareStringAndIntLists(pzSegIds, whomToFilters.exclude?.segIds)) {
                    SMTLogger.i(tag,"ContentPz - WhomTo - User is in excluded segment.")
                    return false
                }


                val includeListIds = whomToFilters.include?.listIds
                val includeSegIds = whomToFilters.include?.segIds

                if (whomToFilters.include != null && (!includeListIds.isNullOrEmpty() || !includeSegIds.isNullOrEmpty())) {

                    val isInIncludedList = SMTCommonUtility.compareStringAndIntLists(pzListIds, includeListIds)

                    val isInIncludedSeg = SMTCommonUtility.compareStringAndIntLists(pzSegIds, includeSegIds)

                    if (!isInIncludedList && !isInIncludedSeg) {
                        SMTLogger.i(
                            tag,
                            "ContentPz - WhomTo - User is not in any required list or segment. Returning false."
                        )
                        return false
                    }
                }
            }
            SMTLogger.i(tag,"ContentPz - WhomTo - User is eligible based on lists/segments. Returning true.")
            return true
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
            SMTLogger.e(tag,"ContentPz - WhomTo - Exception occurred during list/segment check: ${t.message}. Returning false.")
            return false
        }
    }


    /**
     * Evaluates an audience's event rules against stored event records. With targetRule "all" it
     * returns false at the first rule that fails, and with "any" it returns true at the first rule
     * that matches. Null or empty rules pass.
     */
    private fun checkRuleFilter(event: Events): Boolean {
        var show = true
        try {
            val rules = event.rules
            val eventEvaluator = event.targetRule


            if (rules != null && rules.isNotEmpty()) {
                var eventRecords: List<EventRecord>? = ArrayList()
                var isRuleMatched = false
                for (i in rules.indices) {
                    val eventData = rules[i]
                    if (eventData == null) continue

                    var eventTime: String

                    // For "all", each rule after the first takes the date of the first record
                    // found by the previous rule, chaining the rules in time; otherwise the time
                    // is "0".
                    if (!eventRecords.isNullOrEmpty() && "all".equals(eventEvaluator, ignoreCase = true))
                        eventTime = eventRecords[0].eventDate
                    else eventTime = "0"
                    eventData.eventTime = eventTime

                    // The query is built from the rule after eventTime is set on it, then run
                    // against the store; a null result is treated as no records.
                    val eventMapQuery = ContentPzEvaluator.INSTANCE.buildMultiEventsPayload(
                        eventData
                    )
                    eventRecords =
                        ContentPzStore.getInstance(contextRef).getEventRecords(eventMapQuery) ?: arrayListOf()

                    val eventPerformed = eventData.performed

                    val filterList = eventData.filters ?: ArrayList()
                    SMTLogger.internal(tag,"ContentPz - event performed value while multiEvents evaluation performed: $eventPerformed")
                    // "yes" matches when a record exists and, if the rule has filters, the first
                    // record's payload passes them.
                    if ("yes" == eventPerformed && eventRecords.isNotEmpty()) {
                        isRuleMatched = if (filterList.isNotEmpty())
                            ContentPzEvaluator.INSTANCE.evaluateFilters(
                                ArrayList(filterList),
                                eventData.filterType,
                                SMTCommonUtility.jsonToHashMap(
                                    JSONObject(
                                        eventRecords[0].eventPayload
                                    )
                                )
                            )
                        else true
                    } else if ("no" == eventPerformed) {
                        // "no" with both records and filters matches when the first record's
                        // payload fails the filters; without filters it matches only when no
                        // record exists.
                        isRuleMatched =
                            if (!eventRecords.isNullOrEmpty() && !filterList.isNullOrEmpty())
                                !ContentPzEvaluator.INSTANCE.evaluateFilters(
                                    ArrayList(filterList),
                                    eventData.filterType,
                                    SMTCommonUtility.jsonToHashMap(
                                        JSONObject(
                                            eventRecords[0].eventPayload
                                        )
                                    )
                                )
                            else eventRecords.isNullOrEmpty()

                        if (isRuleMatched) {
                            val wTime = eventData.waitUntil
                            SMTLogger.internal(tag,"ContentPz - WhomTo - waitUntil value while event performed is NO. waitUntil:  $wTime")
                            // Example: waitUntil 3600 seconds becomes 3,600,000 ms, so the rule
                            // holds once at least that long has passed since eventTime; with
                            // eventTime "0" the difference is the whole current epoch time. A
                            // cleared context counts as passed.
                            isRuleMatched = if (wTime <= 0) true else {
                                val currentTime = System.currentTimeMillis()
                                val eventOccuredTimeStamp =
                                    eventTime.toLong()
                                val currentTimeDiff = currentTime - eventOccuredTimeStamp
                                val waitTimeInMilliSeconds =
                                    TimeUnit.SECONDS.toMillis(wTime.toLong())
                                contextRef.get()?.let {
                                    if (waitTimeInMilliSeconds <= currentTimeDiff) {
                                        SMTLogger.internal(tag,"ContentPz - WhomTo - waitTime is less then event diff time. Returning true.")
                                        true
                                    } else {
                                        SMTLogger.internal(tag,"ContentPz - WhomTo - waitTime is more then event diff time. Returning false.")
                                        false
                                    }
                                } ?: true
                            }
                        }
                    } else {
                        // Any other performed value fails the rule.
                        isRuleMatched = false
                    }
                    if ("all".equals(eventEvaluator, ignoreCase = true)) {
                        if (!isRuleMatched) {
                            return isRuleMatched
                        }
                    } else if ("any".equals(eventEvaluator, ignoreCase = true) && isRuleMatched) {
                        return true
                    }
                }
                // Reaching here with "all" means every rule matched, and with "any" that none did;
                // for other targetRule values it is the last rule's outcome.
                show = isRuleMatched
            }
        } catch (e: Throwable) {
            SMTLogger.printStackTrace(e)
        }
        SMTLogger.i(tag,"ContentPz - after checkRuleFilter evaluation - show: $show")
        return show
    }

    /**
     * Decides whether this user is held back from the campaign by hashing an identifier built from
     * client, campaign, user and device ids. The outcome is stored per campaign and widget in
     * preferences, where recordEvent reads it. Negative control-group values return false without
     * storing anything.
     */
    private fun checkControlGroup(
        campaignId: Int,
        widgetId: Int,
        pzControlGroup: Int
    ): Boolean {
        SMTLogger.internal(tag,"ContentPz - Initial controlGroup value: $pzControlGroup")

        if (pzControlGroup < 0) {
            SMTLogger.internal(tag,"ContentPz - Control group value is not positive, returning false.")
            return false
        }

        try {
            val clientId = contextRef.get()?.let {SMTCommonUtility.getClientId(it)} ?: 0

            val userId = Smartech.getInstance(contextRef).getUserIdentity()
            val deviceId = Smartech.getInstance(contextRef).getDeviceUniqueId()
            val randomIdentifier = ContentPzEvaluator.INSTANCE.buildIdentifier(clientId, campaignId, userId, deviceId)
            val murmurHashMananger = MurmurHashManager()
            // Passes pzControlGroup scaled by 1000 against a bound of 100000; for pzControlGroup
            // 10 the arguments are 0, 10000 and 100000, and isInRange below tests the hash against
            // this configuration.
            murmurHashMananger.configure(0L, pzControlGroup * 1000L, 100000L)
            val cgMurmurHash = murmurHashMananger.hash(randomIdentifier).toLong()
            SMTLogger.i(tag,"ContentPz - referenceId: $randomIdentifier cgMurmurHash: $cgMurmurHash")

            val loadedDataFromPref = ContentPzEvaluator.INSTANCE.getControlGroupData(contextRef.get()!!)


            var isUserInControlGroup = murmurHashMananger.isInRange(cgMurmurHash)

            SMTLogger.internal(tag,"ContentPz - User is included in current control group: $isUserInControlGroup")
            val currentControlGroupData = SMTControlGroupData(
                mid = campaignId,
                widgetId = widgetId,
                cg = if (isUserInControlGroup) 1 else 0,
                cgMurmurHash = cgMurmurHash,
                cRepeat = 0,
                cControlGroupData = pzControlGroup
            )
            // An existing record keeps its original cg and hash, and only cRepeat is set to 1 when
            // the user falls in the control group again; a new campaign/widget pair gets a fresh
            // record.
            val userExist = loadedDataFromPref.find { it.mid == campaignId && it.widgetId == widgetId }
            if (userExist != null) {
                if (isUserInControlGroup) {
                    userExist.cRepeat = 1
                    SMTLogger.internal(tag,"ContentPz - Existing control group data updated for mid: $campaignId. cg: ${userExist.cg}, cRepeat: ${userExist.cRepeat}.")
                }
            } else {
                loadedDataFromPref.add(currentControlGroupData)
                SMTLogger.internal(tag,"ContentPz - New control group data added for mid: $campaignId. cg: ${currentControlGroupData.cg}.")
            }

            // A cleared context throws here and in the load above; the catch then makes the method
            // return false, treating the user as outside the control group.
            ContentPzEvaluator.INSTANCE.saveControlGroupData(contextRef.get()!!, loadedDataFromPref)
            SMTLogger.internal(tag,"ContentPz - Control group data saved to preferences successfully. loadedDataFromPref: $loadedDataFromPref")
            return isUserInControlGroup
        } catch (e: Throwable){
            SMTLogger.printStackTrace(e)
            SMTLogger.e(tag,"ContentPz - Error during control group check: ${e.message}")
        }
        return false // Default to false on error
    }
}
