package com.garvatra.shopping;

import static com.pritanor.android.SdkTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.FacebookSdk;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.facebook.soloader.NativeLoaderToSoLoaderDelegate;
import com.facebook.soloader.SoLoader;
import com.facebook.soloader.nativeloader.NativeLoader;
import com.pritanor.android.SdkTestSupport;
import com.pritanor.android.Smartech;
import com.pritanor.android.SmartechInternal;
import com.pritanor.android.preference.SMTPreferenceHelper;
import com.pritanor.android.smartechpush.notification.SMTNotificationOptions;
import com.pritanor.android.smartechpush.notification.SMTPNUtility;

import io.branch.rnbranch.RNBranchModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.util.TreeMap;
import java.util.stream.Collectors;

import stubs.SmartechBackend;

/**
 * The app's start (the README's start command): the SDK backend's stand-in runs, Robolectric creates MainApplication
 * from the manifest and launches MainActivity (React Native's native methods are no-ops, robolectric.properties, so no
 * JavaScript runs), and this prints what the app did. Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AppStart {

    @Test
    public void start() throws Exception {
        SdkTestSupport.newProcess();
        System.out.println("SDK backend stand-in on http://127.0.0.1:" + SmartechBackend.PORT + "/");
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        await(() -> Smartech.isAppInitialized);
        Smartech smartech = Smartech.Companion.getInstance(new WeakReference<>(app));

        System.out.println("Facebook SDK initialised: " + FacebookSdk.isInitialized() + ", app id "
                + FacebookSdk.getApplicationId() + ", app name " + FacebookSdk.getApplicationName()
                + ", app events tracked: " + ActivityLifecycleTracker.isTracking());
        System.out.println("Smartech SDK initialised with app id " + smartech.getAppID() + ", GUID "
                + smartech.getDeviceUniqueId());
        System.out.println("  asked the stand-in: " + SmartechBackend.requests());
        System.out.println("  settings stored: " + new TreeMap<>(app.getSharedPreferences("smartech_preferences",
                Context.MODE_PRIVATE).getAll()));
        System.out.println("Receivers of com.smartech.EVENT_PN_INBOX_CLICK: " + shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.smartech.EVENT_PN_INBOX_CLICK"))
                .map(w -> w.broadcastReceiver.getClass().getName()).collect(Collectors.toList()));
        SMTNotificationOptions options = SMTPNUtility.INSTANCE.getNotificationOptions(app);
        System.out.println("Notification options: brand logo " + options.getBrandLogo() + ", large icon "
                + options.getLargeIcon() + ", small icon " + options.getSmallIcon() + ", placeholder "
                + options.getPlaceHolderIcon());

        SoLoader.setInTestMode();
        NativeLoader.initIfUninitialized(new NativeLoaderToSoLoaderDelegate());
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("Branch session started with the launch URI "
                        + intent.getParcelableExtra(RNBranchModule.NATIVE_INIT_SESSION_STARTED_EVENT_URI));
            }
        }, new IntentFilter(RNBranchModule.NATIVE_INIT_SESSION_STARTED_EVENT));
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);   // a new user's
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("garvatra://product/42"))).create().start().get();
        ShadowLooper.idleMainLooper();
        System.out.println("MainActivity created and started; the SDK was told notifications are granted: "
                + SMTPreferenceHelper.Companion.getAppPreferenceInstance(app, null).getBoolean("optInNotificationPermission")
                + ", and asked for the permission: "
                + (SmartechInternal.getInstance(activity).getPermissionCallback$smartech_prodRelease() != null));
        System.out.println("Notifications are off: the opt-in page loaded on MainActivity: " + SdkTestSupport.optInPageUrl());
    }
}
