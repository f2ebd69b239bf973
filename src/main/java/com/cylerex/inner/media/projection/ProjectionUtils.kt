/*
 * Helpers around the screen-capture service. They build intents that start, snapshot or stop
 * MediaProjectionService, open the permission screen, measure status bar, navigation bar and
 * screen height, and hit-test a point near a rectangle. Service intents carry fixed action
 * strings, and the start intent also carries the permission result code and data under fixed extra
 * keys. Those strings must match what the service reads.
 */
package com.cylerex.inner.media.projection

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Build
import android.provider.Settings
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.overlay.ocr.SerializableRect

/**
 * Forwards the screen-capture grant to the service; ProjectionPermissionActivity calls this only
 * on RESULT_OK.
 */
fun Context.startMediaProjection(resultCode: Int, data: Intent?, isRequestPermission: Boolean) {
    val intent = Intent(this, MediaProjectionService::class.java).apply {
        action = "action_start_media_projection"
        putExtra("data", data)
        putExtra("result_code", resultCode)
        putExtra("isRequestPermission", isRequestPermission)
        `package` = packageName
    }
    startService(intent)
}

object ProjectionUtils {
fun captureSnapshot(context: Context) { with(context) {
    val intent = Intent(this, MediaProjectionService::class.java).apply {
        action = "action_capture_snapshot"
        `package` = packageName
    }
    startService(intent)
} }

fun release(context: Context) { with(context) {
    val intent = Intent(this, MediaProjectionService::class.java).apply {
        this.action = "action_detect_text_stop"
    }
    startService(intent)
} }

fun requestCaptureScreen(context: Context) {
    // 未在录屏时，仅申请录屏权限（不触发整屏翻译）
    if (MediaProjectionService.isRecording) return
    // The extra makes the permission activity pass isRequestPermission as true to the service.
    // NEW_TASK allows starting from a context that is not an activity.
    val intent = Intent(context, ProjectionPermissionActivity::class.java)
    intent.putExtra(ProjectionPermissionActivity.KEY_JUST_REQUEST_PERMISSION, true)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

fun getStatusBarHeight(context: Context): Int { with(context) {
    // Looks up the framework dimension by name at runtime; getDimension returns pixels as a float,
    // which is truncated here.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return resources.getDimension(resourceId).toInt()
} }
fun getNavigationBarHeight(activity: MultiTranslateActivity):Int{ with(activity) {
    // Devices whose model name contains AD8 or AD9 read the navigation mode setting instead of
    // comparing display sizes.
    val AD8RelatedDevice: Boolean = Build.MODEL.contains("AD8")
    val AD9RelatedDevice: Boolean = Build.MODEL.contains("AD9")

    if (AD8RelatedDevice || AD9RelatedDevice) {
        val mode = Settings.Secure.getInt(contentResolver, "navigation_mode", 0)
        // 2: GestureNavigation
        // 0: ThreeButtonNavigation
        // 1: TwoButtonNavigation
        if (mode == 2) return 0
        // Button modes 0 and 1, or a missing setting (default 0), report the framework navigation
        // bar height in pixels.
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return resources.getDimensionPixelSize(resourceId)
    }
    val defaultDisplay = windowManager.defaultDisplay
    val realSize = Point()
    val size = Point()
    defaultDisplay.getSize(size)
    defaultDisplay.getRealSize(realSize)
    // Elsewhere, the bar counts only when the real display is taller than the usable size. For
    // example, real 2400 and usable 2280 returns the bar height resource, while equal sizes return
    // 0.
    if (realSize.y == size.y) return 0
    val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return resources.getDimensionPixelSize(resourceId)
} }
fun getScreenHeight(activity: MultiTranslateActivity): Int { with(activity) {
    // From API 30 this uses the current window metrics bounds; earlier versions use the real
    // display height, system bars included.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = windowManager.currentWindowMetrics
        val bounds = windowMetrics.bounds
        bounds.height()
    } else {
        val defaultDisplay = windowManager.defaultDisplay
        val point = Point().also { defaultDisplay.getRealSize(it) }
        point.y
    }
} }
fun isNearRect(selectedRect: SerializableRect, x: Int, y: Int): Boolean {
    // Widens the rectangle by 10 on each side with inclusive ranges; for example, right 100
    // accepts x up to 110.
    val padding = 10
    return x in (selectedRect.left - padding)..(selectedRect.right + padding) &&
            y in (selectedRect.top - padding)..(selectedRect.bottom + padding)
}
}
