/*
 * Helpers for the content tests that start the SDK for a given identity, build content rules, hand
 * them to the manager as a backend answer would, and request widgets with a listener keyed by an
 * activity class. Tests call freshSdk or startSdk first, then serveRules, then fetchWidgets or
 * requestWidgets. Settings go through the app preference instance returned by preferences().
 */
package com.pritanor.android.contentpz;

import static com.pritanor.android.SdkTestSupport.await;

import android.app.Activity;
import android.content.Context;

import com.pritanor.android.SdkTestSupport;
import com.pritanor.android.Smartech;
import com.pritanor.android.contentpz.model.SMTWidget;
import com.pritanor.android.network.SMTHttpRequestClient;
import com.pritanor.android.network.models.SMTRequest;
import com.pritanor.android.preference.SMTPreferenceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/** Start-up as the app runs it, content rules as the backend answers them, widget fetches as an activity makes them. */
public final class ContentPzTestSupport {
    /**
     * Calendar numbers Sunday 1 through Saturday 7; adding 6 modulo 7 gives Sunday 0 and Saturday
     * 6, the day numbering the schedules built here use.
     */
    static final int TODAY = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 6) % 7;

    private ContentPzTestSupport() {
    }

    /** A fresh SDK whose user is this identity ("" for none). */
    public static WeakReference<Context> freshSdk(String identity) throws Exception {
        WeakReference<Context> contextRef = SdkTestSupport.freshSdk();
        // The identity is written straight into preferences, so it is set before initializeSdk is
        // called, whether by the test or by startSdk.
        preferences().setString("smt_user_identity", identity);
        return contextRef;
    }

    /** Starts the SDK and waits for its start-up fetches: user attributes, content rules, lists and segments. */
    public static WeakReference<Context> startSdk(String identity) throws Exception {
        WeakReference<Context> contextRef = freshSdk(identity);
        Smartech.Companion.getInstance(contextRef).initializeSdk(RuntimeEnvironment.getApplication());
        // A non-empty widget id list shows that the start-up content rules have been stored, so
        // tests can fetch widgets at once.
        await(() -> Smartech.isUserAttributesApiFinished && Smartech.isListAndSegmentApiFinished
                && ContentPzManager2.Companion.getInstance(contextRef).getWidgetIds().length > 0);
        return contextRef;
    }

    public static SMTPreferenceHelper preferences() {
        return SMTPreferenceHelper.Companion.getAppPreferenceInstance(RuntimeEnvironment.getApplication(), null);
    }

    /** The backend's content answer with these regular rules, through the network layer's parser. */
    static void serveRules(WeakReference<Context> contextRef, JSONObject... rules) throws Exception {
        // The rules go under the cpzRules_v1 key and are parsed by CampaignRulesParser from a
        // status-200 CONTENT_PZ response. The result is passed to ContentPzManager's success
        // handler, and the tests then read the widgets through ContentPzManager2.
        String body = new JSONObject().put("cpzRules_v1", new JSONArray(rules)).toString();
        ContentPzManager.Companion.getInstance(contextRef).onResponseSuccess(new CampaignRulesParser()
                .parseResponse(new SMTHttpRequestClient.NetworkResponse(SMTRequest.SMTApiTypeID.CONTENT_PZ, body, 200)));
    }

    /** A rule shown on this widget every day, all day, with contents for audiences 1 to 3; `changes` replace its keys. */
    static JSONObject rule(int id, String widget, String changes) throws Exception {
        JSONArray schedule = new JSONArray();
        // There is one all-day entry for each day index 0 to 6, so the default schedule never
        // excludes a day.
        for (int day = 0; day < 7; day++) schedule.put(day(day, "00:00", "23:59"));
        // The defaults are priority 1, dates from 2020 to 2099, audience 1 only, and contents a1
        // to a3 keyed by audience id, so a changed whomTo can select a different content.
        JSONObject rule = new JSONObject("""
                {"campaignType":"regular","priority":1,"fromDate":"2020-01-01 00:00:00","toDate":"2099-12-31 23:59:59",
                 "whomTo":{"audience":[{"audienceId":1}]},
                 "whatTo":{"content":[{"audienceId":1,"contentId":"a1"},{"audienceId":2,"contentId":"a2"},
                                      {"audienceId":3,"contentId":"a3"}]}}""")
                .put("id", id).put("campaignName", widget).put("whenTo", new JSONObject().put("schedule", schedule))
                .put("whereTo", new JSONObject("{\"trigger\":[{\"widgetId\":" + id + "}]}"));
        // The trigger carries the rule id as widget id, and the widget name appears both here and
        // as campaignName.
        rule.getJSONObject("whereTo").getJSONArray("trigger").getJSONObject(0).put("widgetName", widget);
        JSONObject replaced = new JSONObject(changes);
        // Each key of changes replaces its whole top-level value. {"priority":2} changes only the
        // priority, while a whomTo key drops the default audience list, because nothing is merged
        // into nested objects.
        for (Iterator<String> keys = replaced.keys(); keys.hasNext(); ) {
            String key = keys.next();
            rule.put(key, replaced.get(key));
        }
        return rule;
    }

    static JSONObject day(int day, String from, String to) throws Exception {
        // Builds one schedule entry: a day index with a single from-to range, which callers may
        // extend by adding to its time array.
        return new JSONObject().put("day", day).put("time", new JSONArray().put(new JSONObject().put("from", from).put("to", to)));
    }

    /** Asks for widgets as the resumed activity does; the listener's widgets arrive in the returned reference. */
    static AtomicReference<HashMap<String, SMTWidget>> requestWidgets(WeakReference<Context> contextRef, String type,
            String name, String... names) {
        AtomicReference<HashMap<String, SMTWidget>> delivered = new AtomicReference<>();
        HashMap<String, SMTWidgetListener> listeners = new HashMap<>();
        // The only listener is keyed by the plain Activity class name, the class Robolectric
        // builds in these tests, and it stores whatever widget map the manager hands it.
        listeners.put(Activity.class.getName(), delivered::set);
        ContentPzManager2.Companion.getInstance(contextRef).fetchWidget(type, name, names, listeners);
        return delivered;
    }

    static HashMap<String, SMTWidget> fetchWidgets(WeakReference<Context> contextRef, String type, String name,
            String... names) throws Exception {
        // setup() takes the activity through create, start and resume before the request is made.
        Robolectric.buildActivity(Activity.class).setup();
        AtomicReference<HashMap<String, SMTWidget>> delivered = requestWidgets(contextRef, type, name, names);
        // Blocks until the listener has set a map.
        await(() -> delivered.get() != null);
        return delivered.get();
    }
}
