/*
 * Reads the usable screen size and the rotation from the window manager, starts the main screen
 * through a pending intent, and shortens sending a local broadcast. On API 30 and up the size
 * comes from the current window metrics minus the system-bar insets. On older versions it comes
 * from the default display's metrics.
 */
package floating

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.DisplayMetrics
import android.view.Surface
import android.view.WindowInsets
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

fun getScreenWidth(context: Context): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).getCurrentWindowMetrics()
        val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
        // For example, 1080 px bounds with 0 px left and right insets gives 1080; side insets are
        // taken off only when the bars lie at the sides.
        return windowMetrics.bounds.width() - insets.left - insets.right
    } else {
        val displayMetrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }
}

fun getScreenHeight(context: Context): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).getCurrentWindowMetrics()
        val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
        return windowMetrics.bounds.height() - insets.top - insets.bottom
    } else {
        val displayMetrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }
}

fun isLandscape(context: Context): Boolean {
    val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
    // Only a quarter turn either way counts as landscape; 0 and 180 degrees count as portrait.
    return rotation == Surface.ROTATION_90 ||
            rotation == Surface.ROTATION_270
}

fun openMainApp(context: Context) {
    val intent = Intent("com.cylerex.translate.ACTION_FOR_MAIN")
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.setPackage(context.packageName)
    // With request code 100 and FLAG_UPDATE_CURRENT, a matching pending intent is reused with this
    // intent's data, and send starts the activity right away.
    PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE).send()
}

fun LocalBroadcastManager.sendAction(action: String) {
    sendBroadcast(Intent(action))
}
