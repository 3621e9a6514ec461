/*
 * Builds the shared query string from the stored app id and from the app and device details held
 * by DeviceInfoManager. Uri.Builder percent-encodes each value, so a space becomes %20.
 */
package com.pritanor.android.event

import android.content.Context
import android.net.Uri
import com.pritanor.android.identity.DeviceInfoManager
import com.pritanor.android.preference.SMTPreferenceHelper
import java.lang.ref.WeakReference

/** The parameters every backend call carries in its query string. */
class SMTEventCommonDataDump(private val context: Context) {

    /** `k=v&k=v`, without a leading `?` or `&`. */
    fun getURLParameters(): String {
        // The first call anywhere creates DeviceInfoManager from this context, and later calls
        // reuse it. An app_id never stored reads as empty.
        val manager = DeviceInfoManager.getInstance(WeakReference(context))
        return Uri.Builder()
            .appendQueryParameter("appId", SMTPreferenceHelper.getAppPreferenceInstance(context, null).getString("app_id"))
            .appendQueryParameter("appVersion", manager.appInfo.appVersionName)
            .appendQueryParameter("sdkVersion", manager.appInfo.sdkVersion)
            .appendQueryParameter("osName", manager.deviceInfo.osName)
            .appendQueryParameter("osVersion", manager.deviceInfo.osVersion)
            .build().encodedQuery.orEmpty()
    }
}
