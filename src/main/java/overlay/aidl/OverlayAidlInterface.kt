/*
 * Defines a Binder IPC contract for querying and toggling an overlay and for passing a
 * code/message callback, with both the serving side and the calling side in one file. On the
 * serving side, the stub reads each incoming parcel by its numeric transaction code and dispatches
 * it to FullTranslateService, or to GlobalTranslateApi for language tags. On the calling side, the
 * proxy packs the same calls into parcels and sends them to a remote binder. asInterface chooses
 * between the local object and a proxy. Both ends must agree on DESCRIPTOR, the transaction
 * numbers and the parcel order: the interface token first, then the arguments; the reply carries
 * the no-exception header, then any int result.
 */
package overlay.aidl

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import com.cylerex.open.global.GlobalTranslateApi
import app.debuglog.DebugLog
import app.overlay.service.FullTranslateService

/**
 * Each Boolean method crosses the process boundary as an int, 1 or 0, and callback returns nothing
 * but the exception header.
 */
interface OverlayAidlInterface: IInterface{

    /**
     * 是否启用悬浮窗
     */
    fun isOverlayEnabled(): Boolean

    /**
     * 是否显示悬浮窗
     */
    fun isOverlayShowing(): Boolean

    /**
     * 显示悬浮窗
     */
    fun showOverlay(): Boolean

    /**
     * 隐藏悬浮窗
     */
    fun hideOverlay(): Boolean

    fun callback(code: Int, msg: String?)

    /**
     * attachInterface registers this object under DESCRIPTOR, so that queryLocalInterface in
     * asInterface can return it directly in the same process and skip parcel marshaling.
     */
    abstract class OverlayAidlStub: Binder(), OverlayAidlInterface{
        init {
            attachInterface(this, DESCRIPTOR)
        }

        final override fun asBinder(): IBinder {
            return this
        }

        // Every branch calls enforceInterface first, which checks the token the proxy wrote with
        // writeInterfaceToken; a mismatch throws instead of running the call. Returning true marks
        // the code as handled, and unrecognized codes fall through to Binder.onTransact. reply is
        // nullable because one-way calls carry no reply parcel.
        final override fun onTransact(
            code: Int,
            data: Parcel,
            reply: Parcel?,
            flags: Int
        ): Boolean {
            when(code) {
                // Answers the descriptor query without checking an interface token.
                IBinder.INTERFACE_TRANSACTION -> {
                    reply?.writeString(DESCRIPTOR)
                    return true
                }
                TRANSACTION_isOverlayEnabled -> {
                    data.enforceInterface(DESCRIPTOR)
                    // The stub is cast to FullTranslateService here and in the other service
                    // branches, so the concrete subclass must be that service, or these codes
                    // throw ClassCastException.
                    val result = (this as FullTranslateService).isOverlayEnabled()
                    reply?.writeNoException()
                    // Encodes the Boolean as 1 or 0; the proxy reads any nonzero int back as true.
                    reply?.writeInt(if (result) 1 else 0)
                    return true
                }
                // Code 2 is handled only by the stub; the interface declares no matching method,
                // so isAccessibilityReady has to come from FullTranslateService itself.
                TRANSACTION_isAccessibilityReady -> {
                    data.enforceInterface(DESCRIPTOR)
                    val result = (this as FullTranslateService).isAccessibilityReady()
                    reply?.writeNoException()
                    reply?.writeInt(if (result) 1 else 0)
                    return true
                }
                TRANSACTION_isOverlayShowing -> {
                    data.enforceInterface(DESCRIPTOR)
                    val result = (this as FullTranslateService).isOverlayShowing()
                    reply?.writeNoException()
                    reply?.writeInt(if (result) 1 else 0)
                    return true
                }
                TRANSACTION_showOverlay -> {
                    data.enforceInterface(DESCRIPTOR)
                    val result = (this as FullTranslateService).showOverlay()
                    reply?.writeNoException()
                    reply?.writeInt(if (result) 1 else 0)
                    return true
                }
                TRANSACTION_hideOverlay -> {
                    data.enforceInterface(DESCRIPTOR)
                    val result = (this as FullTranslateService).hideOverlay()
                    reply?.writeNoException()
                    reply?.writeInt(if (result) 1 else 0)
                    return true
                }
                TRANSACTION_setLanguageTag -> {
                    data.enforceInterface(DESCRIPTOR)
                    // Reads the source tag first, then the target tag, matching the order the
                    // sender wrote them; either may be null if the sender wrote null.
                    val sourceLanguageTag = data.readString()
                    val targetLanguageTag = data.readString()
                    DebugLog.i("AIDLService", "setLanguageTag: sourceLanguageTag:$sourceLanguageTag, targetLanguageTag:$targetLanguageTag")
                    // Goes to GlobalTranslateApi rather than the service, so this branch does not
                    // depend on the cast; the reply holds only the no-exception header.
                    GlobalTranslateApi.setLanguageTag(sourceLanguageTag, targetLanguageTag);
                    reply?.writeNoException()
                    return true
                }
                TRANSACTION_callback -> {
                    data.enforceInterface(DESCRIPTOR)
                    val code = data.readInt()
                    // code and msg are read in the same order that the proxy's callback writes
                    // them.
                    val msg = data.readString()
                    (this as FullTranslateService).callback(code, msg)
                    reply?.writeNoException()
                    return true
                }
                else -> return super.onTransact(code, data, reply, flags)
            }
        }

