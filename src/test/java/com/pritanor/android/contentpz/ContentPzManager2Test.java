/*
 * Drives ContentPzManager2 end to end under Robolectric. One test asks for widgets before the SDK
 * has been initialised and checks that they arrive only after start-up and an activity are in
 * place. The other fetches one widget on a running SDK, records a view and a click on it, and
 * reads the stored event records back. Both tests rely on the support class for starting the SDK
 * and requesting widgets.
 */
package com.pritanor.android.contentpz;

import static com.pritanor.android.SdkTestSupport.await;
import static com.pritanor.android.contentpz.ContentPzTestSupport.fetchWidgets;
import static com.pritanor.android.contentpz.ContentPzTestSupport.freshSdk;
import static com.pritanor.android.contentpz.ContentPzTestSupport.requestWidgets;
import static com.pritanor.android.contentpz.ContentPzTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;

import com.pritanor.android.Smartech;
import com.pritanor.android.contentpz.model.SMTWidget;
import com.pritanor.android.contentpz2.ContentPzStore;
import com.pritanor.android.event.SMTEventId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ContentPzManager2Test {

    @Test
    public void aFetchBeforeStartUpWaitsThenDeliversPersonalisedWidgetsToTheResumedActivity() throws Exception {
        WeakReference<Context> contextRef = freshSdk("alice");
        // In this call the type "multiple" takes its widget names from the trailing arguments and
        // leaves the single-name argument empty; the listener is keyed by the plain Activity class
        // name.
        AtomicReference<HashMap<String, SMTWidget>> delivered = requestWidgets(contextRef, "multiple", "",
                "home_banner", "cart_banner", "test_banner");
        // This is checked at once: the SDK has not been initialised yet, so the request has
        // delivered nothing.
        assertNull(delivered.get());

        Smartech.Companion.getInstance(contextRef).initializeSdk(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        await(() -> delivered.get() != null);

        // Three names were asked for but only two widgets come back. The checks then follow
        // cart_banner through its campaign and widget ids, its personalised title and message, the
        // first action button's deeplink and one custom key-value parameter.
        assertEquals(2, delivered.get().size());
        SMTWidget widget = delivered.get().get("cart_banner");
        assertEquals(501, widget.getCampaignId());
        assertEquals(2, widget.getWidgetId());
        assertEquals("Hello Alice", widget.getContent().getTitle());
        assertEquals("Deals in Pune", widget.getContent().getMessage());
        assertEquals("garvatra://shop", widget.getContent().getActionButtons().get(0).getActionDeeplink());
        assertEquals("top", widget.getCustomKeyValueParams().get("slot"));
    }

    @Test
    public void deliveryViewAndClickAreRecordedAsEvents() throws Exception {
        WeakReference<Context> contextRef = startSdk("alice");
        // With type "single" the widget name goes in the second argument and no trailing names are
        // passed.
        SMTWidget widget = fetchWidgets(contextRef, "single", "home_banner").get("home_banner");
        ContentPzManager2 manager = ContentPzManager2.Companion.getInstance(contextRef);
        manager.recordEvent(ContentPzEventType.SMT_CONTENT_PZ_VIEW_EVENT, widget, null, false);
        manager.recordEvent(ContentPzEventType.SMT_CONTENT_PZ_CLICK_EVENT, widget, null, false);

        ContentPzStore store = ContentPzStore.Companion.getInstance(contextRef);
        // Each of the three event ids is turned into its event name. The record the store returns
        // for that name must carry, inside its nested payload object, the widget's campaign id
        // under "mid", its widget name and its content id.
        for (int eventId : new int[]{10083, 10084, 10085}) {
            JSONObject payload = new JSONObject(store.getEventRecord(SMTEventId.INSTANCE.getEventName(eventId))
                    .eventPayload).getJSONObject("payload");
            assertEquals(501, payload.getInt("mid"));
            assertEquals("home_banner", payload.getString("widgetName"));
            assertEquals("c501", payload.getString("contentId"));
        }
    }
}
