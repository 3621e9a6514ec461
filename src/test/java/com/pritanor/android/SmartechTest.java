/*
 * Starts each test from freshSdk, which resets the SDK's singletons and, on the first call per
 * application, deletes its database and preferences. Tests start the SDK the way the app does
 * through start(), then read results from preferences, the backend's request log, the events table
 * of ContentPzStore and the activity lifecycle callback. Covered: settings fetched once and
 * stored, a base URL taken from config and a failed start rerun when an activity starts, install
 * and update events, the debug level as a log filter, and events tracked before start-up stored
 * once it is done.
 */
package com.pritanor.android;

import static com.pritanor.android.SdkTestSupport.await;
import static com.pritanor.android.SdkTestSupport.drainRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.util.Log;

import com.pritanor.android.contentpz2.ContentPzStore;
import com.pritanor.android.eventdata.EventRecord;
import com.pritanor.android.identity.DeviceInfoManager;
import com.pritanor.android.logger.SMTLogger;
import com.pritanor.android.preference.SMTGUIDPreferenceHelper;
import com.pritanor.android.preference.SMTPreferenceHelper;
import com.pritanor.android.settings.SmartechConfigHolder;
import com.pritanor.android.utility.config.SmartechConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import stubs.SmartechBackend;

@RunWith(RobolectricTestRunner.class)
public class SmartechTest {
    private Application app;
    private WeakReference<Context> contextRef;

    @Before
    public void setUp() throws Exception {
        contextRef = SdkTestSupport.freshSdk();
        app = RuntimeEnvironment.getApplication();
    }

    /** As MainApplication starts it. */
    private Smartech start() {
        // Calls initializeSdk without waiting for it; tests that need a finished start await
        // isAppInitialized themselves.
        Smartech smartech = Smartech.Companion.getInstance(contextRef);
        smartech.initializeSdk(app);
        return smartech;
    }

    private SMTPreferenceHelper preferences() {
        return SMTPreferenceHelper.Companion.getAppPreferenceInstance(app, null);
    }

    private static long settingsRequests() {
        // Counts only settings requests for this app id; tests subtract a count taken earlier,
        // since the log may already hold requests from earlier starts.
        return SmartechBackend.requests().stream().filter(r -> r.startsWith("/v1/sdk/settings?appId=garvatra-shop&")).count();
    }

    private long storedEvents() {
        // Row count of the events table, for example 1 after the install event and 2 after the
        // update event.
        return DatabaseUtils.queryNumEntries(ContentPzStore.Companion.getInstance(contextRef).getReadableDatabase(), "events");
    }

    @Test
    public void startUpStoresTheBackendSettingsOnce() throws Exception {
        long before = settingsRequests();
        Smartech smartech = start();
        String guid = smartech.getDeviceUniqueId();
        await(() -> Smartech.isAppInitialized);
        // The settings delta of 1 checked below shows that this second start, made after
        // initialisation, fetches nothing again.
        smartech.initializeSdk(app);   // the plug-in starts it a second time
        // Waits for queued requests, so a second settings request would already show up in the
        // count.
        drainRequests();

        assertEquals(1, settingsRequests() - before);
        assertEquals("garvatra-shop", smartech.getAppID());
        // The GUID read before start-up had finished is the same one later stored in the GUID
        // preferences.
        assertEquals(guid, SMTGUIDPreferenceHelper.Companion.getAppPreferenceInstance(app, null).getString("smt_guid", ""));
        SMTPreferenceHelper preferences = preferences();
        assertEquals("http://127.0.0.1:18090/", preferences.getString("SMT_BASE_URL_INAPP_LIST_SEG"));
        assertEquals("http://127.0.0.1:18090/content/", preferences.getString("SMT_BASE_URL_APP_CONTENT_PZ_DISPLAY"));
        assertEquals("http://127.0.0.1:18090/", preferences.getString("SMT_BASE_URL_ADD_TEST_DEVICE"));
        assertEquals(41027, preferences.getInt("smt_client_id"));
        assertEquals("p4n3lK3yGarvatra2024", preferences.getString("sConfigPanelPassKey"));
        assertTrue(preferences.getBoolean("userAttrEnabled"));
        assertEquals(30, preferences.getInt("userAttrSyncInterval"));
        assertEquals("[\"FIRST_NAME\",\"CITY\",\"TIER\"]", preferences.getString("userAttrAttributeIds"));
        assertEquals("http://127.0.0.1:18090/optin/first.html", preferences.getString("optIn1Url"));
        assertEquals(3, preferences.getInt("optIn2Interval"));

        // setup takes the activity through create, start and resume; the lifecycle callback then
        // holds it behind a weak reference.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity, SMTActivityLifecycleCallback.getInstance().getActivity().get());
        assertTrue(Smartech.isFirstForegroundFinished());
    }

