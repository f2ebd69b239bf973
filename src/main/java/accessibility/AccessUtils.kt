package accessibility

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import app.debuglog.DebugLog

/**
 * Fields are appended with no separators, so adjacent values run together; null values append as
 * "null".
 */
fun AccessibilityNodeInfo.describeNode(rect: Rect?): String {
    val childCount = this.childCount
    val text = this.text
    val contentDescription = this.contentDescription
    val className = this.className
    val packageName = this.packageName
    val visible = this.isVisibleToUser
    val contentInvalid = this.isContentInvalid
    val viewId = this.viewIdResourceName

    return StringBuilder().apply {
        append(childCount)
        append(text)
        append(contentDescription)
        append(className)
        append(packageName)
        append(visible)
        append(contentInvalid)
        append(viewId)
        append(rect)
    }.toString()
}

/**
 * Returns null when no home activity resolves or the lookup throws.
 */
fun Context.getDefaultLauncherPackageName(): String? {
    return try {
        val intent = Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) }
        val resolveInfo = packageManager.resolveActivity(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        )
        resolveInfo?.activityInfo?.packageName.also { DebugLog.verbose("AccessService", "defaultLauncherPackageName:$it") }
    } catch (e: Exception) {
        null
    }
}

/**
 * Plain wrappers so Java callers need not use the extension functions.
 */
object AccessUtils {
    fun describeNode(node: AccessibilityNodeInfo, rect: Rect?): String = node.describeNode(rect)
    fun getDefaultLauncherPackageName(context: Context): String? = context.getDefaultLauncherPackageName()
}
