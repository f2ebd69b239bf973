/*
 * Binds to the overlay service, decides whether the overlay should be shown, and reports the
 * outcome to the TranslateResultCallback. The checks run in a fixed order: the interface is null,
 * the overlay is not enabled, the overlay is already showing, then the package is excluded.
 * showOverlay is called only in the already-showing branch and the final branch. A disconnect also
 * reports false, so one connection can invoke the callback twice.
 */
package app.overlay.service

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import app.debuglog.DebugLog
import app.translate.api.TranslateResultCallback
import overlay.aidl.OverlayAidlInterface

/**
 * ServiceConnection that asks the overlay service to show itself.
 *
 * Flow:
 *   onServiceConnected(name, service)
 *     × null         -> callback?.onResult(false)
 *     × isOverlayEnabled() == false  -> callback?.onResult(false)
 *     × isOverlayShowing() == true  -> callback?.onResult(showOverlay())
 *     × package in excluded set      -> callback?.onResult(false)
 *     × otherwise                    -> callback?.onResult(showOverlay())
 */
class BindCallbackConnection(
    private val context: Context,
    private val callback: TranslateResultCallback?
) : ServiceConnection {

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        DebugLog.LogWriter.i("AIDLService", "onServiceConnected:$name")
        // A null result is handled by the first branch below.
        val aidl = OverlayAidlInterface.OverlayAidlStub.asInterface(service)
        when {
            aidl == null -> {
                callback?.onResult(false)
                return
            }
            !aidl.isOverlayEnabled() -> {
                callback?.onResult(false)
                return
            }
            // This check runs before the exclusion check, so an overlay that is already showing is
            // shown again even for an excluded package.
            aidl.isOverlayShowing() -> {
                callback?.onResult(aidl.showOverlay())
                return
            }
            // The package checked is the one of the Context held by this connection.
            !context.packageName.isNullOrEmpty() &&
                ExcludedPackages.packages.contains(context.packageName) -> {
                callback?.onResult(false)
                return
            }
            else -> callback?.onResult(aidl.showOverlay())
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        DebugLog.LogWriter.i("AIDLService", "onServiceDisconnected:$name")
        // The caller learns of a lost binding only as a false result.
        callback?.onResult(false)
    }
}