    @Test
    public void theBackendIsWhereTheConfigSaysAndAFailedStartRunsAgainWhenAnActivityStarts() throws Exception {
        // Config sends the backend to a different path: the settings request goes there, as its
        // path prefix shows, and start-up does not finish, so the flag stays false and no base URL
        // is stored.
        SmartechConfigHolder.instance.setConfig(
                new SmartechConfig("http://127.0.0.1:18090/elsewhere/", "garvatra-shop", null, null, false, false, false));
        Smartech smartech = start();
        drainRequests();

        assertTrue(SmartechBackend.requests().stream().anyMatch(r -> r.startsWith("/elsewhere/v1/sdk/settings?")));
        assertFalse(Smartech.isAppInitialized);
        // A key that was never stored reads back here as an empty string, not null.
        assertEquals("", preferences().getString("SMT_BASE_URL_INAPP_LIST_SEG"));

        // the backend answers again: the next activity start reruns start-up and the events tracked meanwhile are stored
        smartech.trackEvent("added to cart", new HashMap<>());
        SmartechConfigHolder.instance.setConfig(
                new SmartechConfig("http://127.0.0.1:18090/", "garvatra-shop", null, null, false, false, false));
        // After the config is pointed back at a working path, starting an activity reruns
        // start-up, and the wait below depends on that.
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> Smartech.isAppInitialized);
        assertEquals("http://127.0.0.1:18090/", preferences().getString("SMT_BASE_URL_INAPP_LIST_SEG"));
        assertNotNull(ContentPzStore.Companion.getInstance(contextRef).getEventRecord("added to cart"));
    }

    @Test
    public void installThenNothingThenUpdate() throws Exception {
        // The mutable package info lets the test change the version code the SDK reads.
        PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.setLongVersionCode(3);
        Smartech smartech = start();
        smartech.trackAppInstallUpdateBySmartech();
        assertNotNull(ContentPzStore.Companion.getInstance(contextRef).getEventRecord("first app launch"));

        // Same version code as before, so this call adds nothing and the table keeps one row.
        smartech.trackAppInstallUpdateBySmartech();
        assertEquals(1, storedEvents());

        packageInfo.setLongVersionCode(4);
        // Dropping DeviceInfoManager makes the next call read version 4 again, which yields one
        // "app update" row and two rows in total.
        SdkTestSupport.forget(DeviceInfoManager.class);   // the next run of the app
        smartech.trackAppInstallUpdateBySmartech();
        assertEquals(2, storedEvents());
        assertNotNull(ContentPzStore.Companion.getInstance(contextRef).getEventRecord("app update"));
    }

    @Test
    public void debugLevelIsStoredAndFiltersTheLog() {
        // Stores the level and sets the logger's threshold: with WARN (5), the INFO (4) line below
        // is dropped and the WARN line passes.
        Smartech.Companion.getInstance(contextRef).setDebugLevel(Log.WARN);
        // Cleared after setDebugLevel so that lines it logs itself don't count.
        ShadowLog.clear();
        SMTLogger.INSTANCE.i("SmartechTest", "hidden");
        SMTLogger.INSTANCE.w("SmartechTest", "shown");

        assertEquals(Log.WARN, preferences().getInt("smt_debug_level"));
        List<String> logged = ShadowLog.getLogsForTag("SmartechTest").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals(List.of("shown"), logged);
    }

    @Test
    public void eventsTrackedBeforeStartUpAreStoredOnceTheSdkIsReady() throws Exception {
        Smartech smartech = Smartech.Companion.getInstance(contextRef);
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("sku", "TS-42");
        smartech.trackEvent("added to cart", payload);
        // Before initializeSdk the store holds no record, so the event is kept somewhere else
        // until start-up ends.
        assertNull(ContentPzStore.Companion.getInstance(contextRef).getEventRecord("added to cart"));

        smartech.initializeSdk(app);
        await(() -> Smartech.isAppInitialized);
        EventRecord record = ContentPzStore.Companion.getInstance(contextRef).getEventRecord("added to cart");
        // The stored payload is JSON whose "payload" object carries the tracked map, so "sku"
        // comes back as "TS-42".
        assertEquals("TS-42", new JSONObject(record.eventPayload).getJSONObject("payload").getString("sku"));
    }
}
