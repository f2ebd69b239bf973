package app.floating

import android.app.ActivityManager
import android.content.Context

internal class ForegroundCheckCoroutine(
    private val processes: MutableList<ActivityManager.RunningAppProcessInfo>?,
    private val context: Context
) {

    fun isInForeground(): Boolean {
        var foreground = false
        processes?.forEach { process ->
            if (process.processName == context.packageName && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                foreground = true
            }
        }
        return foreground
    }

}
