/*
 * Exercises the notification opt-in flow end to end. A permission request through SmartPush or
 * SMTOptInUtility loads an opt-in page from the local backend into a web view, and the test plays
 * the page's script by calling its SmartechSDK JavaScript interface. It then checks the popup,
 * recorded events, preferences, started activities and permission prompts. Which page shows, if
 * any, depends on preference flags the tests set directly: whether page one was viewed and the
 * action taken on it, whether the system prompt was answered, whether a rationale can show, and
 * the time since the last view.
 */
package com.pritanor.android.optin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.PopupWindow;

import androidx.activity.ComponentActivity;

import com.pritanor.android.SdkTestSupport;
import com.pritanor.android.Smartech;
import com.pritanor.android.contentpz2.ContentPzStore;
import com.pritanor.android.eventdata.EventRecord;
import com.pritanor.android.inapp.InAppJsBridge;
import com.pritanor.android.optin2.OptInPopup;
import com.pritanor.android.preference.SMTPreferenceHelper;
import com.pritanor.android.smartechpush.SmartPush;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import stubs.SmartechBackend;

/** The double opt-in before the notification prompt, as the app asks for it and as its page answers. */
@RunWith(RobolectricTestRunner.class)
public class OptInTest {
    /**
     * Both pages are served by the local backend from its opt-in data folder.
     */
    private static final String FIRST_PAGE = "http://127.0.0.1:" + SmartechBackend.PORT + "/optin/first.html";
    private static final String SECOND_PAGE = "http://127.0.0.1:" + SmartechBackend.PORT + "/optin/second.html";
    /**
     * One hour in milliseconds, used to back-date optInViewedTimestamp.
     */
    private static final long HOUR = 3_600_000L;
    // how the system's prompt hands its answer back (PackageManager's hidden EXTRA_REQUEST_PERMISSIONS_*)
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private Application app;
    private WeakReference<Context> contextRef;
    private ComponentActivity activity;
    /**
     * Each status passed to the permission callback, in order: 1 is reported when notifications
     * are already on or granted, and 0 after a denial on the system prompt.
     */
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        contextRef = SdkTestSupport.freshSdk();
        app = RuntimeEnvironment.getApplication();
        SdkTestSupport.startSdk(contextRef);
        activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
    }

    private SMTPreferenceHelper preferences() {
        return SMTPreferenceHelper.Companion.getAppPreferenceInstance(app, null);
    }

    private void notificationsOff() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    }

    /** As MainActivity asks. */
    private void requestPermission() {
        // Idles the main looper so the request's posted work, including loading the opt-in page,
        // runs before the assertions.
        SmartPush.getInstance(contextRef).requestNotificationPermission(statuses::add);
        ShadowLooper.idleMainLooper();
    }

    /** What the page's JavaScript does: SmartechSDK.trackInAppAction(...). */
    private static void js(String actionId) throws Exception {
        // Fetches the bridge afresh on each call, because each request may load a new opt-in page.
        InAppJsBridge bridge = (InAppJsBridge) shadowOf(SdkTestSupport.optInPage()).getJavascriptInterface("SmartechSDK");
        bridge.trackInAppAction("{\"actionId\":\"" + actionId + "\",\"data\":{}}");
        ShadowLooper.idleMainLooper();
    }

    private PopupWindow popup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    /**
     * Reads a stored event's nested payload, or null when no event of that name was stored.
     */
    private JSONObject event(String name) throws Exception {
        EventRecord record = ContentPzStore.Companion.getInstance(contextRef).getEventRecord(name);
        return record == null ? null : new JSONObject(record.eventPayload).getJSONObject("payload");
    }

    /** The page a new request shows, from a fresh opt-in popup. */
    private String pageFor(boolean forced, boolean instant) throws Exception {
        // Forgetting the OptInPopup instance makes each call start from a new popup, so the URL
        // returned is the one this request loaded, or null when nothing loaded.
        SdkTestSupport.forget(OptInPopup.class);
        SMTOptInUtility.checkPNPermissionEnabledAndShowOptIn(app, forced, instant);
        ShadowLooper.idleMainLooper();
        return SdkTestSupport.optInPageUrl();
    }

    @Test
    public void permissionRequestShowsTheFirstOptInPageUnlessNotificationsAreOn() throws Exception {
        // Reporting permission 1 sets optInNotificationPermission. Notifications start out on, so
        // the request answers 1 and loads no page.
        SmartPush.getInstance(contextRef).updateNotificationPermission(1);
        assertTrue(preferences().getBoolean("optInNotificationPermission"));
        requestPermission();
        assertEquals(List.of(1), statuses);
        assertNull(SdkTestSupport.optInPage());

        // With notifications off, the same request loads the first page. Its popup shows only once
        // the page sends SMTInAppShowMessageInSDK, which records "opt-in viewed" with prompt 1 and
        // type manual and sets optIn1Viewed.
        notificationsOff();
        requestPermission();
        assertEquals(FIRST_PAGE, SdkTestSupport.optInPageUrl());
        js("SMTInAppShowMessageInSDK");
        assertTrue(popup().isShowing());
        JSONObject viewed = event("opt-in viewed");
        assertEquals(1, viewed.getInt("prompt"));
        assertEquals("manual", viewed.getString("requestType"));
        assertTrue(preferences().getBoolean("optIn1Viewed"));
    }

    @Test
    public void denyOnThePageClosesItAllowLeadsToTheSystemPrompt() throws Exception {
        notificationsOff();
        requestPermission();
        js("SMTInAppShowMessageInSDK");
        // Opting out on the page closes the popup, records the denied event with the page URL, and
        // asks for no system permission.
        js("SMTPushNotificationDoubleOptOut");
        assertFalse(popup().isShowing());
        assertEquals(FIRST_PAGE, event("opt-in denied").getString("promptUrl"));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        requestPermission();
        js("SMTInAppShowMessageInSDK");
        // Opting in closes the popup, records the allowed event and asks the ComponentActivity for
        // POST_NOTIFICATIONS.
        js("SMTPushNotificationDoubleOptIn");
        assertFalse(popup().isShowing());
        assertEquals(1, event("opt-in allowed").getInt("prompt"));
        PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, prompt.requestedPermissions);

        // Feeding the grant back through onRequestPermissionsResult reports status 1 and records
        // that the system prompt was answered.
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(1), statuses);
        assertTrue(preferences().getBoolean("clickedAllowOrDenyOnNativePrompt"));
    }

    @Test
    public void aPlainActivityAsksThroughAFragmentAndGetsTheAnswer() throws Exception {
        // Here the permission request reaches the plain Activity as a startActivityForResult, with
        // the requested names in the PERMISSION_NAMES extra.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        notificationsOff();
        requestPermission();
        js("SMTInAppShowMessageInSDK");
        js("SMTPushNotificationDoubleOptIn");
        Intent prompt = shadowOf(plain).getNextStartedActivityForResult().intent;
        String[] names = {Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(names, prompt.getStringArrayExtra(PERMISSION_NAMES));

        // The result mirrors the system prompt's reply; a denial is reported as status 0 and still
        // counts as an answer on the prompt.
        shadowOf(plain).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra(PERMISSION_NAMES, names)
                .putExtra(PERMISSION_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        assertEquals(List.of(0), statuses);
        assertTrue(preferences().getBoolean("clickedAllowOrDenyOnNativePrompt"));
    }

    @Test
    public void secondPageLeadsToTheSettingsOrTheSystemPrompt() throws Exception {
        notificationsOff();
        // Page one viewed, its action set to 77 (the value the comments below call allowed) and
        // the system prompt answered together select the second page.
        preferences().setBoolean("optIn1Viewed", true);
        preferences().setInt("optIn1Action", 77);
        preferences().setBoolean("clickedAllowOrDenyOnNativePrompt", true);
        requestPermission();
        assertEquals(SECOND_PAGE, SdkTestSupport.optInPageUrl());
        js("SMTInAppShowMessageInSDK");
        assertEquals(2, event("opt-in viewed").getInt("prompt"));
        // Opening settings starts the app's notification settings for this package and leaves
        // optIn2Action at 77, the same value as optIn1Action.
        js("SMTOpenAppDeviceSettings");
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals(77, preferences().getInt("optIn2Action"));

        requestPermission();
        // SMTShowNativeNotificationPrompt asks for POST_NOTIFICATIONS directly from the second
        // page.
        js("SMTShowNativeNotificationPrompt");
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // once the prompt was asked again after a denial, allowing on the second page can only open the settings
        preferences().setBoolean("smt_requested_rationale_pn_permission", true);
        requestPermission();
        js("SMTInAppShowMessageInSDK");
        js("SMTPushNotificationDoubleOptIn");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void firstPageUntilThePromptWasAnsweredAndCanNoLongerShow() throws Exception {
        notificationsOff();
        // Each step adds one more condition. The first page stays until the prompt was answered
        // and its rationale can no longer show, and only then does the second page load.
        assertEquals(FIRST_PAGE, pageFor(false, true));   // never viewed
        preferences().setBoolean("optIn1Viewed", true);
        preferences().setInt("optIn1Action", 78);
        assertEquals(FIRST_PAGE, pageFor(false, true));   // denied on the page
        preferences().setInt("optIn1Action", 77);
        assertEquals(FIRST_PAGE, pageFor(false, true));   // allowed, prompt closed without an answer
        preferences().setBoolean("clickedAllowOrDenyOnNativePrompt", true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertEquals(FIRST_PAGE, pageFor(false, true));   // denied on the prompt, which can show once more
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false);
        assertEquals(SECOND_PAGE, pageFor(false, true));
    }

    @Test
    public void cyclicOptInWaitsForItsOwnIntervalForcedOneDoesNot() throws Exception {
        notificationsOff();
        // All timestamps are back-dated from one fixed now, so each check sees an exact age; 12
        // hours is inside the one-day interval.
        long now = System.currentTimeMillis();
        preferences().setLong("optInViewedTimestamp", now - 12 * HOUR);   // optIn1Interval: 1 day
        // Not forced and still inside the interval, so nothing loads and the URL is null.
        assertNull(pageFor(false, false));
        assertEquals(FIRST_PAGE, pageFor(true, false));
        js("SMTInAppShowMessageInSDK");
        // A forced request is recorded with requestType forced even though the interval has not
        // passed.
        assertEquals("forced", event("opt-in viewed").getString("requestType"));

        preferences().setLong("optInViewedTimestamp", now - 25 * HOUR);
        // At 25 hours the one-day interval has passed. Raising optIn1Interval to 30 puts the same
        // 25-hour age back inside the interval.
        assertEquals(FIRST_PAGE, pageFor(false, false));
        preferences().setInt("optIn1Interval", 30);
        assertNull(pageFor(false, false));

        preferences().setInt("optIn1Action", 77);   // second page from here on, optIn2Interval: 3 days
        preferences().setBoolean("clickedAllowOrDenyOnNativePrompt", true);
        preferences().setLong("optInViewedTimestamp", now - 48 * HOUR);
        // 48 hours is inside the second page's three-day interval and 73 hours is past it, so only
        // the later age loads the second page.
        assertNull(pageFor(false, false));
        preferences().setLong("optInViewedTimestamp", now - 73 * HOUR);
        assertEquals(SECOND_PAGE, pageFor(false, false));
    }
}
