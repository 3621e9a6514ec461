package com.garvatra.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkReceiverTest {
    private static final String ACTION = "com.smartech.EVENT_PN_INBOX_CLICK";

    private List<String> deliver(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        ShadowLog.clear();
        context.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        return ShadowLog.getLogsForTag("DeeplinkReceiver").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void logsDeeplinkWithSourceAndCustomPayload() {
        List<String> logs = deliver(new Intent(ACTION)
                .putExtra("deeplink", "garvatra://cart")
                .putExtra("deeplink_source", "PN")
                .putExtra("custom_payload", "{\"offer\":\"10\"}"));
        assertEquals(List.of("DeepLink: garvatra://cart from PN", "CustomPayload: {\"offer\":\"10\"}"), logs);
    }

    @Test
    public void logsNothingForEmptyExtras() {
        assertTrue(deliver(new Intent(ACTION).putExtra("deeplink", "").putExtra("custom_payload", "")).isEmpty());
        assertTrue(deliver(new Intent(ACTION)).isEmpty());
    }
}
