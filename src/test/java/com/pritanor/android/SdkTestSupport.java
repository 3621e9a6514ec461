package com.pritanor.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.pritanor.android.contentpz.ContentPzManager;
import com.pritanor.android.contentpz.ContentPzManager2;
import com.pritanor.android.contentpz2.ContentPzStore;
import com.pritanor.android.identity.DeviceInfoManager;
import com.pritanor.android.inapp.UserAttributeManager;
import com.pritanor.android.logger.SMTLogger;
import com.pritanor.android.network.SMTRequestQueue;
import com.pritanor.android.optin2.OptInPopup;
import com.pritanor.android.settings.SmartechConfigHolder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.SmartechBackend;

/** Each Robolectric test is a fresh app process: the SDK's singletons and flags start empty, the stand-in runs. */
public final class SdkTestSupport {
    private static Context installed;

    private SdkTestSupport() {
    }

    /**
     * A new process (see {@link #newProcess()}), after the app's own start (MainApplication, created before each test)
     * has done with the stand-in. A test's first call is also a fresh install: what that start stored is gone.
     */
    public static WeakReference<Context> freshSdk() throws Exception {
        SmartechBackend.start();
        Context app = RuntimeEnvironment.getApplication();
        int answered;
        // Repeats until a drain produces no new requests. Answers can queue further requests,
        // which would otherwise land in the next test's counts.
        do {
            answered = SmartechBackend.requests().size();
            drainRequests();
        } while (SmartechBackend.requests().size() != answered);
        newProcess();
        // Each test gets a new Application object, so data is wiped on the first call only. Later
        // calls in the same test keep what the test stored.
        if (app != installed) {
            installed = app;
            app.deleteDatabase("smartech.db");
            for (String name : new String[]{"smartech_preferences", "smartech_guid_preferences"}) {
                // commit, not apply, so the cleared preferences are written before the SDK reads
                // them.
                app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
            }
        }
        return new WeakReference<>(app);
    }

    /** The SDK's singletons, flags and config start empty, as in a new process; the stand-in runs. */
    public static void newProcess() throws Exception {
        SmartechBackend.start();
        // The store is closed before its singleton is dropped, so the database is not left open
        // when the next instance opens it.
        ContentPzStore store = (ContentPzStore) getStatic(ContentPzStore.class, "instance");
        if (store != null) store.close();
        forget(Smartech.class, SMTActivityLifecycleCallback.class, DeviceInfoManager.class, ContentPzStore.class,
                ContentPzManager2.class, SmartechInternal.class, OptInPopup.class);
        setStatic(ContentPzManager.class, "INSTANCE", null);
        setStatic(UserAttributeManager.class, "INSTANCE", null);
        // Only public boolean statics are reset here; other public fields keep their values.
        for (Field field : Smartech.class.getFields()) {
            if (field.getType() == boolean.class) field.setBoolean(null, false);
        }
        setStatic(SmartechConfigHolder.class, "config", null);
        // The logger's level outlives the dropped singletons. Resetting it stops one test's
        // setDebugLevel from filtering the next test's log.
        SMTLogger.INSTANCE.setLevel(7);
    }

    /** Starts the SDK as the app does and waits for its settings. */
    public static void startSdk(WeakReference<Context> contextRef) throws InterruptedException {
        Smartech.Companion.getInstance(contextRef).initializeSdk(RuntimeEnvironment.getApplication());
        await(() -> Smartech.isAppInitialized);
    }

    /** Drops these singletons, as a new process would. */
    public static void forget(Class<?>... types) throws Exception {
        for (Class<?> type : types) setStatic(type, "instance", null);
    }

    /** Waits until every request queued so far has been answered. */
    public static void drainRequests() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // Relies on the queue running its tasks in order, so this one runs after every request
        // queued before it. After 10 s the wait returns regardless.
        SMTRequestQueue.Companion.getInstance().add(latch::countDown);
        latch.await(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (network answers arrive from another thread). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit of 10 s. The looper is idled between checks so main-thread callbacks
        // posted by network answers can run.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more idle so work posted by the step that made the condition true also runs.
        ShadowLooper.idleMainLooper();
    }

    /** How many test-device pairings the stand-in has received so far. */
    public static long pairingRequests() {
        // Counts every pairing the backend has logged since it started, so callers compare before
        // and after.
        return SmartechBackend.requests().stream().filter(r -> r.startsWith("/v3/test_device/add?")).count();
    }

    /** The double opt-in's page, null when none is up. */
    public static WebView optInPage() throws Exception {
        Field field = OptInPopup.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(OptInPopup.Companion.getInstance());
    }

    /** The URL the double opt-in's page loaded, null when none is up. */
    public static String optInPageUrl() throws Exception {
        WebView page = optInPage();
        return page == null ? null : shadowOf(page).getLastLoadedUrl();
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
