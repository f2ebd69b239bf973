package app.debuglog

import android.util.Log

/**
 * Thin wrapper around android Log that adds a runtime on/off switch.
 */
object DebugLog {
    @JvmField
    var enabled: Boolean = true

    @JvmStatic
    fun logScreen(msg: String) {
        LogWriter.i("screen", msg)
    }

    object LogWriter {
        fun logSkyCar(msg: String) {
            LogWriter.i("SkyCar", msg)
        }

        fun v(tag: String, msg: String) {
            if (enabled) {
                Log.v("Hi-GT_$tag", msg)
            }
        }

        fun d(tag: String, msg: String) {
            if (enabled) {
                Log.d("Hi-GT_$tag", msg)
            }
        }

        @JvmStatic
        fun i(tag: String, msg: String, t: Throwable? = null) {
            if (enabled) {
                Log.i("Hi-GT_$tag", msg, t)
            }
        }

        // Errors are always logged, regardless of the switch.
        @JvmStatic
        fun e(tag: String, msg: String, t: Throwable? = null) {
            Log.e("Hi-GT_$tag", msg, t)
        }
    }
}
