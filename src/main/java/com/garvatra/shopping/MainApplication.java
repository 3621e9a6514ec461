/*
 * Application entry point that sets up React Native and third-party SDKs before any activity
 * starts. onCreate runs the startup hooks, then the Facebook SDK and event tracking, the native
 * library loader, and the push SDK with its plugin, install tracking, inbox-click receiver, icon
 * options and FCM token fetch, in that order. The receiver is kept in a field so onTerminate can
 * unregister it. Every two-argument registerReceiver call made on this object goes through the
 * override at the bottom.
 */
package com.garvatra.shopping;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import appevents.AppEventsTracker;

import com.facebook.FacebookSdk;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;
import com.pritanor.android.Smartech;
import com.pritanor.android.smartechpush.SmartPush;
import com.pritanor.android.smartechpush.notification.SMTNotificationOptions;
import com.reactcommunity.rndatetimepicker.RNDateTimePickerPackage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import startup.StartupHooks;

public final class MainApplication extends Application implements ReactApplication {
    private DeeplinkReceiver deeplinkReceiver;


    /**
     * Configures how React Native loads: no developer support, entry module "index", Hermes on,
     * plus the package list below.
     */
    private final ReactNativeHost nativeHost = new DefaultReactNativeHost(this) {
        private final boolean hermesEnabled = true;
        private boolean newArchEnabled;

        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the dev tools are disabled and the bundle is not fetched
            // from a development server.
            return false;
        }

        @Override
        protected List getPackages() {
            // Starts from the autolinked package list and appends the date-time picker package by
            // hand.
            ArrayList packages = new PackageList(this).getPackages();
            packages.add(new RNDateTimePickerPackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        protected Boolean isHermesEnabled() {
            return hermesEnabled;
        }

        @Override
        protected boolean isNewArchEnabled() {
            return newArchEnabled;
        }
    };

    @Override
    public ReactHost getReactHost() {
        // Wraps the same ReactNativeHost that getReactNativeHost returns.
        return DefaultReactHost.getDefaultReactHost(getApplicationContext(), getReactNativeHost(), null);
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return nativeHost;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before any SDK setup below.
        StartupHooks.onApplicationCreate(this);

        try {
            // The app name is set before the SDK is initialized; an exception anywhere in this
            // block, including from the event tracker, is printed and startup continues.
            String appName = getString(AppResourceIds.appNameResId);
            FacebookSdk.setApplicationName(appName);
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsTracker.Companion.activate(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Loads React Native's native libraries through the merged-library mapping; a failure
            // is printed, not rethrown.
            SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These push SDK calls have no try block, so an exception here propagates out of onCreate.
        Smartech instance = Smartech.Companion.getInstance(new WeakReference(getApplicationContext()));
        instance.initializeSdk(this);
        com.obranor.SmartechBasePlugin.Provider.getInstance().initialize(this);
        instance.trackAppInstallUpdateBySmartech();
        instance.setDebugLevel(1);
        // Registration goes through the override below, and the receiver is kept so onTerminate
        // can remove it.
        IntentFilter filter = new IntentFilter("com.smartech.EVENT_PN_INBOX_CLICK");
        DeeplinkReceiver receiver = new DeeplinkReceiver();
        registerReceiver(receiver, filter);
        this.deeplinkReceiver = receiver;
        final SMTNotificationOptions options = new SMTNotificationOptions(this);
        // All four notification icons use the same drawable name.
        options.setBrandLogo("ic_image");
        options.setLargeIcon("ic_image");
        options.setSmallIcon("ic_image");
        options.setPlaceHolderIcon("ic_image");
        SmartPush.Companion.getInstance(new WeakReference(this)).setNotificationOptions(options);
        try {
            // Asks for the token FCM has already issued; failures are printed and ignored.
            SmartPush.Companion.getInstance(new WeakReference(this)).fetchAlreadyGeneratedTokenFromFCM();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        DeeplinkReceiver deeplinkReceiver = this.deeplinkReceiver;
        if (deeplinkReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, so that case is ignored.
                unregisterReceiver(deeplinkReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Cleared so that a later call skips unregistering.
        this.deeplinkReceiver = null;
    }

    /**
     * Covers every two-argument call made on this Application object, including the one in
     * onCreate; when either the device or the target SDK is below 34, the flagless overload is
     * used.
     */
    @Override
    public Intent registerReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        // On API 34+ the receiver export flag is required
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return super.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        }
        return super.registerReceiver(broadcastReceiver, intentFilter);
    }
}
