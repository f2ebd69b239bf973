/*
 * Routes DebugLog's logging calls through LogWriter, which prefixes every tag with "Hi-GT_" before
 * passing it to android.util.Log. The shared enabled flag gates the verbose, debug and info
 * levels. The many aliases and Printer only choose a level, and logScreen, logMessage and
 * logSkyCar also fix the tag.
 */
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

    // The names the callers use for LogWriter's levels.
    val isDebug: Boolean get() = enabled
    fun verbose(tag: String, msg: String) = LogWriter.v(tag, msg)
    fun v(tag: String, msg: String) = LogWriter.v(tag, msg)
    fun logVerbose(tag: String, msg: String) = LogWriter.v(tag, msg)
    fun debug(tag: String, msg: String) = LogWriter.d(tag, msg)
    fun logDebug(tag: String, msg: String) = LogWriter.d(tag, msg)
    /**
     * The throwable goes through to Log.i; a null one logs only the message.
     */
    fun info(tag: String, msg: String, t: Throwable?) = LogWriter.i(tag, msg, t)
    fun i(tag: String, msg: String) = LogWriter.i(tag, msg)
    fun logInfo(tag: String, msg: String) = LogWriter.i(tag, msg)
    fun logMessage(msg: String) = LogWriter.i("screen", msg)
    fun logSkyCar(msg: String) = LogWriter.logSkyCar(msg)
    fun error(tag: String, msg: String, t: Throwable?) = LogWriter.e(tag, msg, t)

    object Printer {
        fun print(tag: String, msg: String, t: Throwable?) = LogWriter.i(tag, msg, t)
    }

    object LogWriter {
        fun logSkyCar(msg: String) {
            // The final tag here is "Hi-GT_SkyCar".
            LogWriter.i("SkyCar", msg)
        }

        fun verbose(tag: String, msg: String) = v(tag, msg)
        fun error(tag: String, msg: String) = e(tag, msg)

        fun v(tag: String, msg: String) {
            if (enabled) {
                // Example: tag "net" is written as "Hi-GT_net".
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