        // Each method takes two parcels from the pool, writes the token and arguments, and calls
        // transact with flags 0, which blocks until the reply arrives. It then reads the result,
        // and the finally block recycles both parcels even when a remote exception is rethrown.
        class OverlayAidlProxy(val remote: IBinder): OverlayAidlInterface{
            override fun asBinder(): IBinder {
                return remote
            }

            override fun isOverlayEnabled(): Boolean {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    val _result: Boolean
                    data.writeInterfaceToken(DESCRIPTOR)
                    val _status = this.remote.transact(
                        TRANSACTION_isOverlayEnabled,
                        data,reply,0)
                    if(!_status){
                        val flags = defaultFlags
                    }
                    // Must come before readInt, because the stub writes the exception header ahead
                    // of the result; a remote exception is rethrown here.
                    reply.readException()
                    // For example, the stub writes 1, so 0 != 1 gives true; a 0 gives false.
                    _result = 0 != reply.readInt()
                    return _result
                }finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            override fun isOverlayShowing(): Boolean {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    val _result: Boolean
                    data.writeInterfaceToken(DESCRIPTOR)
                    val _status = this.remote.transact(
                        TRANSACTION_isOverlayShowing,
                        data,reply,0)
                    if(!_status){
                        val flags = defaultFlags
                    }
                    reply.readException()
                    _result = 0 != reply.readInt()
                    return _result
                }finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            override fun showOverlay(): Boolean {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    val _result: Boolean
                    data.writeInterfaceToken(DESCRIPTOR)
                    val _status = this.remote.transact(
                        TRANSACTION_showOverlay,
                        data,reply,0)
                    if(!_status){
                        val flags = defaultFlags
                    }
                    reply.readException()
                    _result = 0 != reply.readInt()
                    return _result
                }finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            override fun hideOverlay(): Boolean {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    val _result: Boolean
                    data.writeInterfaceToken(DESCRIPTOR)
                    val _status = this.remote.transact(
                        TRANSACTION_hideOverlay,
                        data,reply,0)
                    if(!_status){
                        val flags = defaultFlags
                    }
                    reply.readException()
                    _result = 0 != reply.readInt()
                    return _result
                }finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            /**
             * Writes code before msg, the order the stub reads them in, and reads back only the
             * exception header.
             */
            override fun callback(code: Int, msg: String?) {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeInt(code)
                    data.writeString(msg)
                    val _status = this.remote.transact(
                        TRANSACTION_callback,
                        data,reply,0)
                    if(!_status){
                        val flags = defaultFlags
                    }
                    reply.readException()
                }finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }


        companion object{
            @JvmField
            var defaultFlags = 0

            /**
             * The token written by every proxy and checked by every stub branch; both processes
             * must use the same string.
             */
            private const val DESCRIPTOR = "com.cylerex.overlay.aidl.IOverlayAidlInterface"

            /**
             * These numbers are the contract between proxy and stub and start at 1, the first
             * value Binder allows for user calls; the peers on both ends must use identical
             * values.
             */
            private const val TRANSACTION_isOverlayEnabled = 1
            private const val TRANSACTION_isAccessibilityReady = 2
            private const val TRANSACTION_isOverlayShowing = 3
            private const val TRANSACTION_showOverlay = 4
            private const val TRANSACTION_hideOverlay = 5
            private const val TRANSACTION_setLanguageTag = 6
            private const val TRANSACTION_callback = 7

            /** The in-process binder itself, else a proxy to the remote one. */
            @JvmStatic
            fun asInterface(binder: IBinder?): OverlayAidlInterface? {
                if (binder == null) return null
                // This returns non-null only when the binder lives in this process and was
                // attached under DESCRIPTOR, as the stub's init does.
                val local = binder.queryLocalInterface(DESCRIPTOR)
                if (local is OverlayAidlInterface) return local
                return OverlayAidlProxy(binder)
            }
        }
    }
}
