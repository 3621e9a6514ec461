package com.pritanor.android.identity

import android.os.Build

/** What the SDK reports about the device. */
class DeviceInfo {
    val osName: String = "android"
    val osVersion: String? = Build.VERSION.RELEASE
    val deviceMake: String? = Build.MANUFACTURER
    val deviceModel: String? = Build.MODEL
}
