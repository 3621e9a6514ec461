package com.pritanor.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.pritanor.android.testdevice.TestDeviceHandler;

import java.lang.ref.WeakReference;

/** Keeps the created or resumed activity for the SDK's toasts, opt-in and widget delivery. Registered by Smartech.initializeSdk. */
public final class SMTActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {
    public static final Companion Companion = new Companion();
    private static volatile SMTActivityLifecycleCallback instance;
    private WeakReference<Activity> activity;

    private SMTActivityLifecycleCallback() {
    }

    public static SMTActivityLifecycleCallback getInstance() {
        if (instance == null) {
            synchronized (SMTActivityLifecycleCallback.class) {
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
        // a test-device pairing link; handled once the activity is in front, where its toasts show
        new Handler(Looper.getMainLooper()).post(() ->
                new TestDeviceHandler(new WeakReference<>(activity.getApplicationContext())).handleDeeplink(activity.getIntent()));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Smartech.setFirstForegroundFinished(true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.activity = new WeakReference<>(activity);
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
