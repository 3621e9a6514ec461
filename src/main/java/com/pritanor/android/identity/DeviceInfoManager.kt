/*
 * The first getInstance builds one manager per process and loads AppInfoProvider then, once.
 * DeviceInfo's getters still read fresh values on each access. A cleared context reference on that
 * first call throws.
 */
package com.pritanor.android.identity

import android.content.Context
import java.lang.ref.WeakReference

/** The app's and the device's details, loaded once. */
class DeviceInfoManager private constructor(context: Context) {
    val appInfo: AppInfoProvider = AppInfoProvider(context).also { it.load() }
    val deviceInfo: DeviceInfo = DeviceInfo()

    companion object {
        @Volatile
        private var instance: DeviceInfoManager? = null

        fun getInstance(contextRef: WeakReference<Context>): DeviceInfoManager =
            instance ?: synchronized(this) {
                instance ?: DeviceInfoManager(contextRef.get()!!.applicationContext).also { instance = it }
            }
    }
}
