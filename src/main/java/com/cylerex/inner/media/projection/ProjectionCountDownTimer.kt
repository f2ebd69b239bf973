/*
 * Counts down a given time, logging every 30 seconds, and stops the service's projection when time
 * runs out.
 */
package com.cylerex.inner.media.projection

import android.os.CountDownTimer
import app.debuglog.DebugLog

class ProjectionCountDownTimer(private val service: MediaProjectionService, millisInFuture: Long) : CountDownTimer(millisInFuture, 30 * 1000L) {

    override fun onTick(millisUntilFinished: Long) {
        DebugLog.logVerbose("SkyTick", "millisUntilFinished:$millisUntilFinished")
    }

    /**
     * Reached only if the timer is not cancelled first, as ProjectionHandler does on stop or
     * restart.
     */
    override fun onFinish() {
        DebugLog.logVerbose("SkyTick", "onFinish:")
        service.stopProjection()
    }

}
