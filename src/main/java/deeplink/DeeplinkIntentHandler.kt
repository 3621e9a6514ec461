package deeplink

import android.content.Intent

/** Receives the inbox/notification click intents that the React Native plug-in hands on. */
interface DeeplinkIntentHandler {
    fun onDeeplinkIntentReceived(intent: Intent)
}
