/*
 * Decides whether an event payload satisfies a list of EventFilter rules, and reads and writes
 * control group and segment JSON kept in app preferences. evaluateFilters parses the payload,
 * classifies each filter key with getKeyType, splits it with resolveFilterKey, and passes the
 * selected value or values to matchesValue, which routes to a string or numeric comparison. Array
 * keys succeed when any element matches, and the per-filter results combine as "all" or "any" with
 * an early exit. Control group models are stored as one JSON array string under a single
 * preference key: save replaces it, clear blanks it and get parses it back. The class keeps no
 * state of its own, so every method works only from its arguments and the preferences.
 */
package com.pritanor.android.contentpz;

import kotlin.collections.IntIterator;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import kotlin.ranges.RangesKt;

import com.pritanor.android.event.SMTEventId;
import com.pritanor.android.inapp.LaunchType;
import com.pritanor.android.logger.SMTLogger;
import com.pritanor.android.model.EventFilter;
import com.pritanor.android.model.Rule;
import com.pritanor.android.model.SMTControlGroupData;
import com.pritanor.android.preference.SMTPreferenceHelper;
import com.pritanor.android.utility.SMTCommonUtility;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContentPzEvaluator {

    /**
     * Singleton reached through INSTANCE; the private constructor keeps it the only instance, and
     * the matching helpers also call each other through it.
     */
    public static final ContentPzEvaluator INSTANCE = new ContentPzEvaluator();
    private static final String TAG = ContentPzEvaluator.class.getSimpleName();

    // Filter key forms: "name[]", "name[].field", "name", "parent.child"
    private static final int KEY_TYPE_ARRAY = 1;
    private static final int KEY_TYPE_ARRAY_FIELD = 2;
    private static final int KEY_TYPE_PLAIN = 3;
    private static final int KEY_TYPE_NESTED = 4;
    /**
     * Returned for keys that fit none of the listed forms, such as "a.b.c" or an empty key;
     * evaluateFilters then scores that filter false.
     */
    private static final int KEY_TYPE_UNKNOWN = 5;

    private ContentPzEvaluator() {}

    /**
     * Joins the ids with dashes and prefers identity, falling back to guid only when identity is
     * empty; for example clientId 5, campaignId 7, identity "" and guid "g" give "5-7-g".
     */
    public final String buildIdentifier(int clientId, int campaignId, String identity, String guid) {
        Intrinsics.checkNotNullParameter(identity, "identity");
        Intrinsics.checkNotNullParameter(guid, "guid");

        String identifier = "";
        try {
            if (identity.length() == 0) {
                identifier = clientId + "-" + campaignId + "-" + guid;
            } else {
                identifier = clientId + "-" + campaignId + "-" + identity;
            }
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
        return identifier;
    }

    /**
     * Parses the stored JSON array into models in stored order; an empty or cleared preference
     * yields an empty list, and on a JSONException the models parsed before the bad element stay
     * in the returned list.
     */
    public final ArrayList<SMTControlGroupData> getControlGroupData(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        ArrayList<SMTControlGroupData> modelList = new ArrayList<>();
        SMTPreferenceHelper prefInstance = SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null);
        String contentPzControlGroupData = prefInstance.getString("smt_content_pz_control_group_data", "");

        SMTLogger logger = SMTLogger.INSTANCE;
        logger.internal(TAG, "ContentPz - User control group data from pref: " + contentPzControlGroupData);

        if (contentPzControlGroupData.length() > 0) {
            try {
                JSONArray ja = new JSONArray(contentPzControlGroupData);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject controlGroupObj = ja.getJSONObject(i);
                    modelList.add(SMTControlGroupData.Companion.fromJson(controlGroupObj));
                }
            } catch (JSONException e) {
                logger.printStackTrace(e);

                logger.e(TAG, "ContentPz - Error parsing stored JSON for control group: " + e.getMessage());
            }
        }
        return modelList;
    }

    /**
     * Overwrites the whole stored array rather than merging, so callers pass the full list; an
     * empty list stores "[]", which getControlGroupData reads back as an empty list.
     */
    public final void saveControlGroupData(Context context, ArrayList<SMTControlGroupData> models) throws JSONException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(models, "models");
        JSONArray updatedJsonArray = new JSONArray();
        for (SMTControlGroupData model : models) {
            updatedJsonArray.put(model.toJson());
        }

        SMTLogger logger = SMTLogger.INSTANCE;
        logger.internal(TAG, "ContentPz - Saving control group data");
        SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null).
                setString("smt_content_pz_control_group_data", updatedJsonArray.toString());
    }

    /**
     * Compares case-insensitively after trimming both sides, lowercasing with the default locale;
     * a null actual value or an operator name other than the five listed gives false, and the
     * operator name itself must match exactly apart from surrounding spaces.
     */
    public final boolean matchesStringFilter(String actualValue, EventFilter filter) {
        Intrinsics.checkNotNullParameter(filter, "filter");

        if (actualValue == null) return false;

        String valueToCheck = StringsKt.trim(actualValue).toString();
        String actualLowerCase = valueToCheck.toLowerCase(Locale.getDefault());
        Intrinsics.checkNotNullExpressionValue(actualLowerCase, "this as java.lang.String).toLowerCase(locale)");
        String expectedValue = StringsKt.trim(filter.getValue()).toString();

        String expectedLowerCase = expectedValue.toLowerCase(Locale.getDefault());
        Intrinsics.checkNotNullExpressionValue(expectedLowerCase, "this as java.lang.String).toLowerCase(locale)");
        switch (StringsKt.trim(filter.getOperator()).toString()) {
            case "contains":
                // An empty expected value is contained in every string, so "contains" is then true
                // and "doesNotContains" false.
                return StringsKt.contains(actualLowerCase, expectedLowerCase, false);
            case "doesNotContains":
                return !StringsKt.contains(actualLowerCase, expectedLowerCase, false);
            case "is":
                return Intrinsics.areEqual(actualLowerCase, expectedLowerCase);
            // Example: actual " Shoes " and expected "shoe" become "shoes" and "shoe", so
            // startsWith returns true.
            case "startsWith":
                return StringsKt.startsWith(actualLowerCase, expectedLowerCase, false);
            case "endsWith":
                return StringsKt.endsWith(actualLowerCase, expectedLowerCase, false);
            default:
                return false;
        }

    }
    /**
     * Stores an empty string rather than "[]"; getControlGroupData skips parsing when the text is
     * empty and returns an empty list.
     */
    public final void clearControlGroupData(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null).setString("smt_content_pz_control_group_data", "");
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
    }

    /**
     * Reads the segment preference as a JSON object and converts the array under data.key to
     * strings; an empty preference or a parse failure leaves the initial empty list as the result.
     */
    public final List<String> getSegmentList(Context context, String key) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(key, "key");
        List<String> segmentList = new ArrayList<>();
        try {

            String listSegmentData = SMTPreferenceHelper.Companion.getAppPreferenceInstance(context, null).getString("smt_list_segment_data", "");
            if (listSegmentData != null && !Intrinsics.areEqual(listSegmentData, "")) {
                JSONObject response = new JSONObject(listSegmentData);
                JSONObject dataNode = response.optJSONObject("data");
                segmentList = SMTCommonUtility.INSTANCE.jsonArrayToStringList(dataNode != null ? dataNode.optJSONArray(key) : null);
            }
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
        return segmentList;
    }

    /**
     * Evaluates each filter against the event's "payload" entry and combines results by
     * filterType; any exception, including a payload that is not valid JSON, makes the result
     * false.
     */
    public final boolean evaluateFilters(ArrayList filters, String filterType, HashMap eventPayLoad) {
        Intrinsics.checkNotNullParameter(filters, "filters");
        Intrinsics.checkNotNullParameter(filterType, "filterType");
        Intrinsics.checkNotNullParameter(eventPayLoad, "eventPayLoad");

        boolean isContentPz = false;

        try {

            // The event map is passed through the key case converter before the "payload" entry is
            // looked up.
            JSONObject updatedEventPayload = SMTCommonUtility.INSTANCE.jsonKeyCaseConverter(new JSONObject(eventPayLoad), true);
            HashMap eventMap = SMTCommonUtility.INSTANCE.jsonToHashMap(updatedEventPayload);
            // Set once "all" meets a failing filter or "any" meets a passing one; otherwise "any" is false, the rest true
            boolean decided = false;
            if (!filters.isEmpty()) {
                int i = 0;
                for (int lsize = filters.size(); i < lsize; i++) {
                    EventFilter filter = (EventFilter) filters.get(i);
                    // A null filter, or a key that resolves to nothing, leaves isContentPz holding
                    // the previous filter's result for the all/any check below.
                    if (filter != null) {
                        String filterKey = filter.getKey();
                        int filterPayloadType = INSTANCE.getKeyType(filterKey);
                        boolean isStringFilter = StringsKt.equals(filter.getType(), "string", true);
                        // An absent payload becomes the text "null", which the JSONObject
                        // constructor rejects, so the catch below returns false; the payload is
                        // parsed again for every filter.
                        String payloadStr = String.valueOf(eventMap.get("payload"));
                        if (payloadStr.length() != 0) {
                            JSONObject payloadObj = new JSONObject(StringsKt.trim(payloadStr).toString());
                            SMTLogger logger = SMTLogger.INSTANCE;
                            logger.internal(TAG, "ContentPz - WhereTo - Filter payload type while filter evaluation: " + filterPayloadType);

                            // Plain array of values, e.g. key "tags[]" checks payload.tags and
                            // passes when any element matches.
                            if (filterPayloadType == KEY_TYPE_ARRAY) {

                                String arrayKey = INSTANCE.resolveFilterKey(filterKey, KEY_TYPE_ARRAY, true);
                                if (arrayKey != null && arrayKey.length() != 0) {
                                    isContentPz = INSTANCE.matchesAnyArrayElement(payloadObj.optJSONArray(arrayKey), filter, isStringFilter);
                                }
                            } else if (filterPayloadType == KEY_TYPE_ARRAY_FIELD) {

                                String arrayKey = INSTANCE.resolveFilterKey(filterKey, KEY_TYPE_ARRAY_FIELD, true);
                                if (arrayKey != null && arrayKey.length() != 0) {
                                    isContentPz = matchesAnyArrayElementByKey(payloadObj.optJSONArray(arrayKey), filter, isStringFilter, INSTANCE.resolveFilterKey(filterKey,
                                            KEY_TYPE_ARRAY_FIELD, false));
                                }
                            } else if (filterPayloadType == KEY_TYPE_NESTED) {

                                String parentKey = INSTANCE.resolveFilterKey(filterKey, KEY_TYPE_NESTED, true);
                                if (parentKey != null && parentKey.length() != 0) {
                                    JSONObject nestedJson = payloadObj.optJSONObject(parentKey);
                                    if (nestedJson != null) {
                                        String childKey = INSTANCE.resolveFilterKey(filterKey, KEY_TYPE_NESTED, false);
                                        if (childKey != null) {
                                            Object value = nestedJson.opt(childKey);
                                            String valueStr = value == null ? "" : value.toString();
                                            isContentPz = INSTANCE.matchesValue(valueStr, filter, isStringFilter);
                                        }
                                    }
                                }
                            } else if (filterPayloadType == KEY_TYPE_PLAIN) {

                                String plainKey = INSTANCE.resolveFilterKey(filterKey, KEY_TYPE_PLAIN, true);
                                if (plainKey != null && plainKey.length() != 0) {
                                    // optString returns an empty string for a missing key, so a
                                    // numeric filter on an absent field fails its parse and
                                    // evaluates false.
                                    String value = payloadObj.optString(plainKey);
                                    isContentPz = INSTANCE.matchesValue(value, filter, isStringFilter);
                                }
                            } else {
                                isContentPz = false;
                            }
                        }
                    }

                    SMTLogger logger = SMTLogger.INSTANCE;
                    logger.internal(TAG, "ContentPz - filterType value while filter evaluation: " + filterType);
                    // Example with filters A passing and B failing: "all" stops at B with false,
                    // "any" stops at A with true.
                    if (StringsKt.equals(filterType, "all", true)) {
                        if (!isContentPz) {
                            decided = true;
                            break;
                        }
                    } else if (StringsKt.equals(filterType, "any", true)) {
                        if (isContentPz) {
                            decided = true;
                            break;
                        }
                    }
                }
            }
            // Reached when the loop ran to the end without an early exit: "any" with no passing
            // filter is false, while "all" with every filter passing, an empty list, or any other
            // filterType value is true.
            if (!decided) {
                isContentPz = !StringsKt.equals(filterType, "any", true);
            }
        } catch (Throwable t) {
            SMTLogger logger = SMTLogger.INSTANCE;
            logger.printStackTrace(t);
            logger.e(TAG, "ContentPz - Json parsing error: " + t.getLocalizedMessage());
            isContentPz = false;
        }

        SMTLogger logger = SMTLogger.INSTANCE;
        logger.i(TAG, "ContentPz - show contentPz value after filter evaluation success for event: " + eventPayLoad.get("eventName") + " & isContentPz: " + isContentPz);
        return isContentPz;
    }

    /**
     * Splits a key according to its type: the parent part names the payload field to open, the
     * child part the field inside it; unknown types and the child of a plain array give null.
     */
    public final String resolveFilterKey(String filterString, int filterPayloadType, boolean isParentKey) {
        Intrinsics.checkNotNullParameter(filterString, "filterString");
        String finalKey = null;
        try {
            if (filterPayloadType == KEY_TYPE_ARRAY) {

                finalKey = isParentKey ? StringsKt.substringBefore(filterString, "[", filterString) : null;
            } else if (filterPayloadType == KEY_TYPE_ARRAY_FIELD) {

                // The parent form first drops any text up to "^" and then cuts at "[", so
                // "items[].price" gives "items" and the child form gives "price".
                finalKey = isParentKey ? StringsKt.substringBefore(StringsKt.substringAfter(filterString, "^", filterString), "[", filterString) : StringsKt.substringAfter(filterString, ".", filterString);
            } else if (filterPayloadType == KEY_TYPE_NESTED) {
                finalKey = isParentKey ? StringsKt.substringBefore(filterString, ".", filterString) : StringsKt.substringAfter(filterString, ".", filterString);
            } else if (filterPayloadType == KEY_TYPE_PLAIN) {
                finalKey = filterString;
            }
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }

        SMTLogger logger = SMTLogger.INSTANCE;
        logger.internal(TAG, "ContentPz - final filter key: " + finalKey + " & filterPayloadType is "+filterPayloadType );
        return finalKey;
    }

    /**
     * The order of the checks matters: the nested pattern would also match "items[].price" and the
     * plain pattern would also match "items[]", so both array forms must be tested first.
     */
    private final int getKeyType(String filterKey) {
        int result = KEY_TYPE_UNKNOWN;

        try {
            if (Pattern.matches("^[^.]+\\[]\\.[^.]+$", filterKey)) {
                result = KEY_TYPE_ARRAY_FIELD;
            } else if (Pattern.matches("^[^.]+\\[]$", filterKey)) {
                result = KEY_TYPE_ARRAY;
            } else if (Pattern.matches("^[^.]+\\.[^.]+$", filterKey)) {
                result = KEY_TYPE_NESTED;
            } else if (Pattern.matches("^[^.]+$", filterKey)) {
                result = KEY_TYPE_PLAIN;
            }

        } catch (Throwable t) {
            SMTLogger.INSTANCE.printStackTrace(t);
        }

        return result;
    }

    /**
     * Returns true at the first object in the array whose named field matches; an element that is
     * not an object or lacks the field throws, is logged and skipped, and an empty or null array
     * gives false.
     */
    public final boolean matchesAnyArrayElementByKey(JSONArray jsonArray,
                                                     EventFilter filter,
                                                     boolean isString,
                                                     String key) {

        Intrinsics.checkNotNullParameter(filter, "filter");

        if (jsonArray == null || key == null) {
            return false;
        }

        IntIterator iterator = RangesKt.until(0, jsonArray.length()).iterator();
        while (iterator.hasNext()) {
            int i = iterator.nextInt();
            boolean matched = false;

            try {
                JSONObject nestedObj = jsonArray.getJSONObject(i);
                // A JSON null field comes back as JSONObject.NULL, whose text "null" is then
                // compared like any other value.
                Object value = nestedObj.get(key);

                String valueStr = value != null ? value.toString() : null;
                matched = INSTANCE.matchesValue(valueStr, filter, isString);


            } catch (Throwable t) {
                SMTLogger logger = SMTLogger.INSTANCE;
                logger.printStackTrace(t);
                logger.e(TAG, "ContentPz - Error checking JSON array element at index " + i + ": " + t.getMessage());
            }

            if (matched) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each element is compared by its text form, e.g. [1, 2.5] against ">" 2 matches on "2.5"; the
     * first match returns true and an empty or null array gives false.
     */
    public final boolean matchesAnyArrayElement(JSONArray arr, EventFilter filter, boolean isString) {
        Intrinsics.checkNotNullParameter(filter, "filter");

        if (arr == null) return false;

        IntIterator iterator = RangesKt.until(0, arr.length()).iterator();
        while (iterator.hasNext()) {
            int i = iterator.nextInt();
            boolean match = false;

            try {
                Object item = arr.get(i);
                String itemStr = item != null ? item.toString() : null;
                match = INSTANCE.matchesValue(itemStr, filter, isString);


            } catch (Throwable t) {
                SMTLogger.INSTANCE.printStackTrace(t);
            }

            if (match) {
                return true;
            }
        }

        return false;
    }


    /**
     * Any filter type other than "string", in any case, is compared numerically, as decided by the
     * caller's isStringFilter.
     */
    public final boolean matchesValue(String actualValue, EventFilter filter, boolean isStringFilter) {
        Intrinsics.checkNotNullParameter(filter, "filter");

        if (isStringFilter) {
            return matchesStringFilter(actualValue, filter);
        } else {
            return matchesNumericFilter(actualValue, filter);
        }
    }

    /**
     * Parses both trimmed sides as floats and applies the operator; unparsable text on either side
     * or an unknown operator yields false, e.g. "10" >= " 9.5 " is true.
     */
    public final boolean matchesNumericFilter(String actualValue, EventFilter filter) {
        Intrinsics.checkNotNullParameter(filter, "filter");
        if (actualValue == null) return false;

        try {
            float actualFloat = Float.parseFloat(StringsKt.trim(actualValue).toString());
            float expectedFloat = Float.parseFloat(StringsKt.trim(filter.getValue()).toString());


            switch (StringsKt.trim(filter.getOperator()).toString()) {
                case "==": return actualFloat == expectedFloat;
                case "!=": return actualFloat != expectedFloat;
                case ">": return actualFloat > expectedFloat;
                case "<": return actualFloat < expectedFloat;
                case ">=": return actualFloat >= expectedFloat;
                case "<=": return actualFloat <= expectedFloat;
                default: return false;
            }
        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
            return false;
        }
    }
    /**
     * Builds a map with eventId, the lowercased eventName and eventTime from the rule; the
     * "eventName" key is the one evaluateFilters reads back in its log line.
     */
    public final HashMap buildMultiEventsPayload(Rule multiEventsRules) {
        Intrinsics.checkNotNullParameter(multiEventsRules, "multiEventsRules");

        HashMap eventQuery = new HashMap();

        try {
            String eventName = multiEventsRules.getEventName();
            // Names other than the two launch types keep eventId 0; the launch names are matched
            // ignoring case.
            int eventId = 0;
            if (StringsKt.equals(eventName, LaunchType.APP_LAUNCH.getValue(), true)) {
                eventId = 21;
            } else if (StringsKt.equals(eventName, LaunchType.FIRST_APP_LAUNCH.getValue(), true)) {
                eventId = SMTEventId.EVENT_FIRST_APP_LAUNCH;
            }

            eventQuery.put("eventId", eventId);

            // If the name is null, the lowercase call throws and the catch returns a map holding
            // only eventId.
            eventName = eventName.toLowerCase(Locale.getDefault());
            Intrinsics.checkNotNullExpressionValue(eventName, "this as java.lang.String).toLowerCase(locale)");
            eventQuery.put("eventName", eventName);
            eventQuery.put("eventTime", multiEventsRules.getEventTime());



        } catch (Throwable e) {
            SMTLogger.INSTANCE.printStackTrace(e);
        }
        return eventQuery;
    }



}
