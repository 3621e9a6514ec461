/*
 * Checks that the content rules fetched at SDK start-up replace the rules stored before, rather
 * than adding to them, on a device flagged as a test device.
 */
package com.pritanor.android.contentpz;

import static com.pritanor.android.SdkTestSupport.await;
import static com.pritanor.android.contentpz.ContentPzTestSupport.freshSdk;
import static com.pritanor.android.contentpz.ContentPzTestSupport.preferences;
import static com.pritanor.android.contentpz.ContentPzTestSupport.rule;
import static com.pritanor.android.contentpz.ContentPzTestSupport.serveRules;
import static org.junit.Assert.assertArrayEquals;

import android.content.Context;

import com.pritanor.android.Smartech;
import com.pritanor.android.preference.SMTGUIDPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContentPzManagerTest {

    @Test
    public void rulesFetchedAtStartUpReplaceTheStoredOnesAndTestRulesNameThisDevice() throws Exception {
        WeakReference<Context> contextRef = freshSdk("alice");
        // The guid and the test-device flag are both set before start-up; the expected ids below
        // include test_banner next to the two regular widgets.
        SMTGUIDPreferenceHelper.Companion.getAppPreferenceInstance(RuntimeEnvironment.getApplication(), null)
                .setString("smt_guid", "test-guid-1");
        preferences().setInt("isThisDeviceTestDevice", 1);
        // A stale rule is stored before start-up, so its disappearance shows that the fetched
        // rules have replaced it.
        serveRules(contextRef, rule(999, "stale_banner", "{}"));
        ContentPzManager2 manager = ContentPzManager2.Companion.getInstance(contextRef);

        Smartech.Companion.getInstance(contextRef).initializeSdk(RuntimeEnvironment.getApplication());
        // The wait is on the stale widget going away, not on ids appearing, because the served
        // stale rule makes the id list non-empty from the start.
        await(() -> !Arrays.asList(manager.getWidgetIds()).contains("stale_banner"));

        String[] widgets = manager.getWidgetIds();
        // The ids are sorted in place because the manager's order of ids is not relied on.
        Arrays.sort(widgets);
        assertArrayEquals(new String[]{"cart_banner", "home_banner", "test_banner"}, widgets);
    }
}
