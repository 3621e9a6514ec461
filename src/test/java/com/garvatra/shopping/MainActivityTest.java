package com.garvatra.shopping;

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
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.soloader.NativeLoaderToSoLoaderDelegate;
import com.facebook.soloader.SoLoader;
import com.facebook.soloader.nativeloader.NativeLoader;
import com.pritanor.android.SdkTestSupport;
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
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The launcher activity: React Native's Java side runs (its native methods are no-ops, robolectric.properties). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<Uri> branchSessions = new ArrayList<>();
    private WeakReference<Context> contextRef;

    @Before
    public void setUp() throws Exception {
        contextRef = SdkTestSupport.freshSdk();
        SdkTestSupport.startSdk(contextRef);
        SoLoader.setInTestMode();
        NativeLoader.initIfUninitialized(new NativeLoaderToSoLoaderDelegate());
        ReflectionHelpers.setStaticField(RNBranchModule.class, "mNewIntent", true);   // a new process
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
        ShadowLooper.idleMainLooper();

        assertTrue(SMTPreferenceHelper.Companion.getAppPreferenceInstance(controller.get(), null)
                .getBoolean("optInNotificationPermission"));
        assertNotNull(SmartechInternal.getInstance(controller.get()).getPermissionCallback$smartech_prodRelease());
        assertEquals(List.of(launch), branchSessions);

        Uri next = Uri.parse("garvatra://cart");
        Intent intent = new Intent(Intent.ACTION_VIEW, next);
        controller.newIntent(intent);
        ShadowLooper.idleMainLooper();
        assertEquals(intent, controller.get().getIntent());
        assertEquals(List.of(launch, next), branchSessions);
    }

    @Test
    public void launchWithNotificationsOffShowsTheFirstOptInPageOnMainActivity() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        Robolectric.buildActivity(MainActivity.class).create().start().resume();
        ShadowLooper.idleMainLooper();

        WebView page = SdkTestSupport.optInPage();
        assertNotNull("no opt-in page", page);
        assertEquals(SMTPreferenceHelper.Companion.getAppPreferenceInstance(contextRef.get(), null).getString("optIn1Url"),
                shadowOf(page).getLastLoadedUrl());
    }
}
