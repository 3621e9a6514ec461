/*
 * Builds the click intent in one call and sends it in another. A failure while sending is logged,
 * never thrown.
 */
package com.pritanor.android.deeplink

import android.content.Context
import android.content.Intent
import com.pritanor.android.logger.SMTLogger

/** Hands a clicked deeplink to the app: the broadcast its receivers listen for. */
object SMTDeepLinkHandler {
    private const val TAG = "SMTDeepLinkHandler"
    const val BROADCAST_EVENT_PN_INBOX_CLICK = "com.smartech.EVENT_PN_INBOX_CLICK"

    fun getSmtDeeplinkBroadcastIntent(
        context: Context,
        deeplink: String?,
        customPayload: String?,
        payload: String?,
        source: String
    ): Intent = Intent(BROADCAST_EVENT_PN_INBOX_CLICK).apply {
        // Delivery is limited to receivers in the app's own package.
        setPackage(context.packageName)
        // Deeplink and custom payload are always present, empty when null. Payload is added only
        // when given, so receivers must check for it.
        putExtra("deeplink", deeplink ?: "")
        putExtra("custom_payload", customPayload ?: "")
        putExtra("deeplink_source", source)
        payload?.let { putExtra("payload", it) }
    }

    fun smtSendBroadcast(context: Context, intent: Intent, source: String) {
        try {
            context.sendBroadcast(intent)
            SMTLogger.internal(TAG, "Deeplink broadcast sent for $source")
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }
}
