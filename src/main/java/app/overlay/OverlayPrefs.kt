/*
 * Stores overlay language choices and per-view translation results in a private SharedPreferences
 * file, and an accessibility setup counter in the app's default preferences. The two language
 * getters read the private file first. When it holds nothing, they copy a value from the legacy
 * KeyValue store into it, so later reads stop consulting the legacy store. All functions except
 * those for the setup count do nothing, or return null, while ActivityManager.isUserAMonkey()
 * reports an automated UI exerciser run.
 */
package app.overlay

import android.app.ActivityManager
import android.content.Context
import android.text.TextUtils
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.cylerex.translate.kv.KeyValue
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray

/**
 * PREFER_OVERLAY_KEY names the preferences file; the other keys are entries inside it, except the
 * setup count key, which lives in the default preferences.
 */
private const val PREFER_OVERLAY_KEY = "prefer_overlay"
private const val OVERLAY_TEXT_LANGUAGE_TAG_KEY = "key_overlay_text_language_tag"
private const val OVERLAY_EDIT_TEXT_LANGUAGE_TAG_KEY = "key_overlay_edit_text_language_tag"
private const val ACCESSIBILITY_SERVICE_SETUP_COUNT_KEY = "key_accessibility_service_setup_count"

fun Context.saveTextLanguageTag(language: String) {
    if (ActivityManager.isUserAMonkey()) {
        return
    }
    getSharedPreferences(
        PREFER_OVERLAY_KEY,
        Context.MODE_PRIVATE
    ).edit { putString(OVERLAY_TEXT_LANGUAGE_TAG_KEY, language) }
}

fun Context.saveEditTextLanguageTag(languageTag: String) {
    if (ActivityManager.isUserAMonkey()) {
        return
    }
    getSharedPreferences(
        PREFER_OVERLAY_KEY,
        Context.MODE_PRIVATE
    ).edit { putString(OVERLAY_EDIT_TEXT_LANGUAGE_TAG_KEY, languageTag) }
}

fun Context.getTextLanguageTag(): String? {
    if (ActivityManager.isUserAMonkey()) {
        return null
    }
    val textLanguageTag = getSharedPreferences(
        PREFER_OVERLAY_KEY,
        Context.MODE_PRIVATE
    ).getString(OVERLAY_TEXT_LANGUAGE_TAG_KEY, null)
    // TextUtils.isEmpty treats a stored empty string like a missing one, so both lead to the
    // legacy lookup.
    if (TextUtils.isEmpty(textLanguageTag)) {
        try {
            // Fall back to the legacy default preferences and migrate a found value
            val oldText = KeyValue.defaultSharedPrefer()?.getString(OVERLAY_TEXT_LANGUAGE_TAG_KEY, null)
            if (oldText != null && oldText.isNotEmpty()) {
                // Writing the legacy value into the overlay file means the next call returns it
                // from there; any exception in the legacy read is printed and yields null.
                saveTextLanguageTag(oldText)
                return oldText
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
    return textLanguageTag
}

fun Context.getEditTextLanguageTag(): String? {
    if (ActivityManager.isUserAMonkey()) {
        return null
    }
    val editTextLanguageTag = getSharedPreferences(
        PREFER_OVERLAY_KEY,
        Context.MODE_PRIVATE
    ).getString(OVERLAY_EDIT_TEXT_LANGUAGE_TAG_KEY, null)
    if (TextUtils.isEmpty(editTextLanguageTag)) {
        try {
            // Fall back to the legacy default preferences and migrate a found value
            val oldLanguage = KeyValue.defaultSharedPrefer()?.getString(OVERLAY_EDIT_TEXT_LANGUAGE_TAG_KEY, null)
            if (oldLanguage != null && oldLanguage.isNotEmpty()) {
                saveEditTextLanguageTag(oldLanguage)
                return oldLanguage
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
    return editTextLanguageTag
}

/**
 * Caches one translation per view resource id as a JSON array string: sourceText "Hola" and
 * targetText "Hello" store ["Hola","Hello"]. Nodes without a resource id are never cached, and a
 * later save for the same id replaces the earlier pair.
 */
fun Context.saveNodeTranslation(
    sourceText: String,
    targetText: String,
    nodeInfo: AccessibilityNodeInfo
) {
    val viewId = nodeInfo.viewIdResourceName
    if (viewId.isNullOrEmpty()) {
        return
    }
    if (ActivityManager.isUserAMonkey()) {
        return
    }
    val json = buildJsonArray {
        add(sourceText)
        add(targetText)
    }.toString()
    getSharedPreferences(
        PREFER_OVERLAY_KEY,
        Context.MODE_PRIVATE
    ).edit {
        remove(viewId)
        putString(viewId, json)
    }
}


/**
 * Returns the stored JSON array text unparsed, or null when the node has no resource id or nothing
 * was saved for it.
 */
fun Context.getNodeTranslation(nodeInfo: AccessibilityNodeInfo): String? {
    val viewId = nodeInfo.viewIdResourceName
    if (viewId.isNullOrEmpty()) {
        return null
    }
    if (ActivityManager.isUserAMonkey()) {
        return null
    }
    val sp = getSharedPreferences(
        PREFER_OVERLAY_KEY,
        Context.MODE_PRIVATE
    )
    return sp.getString(viewId, null)
}

/**
 * Reads the counter from the default preferences, with 0 for a missing entry, and writes back the
 * next value, so the first call stores 1.
 */
fun Context.incrementSetupCount() {
    val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    val accessibilityServiceSetupCount =
        preferences.getInt(ACCESSIBILITY_SERVICE_SETUP_COUNT_KEY, 0) + 1
    preferences.edit { putInt(ACCESSIBILITY_SERVICE_SETUP_COUNT_KEY, accessibilityServiceSetupCount) }
}

/**
 * Forwards to the extension functions, with the Context passed as an explicit argument.
 */
object OverlayPrefs {
    fun incrementSetupCount(context: Context) = context.incrementSetupCount()
    fun saveNodeTranslation(context: Context, sourceText: String, targetText: String, nodeInfo: AccessibilityNodeInfo) =
        context.saveNodeTranslation(sourceText, targetText, nodeInfo)
}
