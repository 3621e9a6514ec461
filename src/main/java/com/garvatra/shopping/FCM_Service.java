/*
 * Relays Firebase messaging events to the SmartPush singleton: incoming message data goes to its
 * notification handler, and each new registration token is stored as the device push token.
 */
package com.garvatra.shopping;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pritanor.android.smartechpush.SmartPush;

import java.lang.ref.WeakReference;

public final class FCM_Service extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        SmartPush smartPush = SmartPush.Companion.getInstance(new WeakReference<>(getApplicationContext()));
        // Only the data map is forwarded, as its toString text; any notification block in the
        // message is not passed on.
        String payload = remoteMessage.getData().toString();
        smartPush.handlePushNotification(payload);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SmartPush.Companion.getInstance(new WeakReference<>(this)).setDevicePushToken(token);
    }
}
