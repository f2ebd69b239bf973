package app.log

import android.util.Log
import app.debuglog.DebugLog

/**
 * Logs at info level only in debug builds, under the tag Hi-GT_Access.
 */
inline fun log(msg: String) {
    if (DebugLog.isDebug) {
        Log.i("Hi-GT_" + "Access", msg, null)
    }
}
