package app.system

import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import app.debuglog.DebugLog

/**
 * True only when accessibility is globally on and this package's service, written as
 * package/canonicalName, is in the enabled list, matched ignoring case.
 */
fun isAccessibilityServiceEnabled(context: Context, accessibilityCanonicalName: String): Boolean {
    val enabled = try {
        val accessibilityEnabled =
            Settings.Secure.getInt(context.applicationContext.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)
        DebugLog.verbose("Hi-Accessibility", "accessibilityEnabled = $accessibilityEnabled")
        accessibilityEnabled
    } catch (e: Settings.SettingNotFoundException) {
        Log.e("Hi-GT_" + "Hi-Accessibility", "Error finding setting, default accessibility to not found: " + e.message, null)
        0
    }
    if (enabled == 1) {
        DebugLog.verbose("Hi-Accessibility", "***ACCESSIBILITY IS ENABLED*** -----------------")
        val myService = context.packageName + '/' + accessibilityCanonicalName
        // Enabled services are stored as a colon-separated list of component names
        val colonSplitter = TextUtils.SimpleStringSplitter(':')
        val settingValue = Settings.Secure.getString(
            context.applicationContext.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        )
        // Null when no service is enabled; the check then falls through to false.
        if (settingValue != null) {
            colonSplitter.setString(settingValue)
            while (colonSplitter.hasNext()) {
                val accessibilityService = colonSplitter.next()
                DebugLog.verbose("Hi-Accessibility", "-------------- > accessibilityService :: $accessibilityService $myService")
                if (accessibilityService.equals(myService, ignoreCase = true)) {
                    DebugLog.verbose("Hi-Accessibility", "We've found the correct setting - accessibility is switched on!")
                    return true
                }
            }
        }
    } else DebugLog.verbose("Hi-Accessibility", "***ACCESSIBILITY IS DISABLED***")
    return false
}
