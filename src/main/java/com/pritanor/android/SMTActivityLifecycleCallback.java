/*
 * A single lifecycle listener for the whole process. It keeps the activity last created or resumed
 * as a weak reference, which others read through getActivity. On each activity start it marks the
 * first foreground in Smartech and, while Smartech.isAppInitialized is false, calls initializeSdk
 * again. On each resume it hands the activity's intent to TestDeviceHandler, but only when it is a
 * different Intent object from the last one handled.
 */
package com.pritanor.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.pritanor.android.testdevice.TestDeviceHandler;

import java.lang.ref.WeakReference;

/**
 * Keeps the created or resumed activity for the SDK's toasts, opt-in and widget delivery, and reruns a start-up that
 * failed when an activity starts. Registered by Smartech.initializeSdk.
 */
public final class SMTActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {
    public static final Companion Companion = new Companion();
    private static volatile SMTActivityLifecycleCallback instance;
    /**
     * Weak, so this listener never keeps a finished activity alive. It is null before the first
     * create and after the held activity is destroyed, so callers check both the reference and
     * get().
     */
    private WeakReference<Activity> activity;
    private Intent handledIntent;

    private SMTActivityLifecycleCallback() {
    }

    public static SMTActivityLifecycleCallback getInstance() {
        if (instance == null) {
            synchronized (SMTActivityLifecycleCallback.class) {
                // The second check under the lock means two threads racing past the first check
                // still build one instance. Smartech relies on that identity when it unregisters
                // and re-registers this listener.
                if (instance == null) instance = new SMTActivityLifecycleCallback();
            }
        }
        return instance;
    }

    public WeakReference<Activity> getActivity() {
        return activity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Smartech.setFirstForegroundFinished(true);
        if (!Smartech.isAppInitialized) {
            // isAppInitialized turns true only after the settings answer is stored. Until then
            // each start calls initializeSdk, which returns at once while a start-up is under way.
            Smartech.getInstance(new WeakReference<>(activity)).initializeSdk(activity.getApplication());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.activity = new WeakReference<>(activity);
        // a test-device pairing link, read once from each intent an activity is resumed with (its start's or a new one)
        Intent intent = activity.getIntent();
        if (intent != handledIntent) {
            handledIntent = intent;
            new TestDeviceHandler(new WeakReference<>(activity.getApplicationContext())).handleDeeplink(intent);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the one held. If another activity was
        // created or resumed since, that one stays.
        if (this.activity != null && this.activity.get() == activity) this.activity = null;
    }

    public static final class Companion {
        private Companion() {
        }

        public SMTActivityLifecycleCallback getInstance() {
            return SMTActivityLifecycleCallback.getInstance();
        }
    }
}
