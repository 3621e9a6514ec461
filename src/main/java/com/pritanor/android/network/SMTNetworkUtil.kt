package com.pritanor.android.network

import android.content.Context
import android.net.ConnectivityManager
import com.pritanor.android.settings.SmartechConfigHolder

object SMTNetworkUtil {
    /** Whether the device is online; always true when the app's config turns the check off. */
    fun hasInternetConnectionAvailable(context: Context): Boolean {
        if (SmartechConfigHolder.instance.isInternetCheckDisabled) return true
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        @Suppress("DEPRECATION")
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }
}
