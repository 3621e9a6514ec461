/*
 * Each call wraps the named SharedPreferences file, or the default file when the name is null, in
 * a new helper. Setters use apply, so readers see a value at once while the disk write finishes in
 * the background.
 */
package com.pritanor.android.preference

import android.content.Context
import android.content.SharedPreferences

/** The SDK's settings and state, kept in the app's SharedPreferences. */
class SMTPreferenceHelper private constructor(private val preferences: SharedPreferences) {

    @JvmOverloads
    fun getString(key: String, defaultValue: String = ""): String =
        preferences.getString(key, defaultValue) ?: defaultValue

    @JvmOverloads
    fun getInt(key: String, defaultValue: Int = 0): Int = preferences.getInt(key, defaultValue)

    @JvmOverloads
    fun getLong(key: String, defaultValue: Long = 0L): Long = preferences.getLong(key, defaultValue)

    @JvmOverloads
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean = preferences.getBoolean(key, defaultValue)

    /**
     * A null value removes the key, after which getString returns the default.
     */
    fun setString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun setInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun setLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun setBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    companion object {
        private const val DEFAULT_PREF_NAME = "smartech_preferences"

        fun getAppPreferenceInstance(context: Context, prefName: String?): SMTPreferenceHelper =
            SMTPreferenceHelper(context.getSharedPreferences(prefName ?: DEFAULT_PREF_NAME, Context.MODE_PRIVATE))
    }
}
