/*
 * Robolectric tests that launch MainActivity against a freshly reset SDK and check its effects
 * through state the test can read: SDK preferences, the SDK's stored permission callback, Branch
 * session broadcasts and toasts. setUp resets and starts the SDK and gets SoLoader and
 * NativeLoader ready. It then records every URI that RNBranchModule announces as a started native
 * session into branchSessions, and the tests compare that list with the intents they deliver. Each
 * lifecycle step driven through ActivityController is followed by idling the main looper, so work
 * posted to it has run before the assertions read state.
 */
package com.garvatra.shopping;

import static com.pritanor.android.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.soloader.NativeLoaderToSoLoaderDelegate;
import com.facebook.soloader.SoLoader;
import com.facebook.soloader.nativeloader.NativeLoader;
import com.pritanor.android.SdkTestSupport;
import com.pritanor.android.Smartech;
import com.pritanor.android.SmartechInternal;
import com.pritanor.android.preference.SMTPreferenceHelper;

import io.branch.rnbranch.RNBranchModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The launcher activity: React Native's Java side runs (its native methods are no-ops, robolectric.properties). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Filled by the local receiver registered in setUp, in arrival order; JUnit builds a new test
     * object per method, so the list starts empty in each test.
     */
    private final List<Uri> branchSessions = new ArrayList<>();
    private WeakReference<Context> contextRef;

    @Before
    public void setUp() throws Exception {
        // Order matters: freshSdk drops the SDK's singletons and clears its boolean flags, so it
        // must come before startSdk, which waits for isAppInitialized to turn true.
        contextRef = SdkTestSupport.freshSdk();
        SdkTestSupport.startSdk(contextRef);
        // Test mode for SoLoader and a NativeLoader delegate are set before MainActivity is
        // created, because that creation runs React Native classes that load native code.
        SoLoader.setInTestMode();
        NativeLoader.initIfUninitialized(new NativeLoaderToSoLoaderDelegate());
        ReflectionHelpers.setStaticField(RNBranchModule.class, "mNewIntent", true);   // a new process
        // Registered on the application's LocalBroadcastManager, so only local broadcasts matching
        // NATIVE_INIT_SESSION_STARTED_EVENT arrive; each one adds its URI extra to branchSessions.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                branchSessions.add(intent.getParcelableExtra(RNBranchModule.NATIVE_INIT_SESSION_STARTED_EVENT_URI));
            }
        }, new IntentFilter(RNBranchModule.NATIVE_INIT_SESSION_STARTED_EVENT));
    }

    @Test
    public void createTellsAndAsksTheSdkForNotificationsStartOpensABranchSessionANewIntentGoesToBranch() {
        Uri launch = Uri.parse("garvatra://product/42");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, launch)).create().start();
        // Without this idle, work that create and start posted to the main looper would not have
        // run when the preference, callback and session list are read.
        ShadowLooper.idleMainLooper();

        assertTrue(SMTPreferenceHelper.Companion.getAppPreferenceInstance(controller.get(), null)
                .getBoolean("optInNotificationPermission"));
        assertNotNull(SmartechInternal.getInstance(controller.get()).getPermissionCallback$smartech_prodRelease());
        // Exactly one session, for the launch URI: a missing or repeated broadcast makes the lists
        // unequal.
        assertEquals(List.of(launch), branchSessions);

        Uri next = Uri.parse("garvatra://cart");
        Intent intent = new Intent(Intent.ACTION_VIEW, next);
        // Delivers the intent to the existing activity instead of building a new one; the next
        // check shows the activity adopted it as its current intent.
        controller.newIntent(intent);
        ShadowLooper.idleMainLooper();
        assertEquals(intent, controller.get().getIntent());
        // Order is part of the check: the launch URI first, then the cart URI, with nothing else
        // in between.
        assertEquals(List.of(launch, next), branchSessions);
    }

    @Test
    public void launchWithNotificationsOffShowsTheFirstOptInPageOnMainActivity() throws Exception {
        // Notifications are switched off through the NotificationManager shadow, which should make
        // resuming MainActivity bring up the SDK's first opt-in page.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Robolectric.buildActivity(MainActivity.class).create().start().resume();
        ShadowLooper.idleMainLooper();

        // Compares the opt-in URL stored in preferences with the WebView's last loaded URL; when
        // no page is up, optInPageUrl returns null.
        assertEquals(SMTPreferenceHelper.Companion.getAppPreferenceInstance(contextRef.get(), null).getString("optIn1Url"),
                SdkTestSupport.optInPageUrl());
    }

    @Test
    public void pairingLinkOpensMainActivityAndPairsTheRunningAppOncePerIntent() throws Exception {
        Context app = contextRef.get();
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("garvatra://smartech_sdk_td?osName=android&authKey=td-7Q2mX9kL&appId=garvatra-shop"));
        // The list must hold exactly MainActivity's name, so any second activity that also matches
        // the link fails the test.
        assertEquals(List.of(MainActivity.class.getName()), app.getPackageManager().queryIntentActivities(link, 0)
                .stream().map(info -> info.activityInfo.name).collect(Collectors.toList()));
        // Baseline count, because the request log may already hold entries from earlier starts;
        // the last assertion checks a difference of one.
        long pairings = SdkTestSupport.pairingRequests();

        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        ShadowLooper.idleMainLooper();
        running.pause().newIntent(link).resume();   // as Android hands a link to the running singleTask activity
        // Polled rather than read once, because the pairing answer arrives from another thread;
        // the preference becomes 1 once the device is recorded as a test device.
        await(() -> SMTPreferenceHelper.Companion.getAppPreferenceInstance(app, null).getInt("isThisDeviceTestDevice") == 1);
        assertEquals("Device " + Smartech.Companion.getInstance(contextRef).getDeviceUniqueId()
                + " added as a test device of Garvatra Shop", ShadowToast.getTextOfLatestToast());

        running.pause().resume();   // an ordinary resume: the same link is not sent again
        // Waits for every queued request to be answered, so a resent pairing would already be
        // counted before the check.
        SdkTestSupport.drainRequests();
        assertEquals(pairings + 1, SdkTestSupport.pairingRequests());
    }
}
