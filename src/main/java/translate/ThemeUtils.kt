package translate

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import androidx.core.view.WindowInsetsControllerCompat

/** Whether the system is in night (dark) mode. */
fun isDarkMode(context: Context): Boolean =
    (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

/** Dark status-bar icons when [isLight] (light background), light icons otherwise. */
fun setLightStatusBar(activity: Activity, isLight: Boolean) {
    val window = activity.window ?: return
    WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = isLight
}
