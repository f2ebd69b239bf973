package com.cylerex.translate.kv

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The SDK's key-value store: the app's default shared preferences, ready once init() ran.
 */
object KeyValue {
    private var preferences: SharedPreferences? = null

    @JvmStatic
    fun init(context: Context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
    }

    @JvmStatic
    fun defaultSharedPrefer(): SharedPreferences? = preferences
}
