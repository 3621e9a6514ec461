/*
 * Drives an InAppJsBridge the way an in-app page's script would, by calling trackInAppAction with
 * JSON actions, and checks where each action lands: the event store, the personalization config
 * handed back to the renderer, click broadcasts, the app's custom HTML listener and started
 * activities. setUp resets and starts the SDK before it builds an activity, so the bridge sees a
 * started SDK and a live activity. The single test runs its actions in a fixed order because later
 * steps read what earlier ones stored: the personalization request reads back the event and the
 * profile recorded just before it.
 */
package com.pritanor.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;

import com.pritanor.android.SdkTestSupport;
import com.pritanor.android.Smartech;
import com.pritanor.android.contentpz2.ContentPzStore;
import com.pritanor.android.eventdata.EventData;
import com.pritanor.android.preference.SMTPreferenceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** What an in-app page's JavaScript reaches through the SmartechSDK interface. */
@RunWith(RobolectricTestRunner.class)
public class InAppJsBridgeTest {
    /**
     * Rebuilt in setUp before each test.
     */
    private Application app;
    private WeakReference<Context> contextRef;
    private ComponentActivity activity;

    /** An in-app renderer's side of the bridge. */
    private static final class Renderer implements InAppRecorder {
        final List<String> clicks = new ArrayList<>();
        /**
         * The last config passed to onConfigFetched; null until a personalization action has run.
         */
        JSONObject config;

        @Override public void flushEvents() { }
        @Override public void recordInAppEvent(int eventType, EventData rule, String payload) { clicks.add(eventType + " " + rule.getAppId() + " " + payload); }
        @Override public void onEventsFetched(JSONArray events) { }
        @Override public void onConfigFetched(JSONObject config) { this.config = config; }
        @Override public void setTrackingEnabled(boolean enabled) { }
    }

    /** The app's custom HTML listener. */
    private static final class AppListener implements InAppCustomHTMLListener {
        /**
         * One entry per listener call in arrival order, either "click <deeplink>" or "payload
         * <slot>", so the test also checks that the click callback comes before the payload
         * callback.
         */
        final List<String> calls = new ArrayList<>();

        @Override public void customHTMLCallback(HashMap<String, Object> payload) { calls.add("payload " + payload.get("slot")); }
        @Override public void onCustomHtmlInAppClick(String deeplink, String customPayload) { calls.add("click " + deeplink); }
    }

    @Before
    public void setUp() throws Exception {
        // startSdk runs on the reference that freshSdk returned, so the SDK is reset before it
        // starts.
        contextRef = SdkTestSupport.freshSdk();
        app = RuntimeEnvironment.getApplication();
        SdkTestSupport.startSdk(contextRef);
        // setup() takes the activity through create, start and resume, so it can start activities,
        // and the shadow records them.
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
    }

    /**
     * Builds the page's action envelope. data is spliced in raw, so it must be the body of a JSON
     * object without its braces, e.g. action("X", "\"a\":1") gives
     * {"actionId":"X","data":{"a":1}}.
     */
    private static String action(String actionId, String data) {
        return "{\"actionId\":\"" + actionId + "\",\"data\":{" + data + "}}";
    }

    /**
     * The most recent broadcast the application sent; get throws IndexOutOfBoundsException when
     * none was sent.
     */
    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void eachPageActionReachesItsEffect() throws Exception {
        // The rule's customPayload is itself a JSON string, so the escaped quotes parse to
        // {"offer":"SUMMER"}, which the click broadcast later merges with the page's own payload.
        EventData rule = new EventDataParser().parse(new JSONObject("{\"id\":\"iam-7\",\"customPayload\":\"{\\\"offer\\\":\\\"SUMMER\\\"}\"}")).get(0);
        Renderer renderer = new Renderer();
        AppListener listener = new AppListener();
        InAppJsBridge bridge = new InAppJsBridge(activity, rule, null, renderer, listener);
        // getSmartechSDKData returns a JSON string naming the app and device, and the guid is
        // compared with the SDK's own device id.
        JSONObject sdkData = new JSONObject(bridge.getSmartechSDKData());
        assertEquals("garvatra-shop", sdkData.getString("appId"));
        assertEquals(Smartech.Companion.getInstance(contextRef).getDeviceUniqueId(), sdkData.getString("guid"));

        // Tracking an event stores it in ContentPzStore under its name, with the page's payload
        // nested under "payload".
        bridge.trackInAppAction(action("SMTInAppTrackEventViaSDK", "\"eventName\":\"wishlist add\",\"payload\":{\"sku\":\"TS-42\"}"));
        String stored = ContentPzStore.Companion.getInstance(contextRef).getEventRecord("wishlist add").eventPayload;
        assertEquals("TS-42", new JSONObject(stored).getJSONObject("payload").getString("sku"));

        // The profile push is checked through the personalization request that follows. That
        // request names the stored event and the user-attribute module, the renderer's config
        // returns them in the requested order, and profile keys come back upper-cased (first_name
        // becomes FIRST_NAME).
        bridge.trackInAppAction(action("SMTInAppProfilePushViaSDK", "\"payload\":{\"first_name\":\"Asha\"}"));
        bridge.trackInAppAction(action("SMTInAppGetPersonalizationPayload",
                "\"payload\":{\"eventNames\":[\"wishlist add\",\"" + UserAttributeManager.Companion.getModuleName() + "\"]}"));
        JSONArray events = renderer.config.getJSONObject("data").getJSONArray("events");
        assertEquals("TS-42", events.getJSONObject(0).getJSONObject("payload").getString("sku"));
        assertEquals("Asha", events.getJSONObject(1).getJSONObject("payload").getString("FIRST_NAME"));

        // A custom-scheme deeplink is broadcast as a click. The broadcast carries the link, the
        // InAppMessage source, and the rule's custom payload merged with the page's (offer from
        // the rule, slot from the page). The renderer records event type 42 for rule iam-7.
        bridge.trackInAppAction(action("SMTInAppClick", "\"deeplink\":\"garvatra://product/42\",\"payload\":{\"slot\":\"banner\"}"));
        Intent click = lastBroadcast();
        assertEquals("com.smartech.EVENT_PN_INBOX_CLICK", click.getAction());
        assertEquals("garvatra://product/42", click.getStringExtra("deeplink"));
        assertEquals("InAppMessage", click.getStringExtra("deeplink_source"));
        JSONObject customPayload = new JSONObject(click.getStringExtra("custom_payload"));
        assertEquals("SUMMER", customPayload.getString("offer"));
        assertEquals("banner", customPayload.getString("slot"));
        assertEquals(List.of("42 iam-7 garvatra://product/42"), renderer.clicks);
        assertEquals(List.of("click garvatra://product/42", "payload banner"), listener.calls);

        // a web link the SDK opens itself, keeping its campaign as the attribution
        bridge.trackInAppAction(action("SMTInAppClick", "\"deeplink\":\"https://garvatra.example/sale?utm_campaign=summer sale\""));
        // The activity start shows up only after the main looper runs, so the looper is idled for
        // up to 100 ms. The started URI percent-encodes the space as %20, while the stored
        // attribution keeps the decoded "summer sale".
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("https://garvatra.example/sale?utm_campaign=summer%20sale",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The click broadcast still goes out, but with an empty deeplink, because the SDK opened
        // the link itself.
        assertEquals("", lastBroadcast().getStringExtra("deeplink"));
        assertEquals("summer sale", new JSONObject(SMTPreferenceHelper.Companion.getAppPreferenceInstance(app, null)
                .getString("smt_attribution_params")).getString("utm_campaign"));
    }
}
