/*
 * Handles the outcome of one translation attempt. Success increments retryCount and ends the run
 * with translateDoneState. A failure restarts startTranslateService only if attemptIndex still
 * equals retryCount. Callbacks from stale attempts are therefore ignored, and each attempt causes
 * at most one retry.
 */
package app.translate.api

import android.content.Context
import android.util.Log
import app.debuglog.DebugLog
import app.overlay.service.ResultCallback
import com.cylerex.open.global.GlobalTranslateApi

class TranslateResultCallback(
    private val controller: TranslateController,
    private val attemptIndex: Int,
    private val context: Context,
    private val mode: Int
) : ResultCallback {
    override fun onResult(success: Boolean) {
        if (DebugLog.enabled) {
            Log.i("Hi-GT_Api", "startGlobalTranslate. ht result success:$success", null)
        }
        if (success) {
            controller.retryCount++
            GlobalTranslateApi.translateDoneState()
        } else if (attemptIndex == controller.retryCount) {
            controller.retryCount++
            controller.startTranslateService(context.applicationContext, mode)
        }
    }
}
