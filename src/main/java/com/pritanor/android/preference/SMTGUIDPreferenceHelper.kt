/*
 * Each call wraps the named preferences file, or the default file when the name is null, in a new
 * helper. Writes use apply, so they reach memory at once and disk later. A missing key reads as
 * the caller's defaultValue.
 */
package com.pritanor.android.preference

import android.content.Context
import android.content.SharedPreferences

/** The device's GUID (`smt_guid`), kept in a preferences file of its own. */
class SMTGUIDPreferenceHelper private constructor(private val preferences: SharedPreferences) {

    fun getString(key: String, defaultValue: String): String = preferences.getString(key, defaultValue) ?: defaultValue

    fun setString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    companion object {
        private const val DEFAULT_PREF_NAME = "smartech_guid_preferences"

        fun getAppPreferenceInstance(context: Context, prefName: String?): SMTGUIDPreferenceHelper =
            SMTGUIDPreferenceHelper(context.getSharedPreferences(prefName ?: DEFAULT_PREF_NAME, Context.MODE_PRIVATE))
    }
}
