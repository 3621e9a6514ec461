/*
 * Sends an inbox-click broadcast through the application and watches both receivers: the log line
 * DeeplinkReceiver writes and the Intent given to the deeplink handler on the plug-in singleton.
 * The singleton is shared across tests, so setUp clears its handler and the log each time. Two
 * tests move the main looper's clock forward to check retries: a handler set during the retry
 * window still gets the click, and one set after it gets nothing.
 */
package com.obranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Inbox clicks, with both receivers as the app's start registers them (MainApplication, from the manifest). */
@RunWith(RobolectricTestRunner.class)
public class SmartechBasePluginTest {
    private final List<Intent> handled = new ArrayList<>();
    /**
     * Shared instance: a handler set in one test would carry into the next, which is why setUp
     * sets it back to null.
     */
    private final SmartechBasePlugin plugin = SmartechBasePlugin.Provider.getInstance();

    @Before
    public void setUp() {
        plugin.setDeeplinkHandler(null);
        ShadowLog.clear();
    }

    /**
     * The idle runs the receivers whose delivery the broadcast queued on the main looper.
     */
    private void click() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.smartech.EVENT_PN_INBOX_CLICK")
                .putExtra("deeplink", "garvatra://cart").putExtra("deeplink_source", "PN"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aClickReachesTheDeeplinkReceiverAndTheHandlerSetOnThePlugIn() {
        plugin.setDeeplinkHandler(handled::add);
        click();

        assertEquals(List.of("DeepLink: garvatra://cart from PN"),
                ShadowLog.getLogsForTag("DeeplinkReceiver").stream().map(l -> l.msg).collect(Collectors.toList()));
        // Exactly one Intent: the handler is called once per click.
        assertEquals(1, handled.size());
        assertEquals("garvatra://cart", handled.get(0).getStringExtra("deeplink"));
    }

    @Test
    public void aHandlerSetWhileThePlugInRetriesGetsTheClick() {
        click();
        // Advances the main looper's clock one second and runs every task due in that span, while
        // no handler is set.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);   // tries at 400 and 900 ms
        assertTrue(handled.isEmpty());

        plugin.setDeeplinkHandler(handled::add);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);   // the next try, at 1500 ms
        assertEquals("garvatra://cart", handled.get(0).getStringExtra("deeplink"));
    }

    @Test
    public void withoutAHandlerWithinTheRetryWindowTheClickIsDropped() {
        click();
        // Sixty seconds runs past the whole retry window, so the handler set next has nothing left
        // to receive.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);   // 27 tries, about 46 s
        plugin.setDeeplinkHandler(handled::add);
        // A second minute gives any retry still pending the chance to run, so a late delivery
        // would be caught.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(handled.isEmpty());
    }
}
