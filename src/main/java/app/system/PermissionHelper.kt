package app.system

import android.app.AppOpsManager
import android.content.Context
import android.os.Binder
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.cylerex.inner.overlay.service.AccessService
import app.debuglog.DebugLog
import java.lang.reflect.Method

fun Context.canDrawOverlays(): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        Settings.canDrawOverlays(applicationContext)
    } else {
        // Only XiaoMi devices are checked through app ops; every other device, and any lookup
        // failure, counts as allowed.
        fun isAlertWindowAllowed(context: Context?): Boolean {
            if ("XiaoMi".equals(Build.MANUFACTURER, ignoreCase = true)) {
                try {
                    val systemService = context!!.getSystemService(Context.APP_OPS_SERVICE)
                    if (systemService != null) {
                        // AppOpsManager.checkOp is not public before API 23, so it is looked up by reflection
                        val method = systemService.javaClass.getMethod(
                            "checkOp",
                            Int::class.javaPrimitiveType,
                            Int::class.javaPrimitiveType,
                            String::class.java
                        )
                        return invokeCheckOp(context, method, systemService)
                    }
                } catch (e: Exception) {
                    Log.e("Hi-GT_" + "PermissionHelper", "isAlertWindowAllowed exception", e)
                }
            }
            return true
        }

        isAlertWindowAllowed(applicationContext)
    }
}

fun invokeCheckOp(
    context: Context?,
    method: Method,
    systemService: Any
): Boolean {
    return try {
        val op = 24 // OP_SYSTEM_ALERT_WINDOW
        // A null result, or any exception below, is treated as allowed.
        val result = method.invoke(
            systemService,
            op, Binder.getCallingUid(),
            context!!.packageName
        ) as Int?
        result == null || result == AppOpsManager.MODE_ALLOWED
    } catch (e: Exception) {
        if (DebugLog.isDebug) {
            Log.i("Hi-GT_" + "PermissionHelper", "invokeCheckOp exception ", e)
        }
        true
    }
}

/**
 * Both the service's own run flag and the system setting must agree; the setting is not read when
 * the flag is false.
 */
inline fun Context.isAccessibilityServiceRunning(): Boolean {
    return if (AccessService.isAccessibilityServiceRun) isAccessibilityServiceEnabled(
        applicationContext,
        AccessService.accessibilityCanonicalName
    ) else false
}

/**
 * Plain wrappers so Java callers need not use the extension functions.
 */
object PermissionHelper {
    fun canDrawOverlays(context: Context): Boolean = context.canDrawOverlays()
    fun isAccessibilityServiceRunning(context: Context): Boolean = context.isAccessibilityServiceRunning()
}
