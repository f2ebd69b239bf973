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
                11 -> {
                    val minute = GlobalTranslateApi.impl?.countDownMinute ?: 5
                    imageTranslateJob?.apply {
                        DebugLog.logVerbose("SkyTick", "stopTimeDown")
                        cancel()
                    }
                    imageTranslateJob = null

                    DebugLog.logVerbose("SkyTick", "startTimeDown, minute:$minute")
                    imageTranslateJob = ProjectionCountDownTimer(this, minute * 60 * 1000L).apply { start() }
                }
                // stop the countdown
                12 -> {
                    imageTranslateJob?.apply {
                        DebugLog.logVerbose("SkyTick", "stopTimeDown")
                        cancel()
                    }
                    imageTranslateJob = null
                }
                // restart the countdown after a short delay
                13 -> {
                    DebugLog.logVerbose("SkyTick", "restartTimeDown")
                    if (!timeTickHandler.hasMessages(11)) {
                        timeTickHandler.sendEmptyMessageDelayed(11, 3 * 1000L)
                    }
                }
            }
        }
    }

}
