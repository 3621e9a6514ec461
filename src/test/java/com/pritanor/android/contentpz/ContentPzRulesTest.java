/*
 * Checks which widgets the content rules deliver to a started SDK, one rule feature at a time:
 * date range and weekly schedule, list and segment include and exclude, events performed or not
 * with wait times, event payload filters, priority among audiences and campaigns, and the control
 * group. Each test builds rules from the support class's default rule with some top-level keys
 * replaced. It serves them as a content response, fetches all widgets through an activity, and
 * compares the delivered widget names with the expected set.
 */
package com.pritanor.android.contentpz;

import static com.pritanor.android.contentpz.ContentPzTestSupport.TODAY;
import static com.pritanor.android.contentpz.ContentPzTestSupport.day;
import static com.pritanor.android.contentpz.ContentPzTestSupport.fetchWidgets;
import static com.pritanor.android.contentpz.ContentPzTestSupport.rule;
import static com.pritanor.android.contentpz.ContentPzTestSupport.serveRules;
import static com.pritanor.android.contentpz.ContentPzTestSupport.startSdk;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.pritanor.android.Smartech;
import com.pritanor.android.contentpz.model.SMTWidget;
import com.pritanor.android.contentpz2.ContentPzStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** The rules a widget is delivered by, for the user "alice" (lists 11 and 12, segment 21; see stubs/data). */
@RunWith(RobolectricTestRunner.class)
public class ContentPzRulesTest {
    private WeakReference<Context> contextRef;

    @Before
    public void setUp() throws Exception {
        // Each test starts the SDK anew and waits for its start-up fetches, so the user's lists
        // and segments are loaded before any rule is evaluated.
        contextRef = startSdk("alice");
    }

    /** Serves one rule per {widget, rule changes}; returns the widgets delivered. */
    private HashMap<String, SMTWidget> deliver(String[]... widgets) throws Exception {
        List<JSONObject> rules = new ArrayList<>();
        // Rule ids run from 100 in argument order, and each rule's widget id equals its rule id,
        // so the fourth pair gets 103. The fetch then asks for every widget with type "all" and no
        // names.
        for (String[] widget : widgets) rules.add(rule(100 + rules.size(), widget[0], widget[1]));
        serveRules(contextRef, rules.toArray(new JSONObject[0]));
        return fetchWidgets(contextRef, "all", "");
    }

    /**
     * Both sides are compared as sorted sets, so order does not matter; the map keys are widget
     * names.
     */
    private static void assertDelivered(Map<String, SMTWidget> widgets, String... expected) {
        assertEquals(new TreeSet<>(List.of(expected)), new TreeSet<>(widgets.keySet()));
    }

    /**
     * Wraps one or more audience objects, given as JSON text, in a whomTo.audience array. Used as
     * a changes string for rule(), the result replaces the default whomTo entirely.
     */
    private static String audience(String audience) {
        return "{\"whomTo\":{\"audience\":[" + audience + "]}}";
    }

    /**
     * Builds audience 1 with an events block whose rules are joined by targetRule, which is "all"
     * or "any" in these tests.
     */
    private static String events(String targetRule, String... rules) {
        return audience("{\"audienceId\":1,\"events\":{\"targetRule\":\"" + targetRule + "\",\"rules\":["
                + String.join(",", rules) + "]}}");
    }

    /**
     * waitUntil is written unquoted, as a JSON number; the tests use 0, 1 and 3600.
     */
    private static String event(String name, String performed, long waitUntil) {
        return "{\"eventName\":\"" + name + "\",\"performed\":\"" + performed + "\",\"waitUntil\":" + waitUntil + "}";
    }

    private static String filtered(String filterType, String... filters) {
        StringBuilder list = new StringBuilder();
        for (String filter : filters) {
            // The split limit of 3 keeps spaces inside the value, so "name is blue shirt" gives
            // key name, operator is and value blue shirt.
            String[] part = filter.split(" ", 3);  // key operator value
            // Only symbol operators such as ==, != or >= mark a filter as numeric; word operators
            // like contains or startsWith make string filters. The value is always written as a
            // JSON string, for example "250" for price == 250.
            String type = part[1].matches("[=!<>]+") ? "number" : "string";
            list.append(list.length() == 0 ? "" : ",").append(String.format(
                    "{\"key\":\"%s\",\"operator\":\"%s\",\"dataType\":\"%s\",\"value\":\"%s\"}", part[0], part[1], type, part[2]));
        }
        // Every filtered rule checks the same performed "Added To Cart" event, with its filters
        // joined by filterType.
        return events("all", "{\"eventName\":\"Added To Cart\",\"performed\":\"yes\",\"filterType\":\"" + filterType
                + "\",\"filters\":[" + list + "]}");
    }

