/*
 * Uses lazy application loading, so the test resets SDK state before MainApplication is first
 * fetched, and the app's start then runs against that reset state. It waits for isAppInitialized
 * and checks what start left behind: the Facebook SDK initialised with its name, id and lifecycle
 * tracking, the SDK's app id, client id and debug level, the receivers for the inbox-click action,
 * the notification small icon, and an empty push token.
 */
package com.garvatra.shopping;

import static com.pritanor.android.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.obranor.InboxClickReceiver;
import com.pritanor.android.SdkTestSupport;
import com.pritanor.android.Smartech;
import com.pritanor.android.preference.SMTPreferenceHelper;
import com.pritanor.android.smartechpush.notification.SMTPNUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.stream.Collectors;

/** The app's start, as Android runs it: Robolectric creates MainApplication from the manifest once the stand-in runs. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MainApplicationTest {

    @Test
    public void startInitialisesFacebookTheSdkAndThePlugInAndRegistersTheInboxClickReceivers() throws Exception {
        // Has to come before getApplication: under lazy loading that call creates MainApplication
        // and runs its start, so resetting later would wipe what start set.
        SdkTestSupport.newProcess();
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        WeakReference<Context> contextRef = new WeakReference<>(app);
        // Start-up finishes asynchronously, so the checks below wait on this flag first.
        await(() -> Smartech.isAppInitialized);

        assertTrue(FacebookSdk.isInitialized());
        assertEquals("Garvatra", FacebookSdk.getApplicationName());
        assertEquals("garvatra-facebook-app-id", FacebookSdk.getApplicationId());
        assertTrue(ActivityLifecycleTracker.isTracking());

        SMTPreferenceHelper preferences = SMTPreferenceHelper.Companion.getAppPreferenceInstance(app, null);
        assertEquals("garvatra-shop", Smartech.Companion.getInstance(contextRef).getAppID());
        assertEquals(41027, preferences.getInt("smt_client_id"));
        assertEquals(1, preferences.getInt("smt_debug_level"));

        // Collects the classes of every receiver whose filter has the inbox-click action into a
        // set, so repeated registrations of one class collapse; the check then needs exactly these
        // two classes.
        Set<Class<?>> receivers = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.smartech.EVENT_PN_INBOX_CLICK"))
                .map(w -> w.broadcastReceiver.getClass()).collect(Collectors.toSet());
        assertEquals(Set.of(DeeplinkReceiver.class, InboxClickReceiver.class), receivers);

        assertEquals("ic_image", SMTPNUtility.INSTANCE.getNotificationOptions(app).getSmallIcon());
        // no FirebaseApp here: the token fetch fails inside the start's try and leaves no token
        assertEquals("", preferences.getString("push_token_current"));
    }
}
