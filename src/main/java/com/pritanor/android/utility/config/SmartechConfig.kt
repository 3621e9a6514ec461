package com.pritanor.android.utility.config

import android.content.Context
import android.content.pm.PackageManager

/** The SDK's configuration; the app sets one on SmartechConfigHolder, or the manifest's meta-data gives it. */
class SmartechConfig(
    var customInitUrl: String? = null,
    var smartechAppId: String? = null,
    var hanselAppId: String? = null,
    var hanselAppKey: String? = null,
    var isHanselDisabled: Boolean = false,
    var isInternetCheckDisabled: Boolean = false,
    var encryptSensitiveData: Boolean = false
) {
    companion object {
        const val META_APP_ID = "SMT_APP_ID"
        const val META_INIT_URL = "SMT_INIT_URL"

        /** The config the app's manifest names in its `<meta-data>`. */
        fun fromMetaData(context: Context): SmartechConfig {
            val metaData = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            return SmartechConfig(
                customInitUrl = metaData?.getString(META_INIT_URL),
                smartechAppId = metaData?.getString(META_APP_ID)
            )
        }
    }
}
