package translate.overlay

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.cylerex.translate.kv.KeyValue

/** "default_key_value" is the SDK's KeyValue store (the default shared preferences). */
private fun Context.preferencesOf(name: String): SharedPreferences =
    if (name == "default_key_value") {
        KeyValue.defaultSharedPrefer() ?: PreferenceManager.getDefaultSharedPreferences(applicationContext)
    } else {
        getSharedPreferences(name, Context.MODE_PRIVATE)
    }

/** Reads [key] from the store [name]; the type follows [defaultValue]. */
@Suppress("UNCHECKED_CAST")
fun <T> Context.getPreference(name: String, key: String, defaultValue: T): T {
    val prefs = preferencesOf(name)
    return when (defaultValue) {
        is Boolean -> prefs.getBoolean(key, defaultValue)
        is Int -> prefs.getInt(key, defaultValue)
        is Long -> prefs.getLong(key, defaultValue)
        is Float -> prefs.getFloat(key, defaultValue)
        else -> prefs.getString(key, defaultValue as String?)
    } as T
}

/** Writes [value] under [key] in the store [name]. */
fun <T> Context.setPreference(name: String, key: String, value: T) {
    preferencesOf(name).edit {
        when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            else -> putString(key, value as String?)
        }
    }
}
