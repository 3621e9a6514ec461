package com.pritanor.android.identity

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import java.util.Locale
import java.util.TimeZone

/** What the SDK reports about the device. */
class DeviceInfo {
    val osName: String = "android"
    val osVersion: String? = Build.VERSION.RELEASE
    val deviceMake: String? = Build.MANUFACTURER
    val deviceModel: String? = Build.MODEL

    // in-app bridge: read when a page asks, as the screen and the locale may change
    val deviceWidth: Int get() = Resources.getSystem().displayMetrics.widthPixels
    val deviceHeight: Int get() = Resources.getSystem().displayMetrics.heightPixels
    val deviceLocale: String get() = Locale.getDefault().toString()
    val countryCode: String get() = Locale.getDefault().country
    val timeZone: String get() = TimeZone.getDefault().id
    val screenOrientation: String
        get() = if (Resources.getSystem().configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

    /** Unknown (null) until the app's advertising-id or location code hands them over. */
    var advertiserId: String? = null
    var lat: Double? = null
    var lng: Double? = null
}
