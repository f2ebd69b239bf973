/*
 * Runs the projection service's countdown commands on the looper it is given, working on the
 * service's countDownTimer field. A start message cancels any running timer before creating a new
 * one. A stop message cancels it and clears the field. A continue message only queues a delayed
 * start on the service's timeTickHandler.
 */
package com.cylerex.inner.media.projection

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.debuglog.DebugLog
import com.cylerex.open.global.GlobalTranslateApi

class ProjectionHandler(private val service:MediaProjectionService, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        service.apply {
            when (msg.what) {
                // start the countdown, replacing any running one
                MediaProjectionService.MSG_TIME_STOP_WORK -> {
                    // Minutes come from the global API implementation, or 5 when there is none;
                    // for example, 5 minutes gives 300000 ms.
                    val minute = GlobalTranslateApi.impl?.countDownMinute ?: 5
                    countDownTimer?.apply {
                        DebugLog.logVerbose("SkyTick", "stopTimeDown")
                        cancel()
                    }
                    countDownTimer = null

                    DebugLog.logVerbose("SkyTick", "startTimeDown, minute:$minute")
                    countDownTimer = ProjectionCountDownTimer(this, minute * 60 * 1000L).apply { start() }
                }
                // stop the countdown
                MediaProjectionService.MSG_STOP_WORK -> {
                    countDownTimer?.apply {
                        DebugLog.logVerbose("SkyTick", "stopTimeDown")
                        cancel()
                    }
                    countDownTimer = null
                }
                // restart the countdown after a short delay
                MediaProjectionService.MSG_TIME_SCREEN_STOP_CONTINUE -> {
                    DebugLog.logVerbose("SkyTick", "restartTimeDown")
                    // The hasMessages check keeps repeated continue messages from queuing several
                    // delayed starts, so only one start is pending until DELAY_TIME_RELEASE
                    // passes.
                    if (!timeTickHandler.hasMessages(MediaProjectionService.MSG_TIME_STOP_WORK)) {
                        timeTickHandler.sendEmptyMessageDelayed(MediaProjectionService.MSG_TIME_STOP_WORK, MediaProjectionService.DELAY_TIME_RELEASE)
                    }
                }
            }
        }
    }

}
