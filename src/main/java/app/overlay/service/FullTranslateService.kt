/*
 * Serves the overlay AIDL interface on top of GlobalTranslateApi. "Enabled" means the app may draw
 * overlays. "Showing" means the package is excluded or screen recording is active. Showing the
 * overlay starts global translation, and hiding it stops translation and then destroys the API. A
 * binding client's calls land in these methods, and callback passes its code and message unchanged
 * to GlobalTranslateApi.
 */
package app.overlay.service

import android.content.Context
import app.debuglog.DebugLog
import app.system.PermissionHelper
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.open.global.GlobalTranslateApi
import overlay.aidl.OverlayAidlInterface

/**
 * AIDL stub implementation that drives [GlobalTranslateApi].
 *
 * [isAccessibilityReady] is a plain helper and not part of the AIDL
 * interface.
 */
class FullTranslateService(
    private val context: Context,
    private val packageName: String?
) : OverlayAidlInterface.OverlayAidlStub() {

    override fun isOverlayEnabled(): Boolean {
        val result = PermissionHelper.canDrawOverlays(context)
        DebugLog.LogWriter.i("AIDLService", "isFloatPermissionReady:$result")
        return result
    }

    @Suppress("unused")
    fun isAccessibilityReady(): Boolean {
        // This method only checks and logs; the interface calls shown here do not use it.
        val result = PermissionHelper.isAccessibilityServiceRunning(context)
        DebugLog.LogWriter.i("AIDLService", "isAccessibilyPermissionReady:$result")
        return result
    }

    override fun isOverlayShowing(): Boolean {
        // An excluded package always reports showing, so BindCallbackConnection calls showOverlay
        // for it without the exclusion check.
        return if (!packageName.isNullOrEmpty() && ExcludedPackages.packages.contains(packageName)) {
            true
        } else {
            // In every other case the result follows MediaProjectionService's recording state.
            MediaProjectionService.isRecording
        }
    }

    override fun showOverlay(): Boolean {
        DebugLog.LogWriter.i("AIDLService", "startFullTranslate:")
        GlobalTranslateApi.startGlobalTranslate(context)
        // The result is true no matter what the start call did.
        return true
    }

    override fun hideOverlay(): Boolean {
        DebugLog.LogWriter.i("AIDLService", "startFullTranslate:")
        GlobalTranslateApi.stopGlobalTranslate(context)
        // destroy runs only after stopGlobalTranslate has been called.
        GlobalTranslateApi.destroy()
        return true
    }

    override fun callback(code: Int, message: String?) {
        DebugLog.LogWriter.i("AIDLService", "callback:code:$code, message:$message")
        GlobalTranslateApi.callback(code, message)
    }
}
