/*
 * Returns a full-screen bitmap by first trying a screenshot helper reached through reflection and,
 * if that gives nothing, falling back to ScreenCapture calls chosen by API level. The reflective
 * path looks up the helper class, its getInstance method and a takeScreenshot(Context, Rect)
 * method, then keeps the result only if it is a Bitmap. Any missing class or method, a non-Bitmap
 * result or an invocation exception yields null, which sends the caller to the fallback.
 */
package screenshot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.util.Log
import app.debuglog.DebugLog
import app.melbevia.ScreenCapture
import floating.getScreenHeight
import floating.getScreenWidth
import java.lang.reflect.Method

object ScreenshotCapture {

    /**
     * 截取screen内容
     */
    @JvmStatic
    fun captureSmartPanelBitmap(context: Context): Bitmap? {

        val smartPanelBitmap = loadSmartPanelBitmap(context)
        return if (smartPanelBitmap == null) {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ScreenCapture.captureDisplay(
                    getScreenWidth(context),
                    getScreenHeight(context)
                )
            } else {
                ScreenCapture.captureLow(getScreenWidth(context), getScreenHeight(context))
            })
                ?.apply { setHasAlpha(false) }
        } else smartPanelBitmap
    }

    /**
     * 通过反射获取截图
     */
    private fun loadSmartPanelBitmap(context: Context): Bitmap? {
        var bmObj: Any? = null
        var smartPanelScreenshotClass: Class<*>? = null
        try {
            smartPanelScreenshotClass =
                Class.forName("com.transsion.smartpanel.utils.ScreenshotHelper")
        } catch (exception: ClassNotFoundException) {
            // A missing helper class is logged only when running inside the package expected to
            // ship it; any other package returns null at once. In the logged case the class stays
            // null and the check below returns null.
            if (context.packageName == "com.transsion.smartpanel") {
                exception.printStackTrace()
                Log.e("Hi-GT_screen", "ClassNotFoundException.", exception)
            } else {
                return null
            }
        }

        if (smartPanelScreenshotClass == null) {
            DebugLog.Printer.print("screen", "screenshotSmartPanel, ScreenshotHelper is null.", null)
            return null
        }

        val getInstanceMethod = ScreenCapture.findMethod(smartPanelScreenshotClass, "getInstance")
        if (getInstanceMethod == null) {
            DebugLog.Printer.print("screen", "screenshotSmartPanel, getInstance is null.", null)
            return null
        }

        val takeScreenshot: Method? = ScreenCapture.findMethod(
            smartPanelScreenshotClass, "takeScreenshot",
            Context::class.java, Rect::class.java
        )

        if (takeScreenshot == null) {
            DebugLog.Printer.print("screen", "screenshotSmartPanel, takeScreenshot is null.", null);
            return null;
        }

        try {
            // getInstance is invoked with a null receiver, so it must be static; its result is the
            // target of takeScreenshot, which gets the context and the screen rect.
            bmObj = takeScreenshot.invoke(
                getInstanceMethod.invoke(null), context,
                ScreenCapture.getScreenRect(context)
            )
            DebugLog.logScreen("screenshotSmartPanel, bmObj is Bitmap:" + (bmObj is Bitmap))
            // A null or non-Bitmap result becomes null, which makes captureSmartPanelBitmap take
            // the fallback capture.
            return if (bmObj is Bitmap) {
                bmObj
            } else {
                null
            }
        } catch (exception: Exception) {
            // Access or invocation failures are logged here and fall through to the final null
            // return.
            exception.printStackTrace()
            Log.e("Hi-GT_screen", "invoke failed.", exception);
        }

        return null
    }

}
