/*
 * Opens the app from test-device pairing links and checks the toasts and pairing requests they
 * produce. It also checks that SDK start-up keeps test in-app rules only while the backend's
 * settings list this device's GUID. setUp resets the SDK before each test. The second test starts
 * the SDK twice with a reset in between, so the second start sees the changed GUID and whatever
 * the first start stored.
 */
package com.pritanor.android.testdevice;

import static com.pritanor.android.SdkTestSupport.drainRequests;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.activity.ComponentActivity;

import com.pritanor.android.SdkTestSupport;
import com.pritanor.android.contentpz2.ContentPzStore;
import com.pritanor.android.preference.SMTGUIDPreferenceHelper;
import com.pritanor.android.preference.SMTPreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** A pairing link's checks (a valid link pairs through MainActivity, MainActivityTest), and the test in-app rules start-up keeps. */
@RunWith(RobolectricTestRunner.class)
public class TestDeviceHandlerTest {
    /**
     * The base pairing link; each test appends authKey and appId as further query parameters.
     */
    private static final String LINK = "garvatra://smartech_sdk_td?osName=android";
    private Application app;
    private WeakReference<Context> contextRef;

    @Before
    public void setUp() throws Exception {
        contextRef = SdkTestSupport.freshSdk();
        app = RuntimeEnvironment.getApplication();
    }

    private SMTPreferenceHelper preferences() {
        return SMTPreferenceHelper.Companion.getAppPreferenceInstance(app, null);
    }

    /** The app opened from a link. */
    private void open(String link) {
        // A VIEW intent with the link as its data launches an activity. setup() runs its
        // lifecycle, and idling lets the SDK's posted link handling finish.
        Robolectric.buildActivity(ComponentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads rule ids straight from the inapp_rules table, sorted so the lists compare regardless
     * of insertion order; try-with-resources closes the cursor.
     */
    private List<String> storedRuleIds() {
        List<String> ids = new ArrayList<>();
        try (Cursor cursor = ContentPzStore.Companion.getInstance(contextRef).getReadableDatabase()
                .rawQuery("SELECT id FROM inapp_rules ORDER BY id", null)) {
            while (cursor.moveToNext()) ids.add(cursor.getString(0));
        }
        return ids;
    }

    @Test
    public void wrongAppIdOrEmptyAuthKeyShowsTheErrorAndSendsNothing() throws Exception {
        SdkTestSupport.startSdk(contextRef);
        // Counts pairing requests first, so only requests caused by these links are compared.
        long before = SdkTestSupport.pairingRequests();
        // A mismatched appId and an empty authKey are each rejected on the device with a toast,
        // and no pairing request reaches the backend.
        open(LINK + "&authKey=td-7Q2mX9kL&appId=another-shop");
        assertEquals("appId is either empty or not valid", ShadowToast.getTextOfLatestToast());
        open(LINK + "&authKey=&appId=garvatra-shop");
        assertEquals("auth key is empty", ShadowToast.getTextOfLatestToast());
        drainRequests();
        assertEquals(before, SdkTestSupport.pairingRequests());

        // A well-formed link with the wrong key is sent. The backend answers 401 with "Invalid
        // auth key for app garvatra-shop", the toast shows that message, and the device stays
        // unpaired.
        open(LINK + "&authKey=td-guessed&appId=garvatra-shop");
        drainRequests();
        assertEquals("Invalid auth key for app garvatra-shop", ShadowToast.getTextOfLatestToast());
        assertEquals(0, preferences().getInt("isThisDeviceTestDevice"));
    }

    @Test
    public void startUpKeepsTheTestRulesOfAListedDeviceOnly() throws Exception {
        // The GUID is set before start-up, and the settings list it, so start-up marks the device
        // as a test device and keeps only rule iam-test-101, recorded in smtTestIamIds as the
        // quoted, parenthesized list.
        SMTGUIDPreferenceHelper.Companion.getAppPreferenceInstance(app, null).setString("smt_guid", "5d1f3c2e-test-device-0001");
        SdkTestSupport.startSdk(contextRef);
        assertEquals(1, preferences().getInt("isThisDeviceTestDevice"));
        assertEquals("('iam-test-101')", preferences().getString("smtTestIamIds"));
        assertEquals(List.of("iam-test-101"), storedRuleIds());

        // the next run, on a device the settings no longer list
        SMTGUIDPreferenceHelper.Companion.getAppPreferenceInstance(app, null).setString("smt_guid", "9a7e0b44-other-device-0003");
        // The new GUID, set before freshSdk, is the one the next start reads. That start leaves
        // the test-device flag at 0, the id list empty and no stored rules.
        contextRef = SdkTestSupport.freshSdk();
        SdkTestSupport.startSdk(contextRef);
        assertEquals(0, preferences().getInt("isThisDeviceTestDevice"));
        assertEquals("", preferences().getString("smtTestIamIds"));
        assertEquals(List.of(), storedRuleIds());
    }
}
