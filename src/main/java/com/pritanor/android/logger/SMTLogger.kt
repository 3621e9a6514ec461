/*
 * A message prints only when its priority is at least level. With the default 7, nothing here
 * prints. At 3, d, i, w and e print, while v and internal, both verbose, stay silent.
 */
package com.pritanor.android.logger

import android.util.Log

/** The SDK's log: android.util.Log, gated by the level set through Smartech.setDebugLevel (an Android priority; 7 by default). */
object SMTLogger {
    @Volatile
    var level: Int = Log.ASSERT

    fun v(tag: String, msg: String) = log(Log.VERBOSE, tag, msg)

    fun d(tag: String, msg: String) = log(Log.DEBUG, tag, msg)

    fun i(tag: String, msg: String) = log(Log.INFO, tag, msg)

    fun w(tag: String, msg: String) = log(Log.WARN, tag, msg)

    fun e(tag: String, msg: String) = log(Log.ERROR, tag, msg)

    fun internal(tag: String, msg: String) = log(Log.VERBOSE, tag, msg)

    fun printStackTrace(t: Throwable) {
        // Stack traces print only when level is 6 or lower.
        if (level <= Log.ERROR) Log.e("SMTLogger", Log.getStackTraceString(t))
    }

    private fun log(priority: Int, tag: String, msg: String) {
        if (priority >= level) Log.println(priority, tag, msg)
    }
}