    private void track(String eventName, String payload) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        JSONObject json = new JSONObject(payload);
        // Only top-level keys are copied. Nested arrays and objects go into the map as the
        // JSONArray and JSONObject values that get() returns.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        Smartech.Companion.getInstance(contextRef).trackEvent(eventName, map);
    }

    @Test
    public void dateRangeAndSchedule() throws Exception {
        // Before 02:00 the first time range is 22:00 to 23:59, and otherwise it is 00:00 to 00:59,
        // so it never covers the current time: at 14:30 it is 00:00 to 00:59, and at 01:30 it is
        // 22:00 to 23:59. Only the appended all-day range can then make second_time_range
        // eligible.
        boolean early = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 2;
        JSONObject twoRanges = day(TODAY, early ? "22:00" : "00:00", early ? "23:59" : "00:59");
        twoRanges.getJSONArray("time").put(new JSONObject("{\"from\":\"00:00\",\"to\":\"23:59\"}"));
        // Of the rest, ended and not_started fall outside their date ranges, and other_day is
        // scheduled only for tomorrow, where Saturday (6) wraps to Sunday (0). no_schedule, with
        // an empty schedule, is not delivered.
        assertDelivered(deliver(
                        new String[]{"in_range", "{}"},
                        new String[]{"ended", "{\"toDate\":\"2021-01-01 00:00:00\"}"},
                        new String[]{"not_started", "{\"fromDate\":\"2098-01-01 00:00:00\"}"},
                        new String[]{"other_day", "{\"whenTo\":{\"schedule\":[" + day((TODAY + 1) % 7, "00:00", "23:59") + "]}}"},
                        new String[]{"second_time_range", "{\"whenTo\":{\"schedule\":[" + twoRanges + "]}}"},
                        new String[]{"no_schedule", "{\"whenTo\":{\"schedule\":[]}}"}),
                "in_range", "second_time_range");
    }

    @Test
    public void listAndSegmentIncludeAndExclude() throws Exception {
        // The expectations show the user is in list 11, list 12 and segment 21. One match in
        // include is enough, an exclude match overrides an include match, and a rule with only an
        // exclude that misses the user is still delivered.
        assertDelivered(deliver(
                        new String[]{"in_list", audience("{\"audienceId\":1,\"filters\":{\"include\":{\"listIds\":[99,11]}}}")},
                        new String[]{"in_segment", audience("{\"audienceId\":1,\"filters\":{\"include\":{\"segIds\":[21]}}}")},
                        new String[]{"not_included", audience("{\"audienceId\":1,\"filters\":{\"include\":{\"listIds\":[99],\"segIds\":[98]}}}")},
                        new String[]{"list_excluded", audience("{\"audienceId\":1,\"filters\":{\"include\":{\"segIds\":[21]},\"exclude\":{\"listIds\":[12]}}}")},
                        new String[]{"segment_excluded", audience("{\"audienceId\":1,\"filters\":{\"exclude\":{\"segIds\":[21]}}}")},
                        new String[]{"other_excluded", audience("{\"audienceId\":1,\"filters\":{\"exclude\":{\"listIds\":[99]}}}")}),
                "in_list", "in_segment", "other_excluded");
    }

    @Test
    public void eventsPerformedOrNotAndWaitUntil() throws Exception {
        // Viewed Product is the only tracked event. The sleep lets more than one second pass after
        // it, so the one-second wait of no_for_a_second_since has run out while the 3600-second
        // wait of no_for_an_hour_since has not.
        track("Viewed Product", "{\"sku\":\"S1\"}");
        Thread.sleep(1100);
        // In the expected set, the lower-case event name still matches, a "no" event passes only
        // when it was not performed, and "any" needs one matching rule where "all" needs every
        // one.
        assertDelivered(deliver(
                        new String[]{"performed", events("all", event("viewed product", "yes", 0))},
                        new String[]{"not_performed", events("all", event("Added To Cart", "yes", 0))},
                        new String[]{"no_and_not_done", events("all", event("Added To Cart", "no", 0))},
                        new String[]{"no_but_done", events("all", event("Viewed Product", "no", 0))},
                        new String[]{"no_for_a_second_since", events("all", event("Viewed Product", "yes", 0), event("Added To Cart", "no", 1))},
                        new String[]{"no_for_an_hour_since", events("all", event("Viewed Product", "yes", 0), event("Added To Cart", "no", 3600))},
                        new String[]{"any_of_two", events("any", event("Added To Cart", "yes", 0), event("Viewed Product", "yes", 0))},
                        new String[]{"all_of_two", events("all", event("Added To Cart", "yes", 0), event("Viewed Product", "yes", 0))}),
                "performed", "no_and_not_done", "no_for_a_second_since", "any_of_two");
    }

    @Test
    public void eventPayloadFiltersOfEachKeyFormAndOperator() throws Exception {
        // The payload mixes a string, a number, a string array, an array of objects and a nested
        // object, so each key form used in the filters has a value to match.
        track("Added To Cart", """
                {"name":"Blue Shirt","price":250,"tags":["sale","new"],"items":[{"sku":"S1","qty":2}],
                 "product":{"brand":"Garvatra"}}""");
        // String comparisons ignore case, as shown by "is blue shirt" and "items[].sku is s1"
        // matching Blue Shirt and S1. Price 250 passes ==, < 300 and >= 250 but fails <= 249, and
        // qty 2 fails > 5. Under "any", a filter on the absent product.color does not stop the
        // name filter from matching.
        assertDelivered(deliver(
                        new String[]{"contains", filtered("all", "name contains shirt")},
                        new String[]{"does_not_contain", filtered("all", "name doesNotContains shirt")},
                        new String[]{"is", filtered("all", "name is blue shirt")},
                        new String[]{"starts_with", filtered("all", "name startsWith blue")},
                        new String[]{"ends_with", filtered("all", "name endsWith pants")},
                        new String[]{"equal", filtered("all", "price == 250")},
                        new String[]{"not_equal", filtered("all", "price != 250")},
                        new String[]{"greater", filtered("all", "price > 300")},
                        new String[]{"less", filtered("all", "price < 300")},
                        new String[]{"at_least", filtered("all", "price >= 250")},
                        new String[]{"at_most", filtered("all", "price <= 249")},
                        new String[]{"array_item", filtered("all", "tags[] is new")},
                        new String[]{"array_item_field", filtered("all", "items[].sku is s1")},
                        new String[]{"array_item_number", filtered("all", "items[].qty > 5")},
                        new String[]{"nested_field", filtered("all", "product.brand startsWith garv")},
                        new String[]{"all_but_one", filtered("all", "price > 100", "name contains pants")},
                        new String[]{"any_one", filtered("any", "price > 1000", "name contains shirt")},
                        new String[]{"any_none", filtered("any", "price > 1000", "name is pants")},
                        new String[]{"any_but_no_nested_field", filtered("any", "product.color is blue", "name contains shirt")}),
                "contains", "is", "starts_with", "equal", "less", "at_least", "array_item", "array_item_field",
                "nested_field", "any_one", "any_but_no_nested_field");
    }

    @Test
    public void theFirstEligibleAudienceByPriorityAndTheFirstCampaignByPriority() throws Exception {
        // Widget ids here are 100 to 103, and the lower priority number wins both times.
        // by_priority gets audience 3 (priority 1) with content a3 over audience 2, and of the two
        // shared rules, id 103 with priority 1 beats id 102. first_eligible skips audience 1,
        // whose include list 99 misses the user, and falls to audience 2.
        HashMap<String, SMTWidget> widgets = deliver(
                new String[]{"by_priority", audience("{\"audienceId\":2,\"priority\":2},{\"audienceId\":3,\"priority\":1}")},
                new String[]{"first_eligible", audience("{\"audienceId\":1,\"priority\":1,\"filters\":{\"include\":{\"listIds\":[99]}}},"
                        + "{\"audienceId\":2,\"priority\":2}")},
                new String[]{"shared", "{\"priority\":2}"},
                new String[]{"shared", "{\"priority\":1}"});
        assertEquals(3, widgets.get("by_priority").getAudienceId());
        assertEquals("a3", widgets.get("by_priority").getContentId());
        assertEquals(2, widgets.get("first_eligible").getAudienceId());
        assertEquals(103, widgets.get("shared").getCampaignId());
    }

    @Test
    public void aUserInTheControlGroupIsCountedButGetsNoWidget() throws Exception {
        // A control group of 100 puts the user inside it, so whole_control_group is not delivered
        // even though its audience matches.
        assertDelivered(deliver(
                        new String[]{"whole_control_group", "{\"whomTo\":{\"controlGroup\":100,\"audience\":[{\"audienceId\":1}]}}"},
                        new String[]{"no_control_group", "{}"}),
                "no_control_group");
        // The control-group preference holds two entries, as many as there are served campaigns,
        // including the one without a control group.
        JSONArray controlGroups = new JSONArray(ContentPzTestSupport.preferences().getString("smt_content_pz_control_group_data"));
        assertEquals(2, controlGroups.length());
        Map<Integer, Integer> cgByCampaign = new HashMap<>();
        // Each stored record of event 10083 is mapped from its campaign id "mid" to its "cg"
        // value. Campaign 100 is expected with 1 and campaign 101 with 0, so both campaigns are
        // recorded and only the control-group campaign is marked.
        try (Cursor cursor = ContentPzStore.Companion.getInstance(contextRef).getReadableDatabase()
                .rawQuery("SELECT event_payload FROM events WHERE event_id = 10083", null)) {
            while (cursor.moveToNext()) {
                JSONObject payload = new JSONObject(cursor.getString(0)).getJSONObject("payload");
                cgByCampaign.put(payload.getInt("mid"), payload.getInt("cg"));
            }
        }
        assertEquals(Map.of(100, 1, 101, 0), cgByCampaign);
    }
}
