/*
 * When the binding connects, asks the overlay service to hide itself. If the binder does not
 * convert to the interface, or the binding disconnects, the result is false instead. When the far
 * side is FullTranslateService, the hide stops global translation and then destroys
 * GlobalTranslateApi.
 */
package app.overlay.service

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import app.debuglog.DebugLog
import overlay.aidl.OverlayAidlInterface

/**
 * Asks the connected overlay service to hide.
 */
class FullTranslateConnection : ServiceConnection {

    private val callback: ResultCallback? = null

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        DebugLog.LogWriter.i("AIDLService", "stopFullTranslate, onServiceConnected:$name")
        val aidl = OverlayAidlInterface.OverlayAidlStub.asInterface(service)
        if (aidl != null) {
            // This is the only path in the connection that calls into the service.
            val hidden = aidl.hideOverlay()
            callback?.onResult(hidden)
        } else {
            callback?.onResult(false)
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        DebugLog.LogWriter.i("AIDLService", "stopFullTranslate, onServiceDisconnected:$name")
        callback?.onResult(false)
    }
}
