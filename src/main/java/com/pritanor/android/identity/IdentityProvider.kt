/*
 * Returns null instead of throwing when the context has been collected or reading the meta-data
 * fails. Each call to create makes a new provider, which holds only a weak reference to the
 * context.
 */
package com.pritanor.android.identity

import android.content.Context
import com.pritanor.android.logger.SMTLogger
import com.pritanor.android.utility.config.SmartechConfig
import java.lang.ref.WeakReference

/** The SDK app id, read from the app manifest's `<meta-data>`. */
class IdentityProvider private constructor(private val contextRef: WeakReference<Context>) {

    fun getAppId(): String? = try {
        contextRef.get()?.let { SmartechConfig.fromMetaData(it).smartechAppId }
    } catch (t: Throwable) {
        SMTLogger.printStackTrace(t)
        null
    }

    companion object {
        fun create(contextRef: WeakReference<Context>) = IdentityProvider(contextRef)
    }
}
