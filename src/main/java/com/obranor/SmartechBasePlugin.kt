/*
 * Hands deeplink intents from an inbox-click broadcast to an app-supplied handler, after
 * initialising the Smartech SDK. A single shared instance is created on first use. initialize
 * makes it the InboxClickReceiver listener and registers a receiver for the inbox-click action.
 * Each click then reaches onDeeplinkReceived. If no DeeplinkIntentHandler is set yet, delivery is
 * retried on the main looper with a growing delay, so setDeeplinkHandler may be called after the
 * click arrives.
 */
package com.obranor

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.pritanor.android.Smartech
import deeplink.DeeplinkIntentHandler
import java.lang.ref.WeakReference

class SmartechBasePlugin private constructor() : InboxClickReceiver.InboxClickListener {
    companion object Provider {
        @Volatile
        private var instance: SmartechBasePlugin? = null

        /**
         * Double-checked locking: the outer check avoids locking once the instance exists, and the
         * inner check stops two threads that both saw null from each building one.
         */
        fun getInstance(): SmartechBasePlugin {

            if (instance == null) {

                synchronized(SmartechBasePlugin::class.java) {

                    if (instance == null) {

                        instance = createInstance()
                    }
                }
            }
            return instance!!
        }

        private fun createInstance(): SmartechBasePlugin {

            return SmartechBasePlugin()
        }


        private val TAG: String = SmartechBasePlugin::class.java.name

        // Retries with a growing delay until a handler is set or the delay reaches maxDelay
        private fun deliverDeeplink(
            plugin: SmartechBasePlugin,
            delay: Long,
            intent: Intent,
        ) {

            // Attempts run at delays of 400, 500, up to 3000 ms. At 3000 the delay is no longer
            // below maxDelay, so after 27 attempts and about 45.9 s of total waiting the intent is
            // dropped.
            if (plugin.deeplinkHandler == null) {

                Log.v(
                    TAG,
                    "SmartechBasePlugin - Deeplink handler delay is $delay handler instance is ${plugin.deeplinkHandler}",
                )

                if (delay < plugin.maxDelay) {

                    plugin.scheduleDeeplink(delay + plugin.retryStep, intent)
                }
            } else {


                Log.v(TAG, "SmartechBasePlugin - deeplink callback handler is available. Sending data to app.")

                plugin.deeplinkHandler!!.onDeeplinkIntentReceived(intent)


            }
        }
    }

    private val maxDelay: Long = 3000
    private val retryStep: Long = 100
    private val initialDelay: Long = 400

    private var deeplinkHandler: DeeplinkIntentHandler? = null

    private lateinit var smartech: Smartech

    private fun scheduleDeeplink(
        delay: Long,
        intent: Intent,
    ) {

        try {

            // Posting to the main looper runs deliverDeeplink and the app callback on the UI
            // thread. Each delay counts from this post, not from the first attempt.
            val handler = Handler(Looper.getMainLooper())

            handler.postDelayed(
                {

                    deliverDeeplink(this, delay, intent)
                },
                delay,
            )
        } catch (e: Exception) {

            e.printStackTrace()
        }
    }

    override fun onDeeplinkReceived(intent: Intent) {

        try {

            Log.v(TAG, "SmartechBasePlugin - onDeeplinkReceived executed")

            if (deeplinkHandler == null) {

                Log.v(TAG, "SmartechBasePlugin - deeplink callback handler is null")

                scheduleDeeplink(initialDelay, intent)
            } else {

                Log.v(TAG, "SmartechBasePlugin - deeplink callback handler is available")

                deeplinkHandler!!.onDeeplinkIntentReceived(intent)
            }
        } catch (e: Exception) {

            e.printStackTrace()
        }
    }

    fun initialize(context: Application) {

        try {

            Log.v(TAG, "SmartechBasePlugin - initialisation started.")

            smartech = Smartech.getInstance(WeakReference(context))
            smartech.initializeSdk(context)

            InboxClickReceiver.setListener(this)

            val receiver = InboxClickReceiver()

            val filter = IntentFilter("com.smartech.EVENT_PN_INBOX_CLICK")

            // From API 34, receivers registered at runtime must state an export flag;
            // RECEIVER_EXPORTED lets broadcasts from other apps reach this one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
            } else {

                context.registerReceiver(receiver, filter)
            }
        } catch (e: Exception) {

            e.printStackTrace()
        }
    }

    fun setDeeplinkHandler(handler: DeeplinkIntentHandler?) {
        // Passing null clears the handler, so later clicks go back to the retry path.
        deeplinkHandler = handler
    }
}
