/*
 * Passes each received broadcast intent, unchanged, to one listener kept in a static volatile
 * field. A later setListener replaces the earlier listener, and broadcasts that arrive before any
 * listener is set are dropped.
 */
package com.obranor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pritanor.android.logger.SMTLogger

/** Receives the SDK's inbox-click broadcast and hands the intent to the listener (the plug-in). */
class InboxClickReceiver : BroadcastReceiver() {
    interface InboxClickListener {
        fun onDeeplinkReceived(intent: Intent)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A throwing listener is logged here and never fails the receiver.
        try {
            listener?.onDeeplinkReceived(intent)
        } catch (t: Throwable) {
            SMTLogger.printStackTrace(t)
        }
    }

    companion object {
        @Volatile
        private var listener: InboxClickListener? = null

        @JvmStatic
        fun setListener(listener: InboxClickListener) {
            this.listener = listener
        }
    }
}
