/*
 * When the binding connects, passes the code and message given at construction to the overlay
 * service's callback method. The call is skipped if the binder does not convert to the interface.
 */
package app.overlay.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import app.debuglog.DebugLog
import overlay.aidl.OverlayAidlInterface

/**
 * ServiceConnection that calls `callback(code, msg)` on the overlay service.
 */
class OverlayServiceConnection(
    private val code: Int,
    private val msg: String?
) : ServiceConnection {

    private val callback: ResultCallback? = null

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        DebugLog.LogWriter.i("AIDLService", "onServiceConnected:$name")
        val aidl = OverlayAidlInterface.OverlayAidlStub.asInterface(service)
        aidl?.callback(code, msg)
        // This reports true even when aidl was null and no call was made.
        callback?.onResult(true)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        DebugLog.LogWriter.i("AIDLService", "onServiceDisconnected:$name")
        // A disconnect reports false.
        callback?.onResult(false)
    }
}
