/*
 * Builds and stores the window settings for the floating overlay bubble. Two builders make overlay
 * LayoutParams whose windows never take focus and let touches outside them pass through. Gravity
 * pins each window to the top-left, so x and y act as pixel offsets from that corner.
 * createFloatingLayoutParams sizes the first builder's result to a square and places it at the
 * coordinates saveFloatingPosition stored in the default shared preferences. A visibility flag is
 * kept in the same preferences.
 */
package app.floating

import android.app.ActivityManager
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import com.cylerex.inner.overlay.R
import com.cylerex.translate.kv.KeyValue
import floating.getScreenHeight

fun saveFloatingPosition(context: Context, x: Int, y: Int) {
    // Nothing is persisted while the monkey test tool drives the UI.
    if (ActivityManager.isUserAMonkey()) return
    // x and y are written in two separate edits, each applied asynchronously; if the preferences
    // are unavailable, nothing is saved.
    KeyValue.defaultSharedPrefer()?.edit()?.putInt("floating_init_x", x)?.apply()
    KeyValue.defaultSharedPrefer()?.edit()?.putInt("floating_init_y", y)?.apply()
}

fun createOverlayLayoutParams(): WindowManager.LayoutParams {
    // TYPE_APPLICATION_OVERLAY is required from Android O on; older releases fall back to
    // TYPE_PHONE.
    val overlayType =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
    val params = WindowManager.LayoutParams(
            overlayType,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
    )
    params.gravity = Gravity.START or Gravity.TOP
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        params.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    // On R and later this ALWAYS mode replaces the short-edges mode set just above, so the window
    // may extend into a cutout on any edge.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        params.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
    // Replaces the TRANSLUCENT format passed to the constructor.
    params.format = PixelFormat.RGBA_8888
    return params
}

/**
 * Same as createOverlayLayoutParams, but it stops at the short-edges cutout mode, even on R and
 * later.
 */
fun createOverlayLayoutParamsNoCutout(): WindowManager.LayoutParams {
    val overlayType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
        WindowManager.LayoutParams.TYPE_PHONE
    }
    val params = WindowManager.LayoutParams(
            overlayType,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
    )
    params.gravity = Gravity.START or Gravity.TOP
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        params.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    params.format = PixelFormat.RGBA_8888
    return params
}

/** The bubble's window: its size, at the saved position (first time: left side, half way down). */
fun Context.createFloatingLayoutParams(): WindowManager.LayoutParams {
    val size = resources.getDimension(R.dimen.gt_dp68).toInt()
    val params = createOverlayLayoutParams()
    params.width = size
    params.height = size
    // Example: a screen height of 2000 and a size of 200 give centerY 900, which centres the
    // bubble vertically.
    val centerY = (getScreenHeight(this) - size) / 2
    // Without a saved value, x falls back to 0, the left edge.
    params.x = KeyValue.defaultSharedPrefer()?.getInt("floating_init_x", 0) ?: 0
    params.y = KeyValue.defaultSharedPrefer()?.getInt("floating_init_y", centerY) ?: centerY
    return params
}

/** Whether the bubble is on screen (false once it went invisible). */
fun Context.setFloatingVisible(visible: Boolean) {
    KeyValue.defaultSharedPrefer()?.edit()?.putBoolean("floating_visible", visible)?.apply()
}

/** Back to the bubble's plain state (light): it is on screen. */
fun Context.resetFloatingState() {
    setFloatingVisible(true)
}
