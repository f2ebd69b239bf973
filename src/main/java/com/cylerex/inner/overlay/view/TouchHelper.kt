/*
 * Turns gestures from the container's gesture detector into interaction tracking, event logging
 * and app launches. Confirmed single taps and the up of a double tap mark an interaction, a fling
 * ending in an up event reports an operation, and a long press logs itself and brings the app to
 * the front when it is not already there.
 */
package com.cylerex.inner.overlay.view

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Message
import android.view.GestureDetector
import android.view.MotionEvent
import app.floating.ForegroundCheckCoroutine
import app.log.EventTracker
import com.cylerex.inner.overlay.RxRelay
import com.zaz.translate.app.logEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TouchHelper(val container : FloatingContainer) : GestureDetector.SimpleOnGestureListener() {
    /** Released after a drag: looks up the node under the bubble now (message 100) instead of after the pause. */
    fun fire() {
        // Dropping any queued message 100 first keeps a delayed copy from running again after this
        // direct one.
        container.localHandler.removeMessages(100)
        container.processMessage(Message.obtain(container.localHandler, 100))
    }

    override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
        println("SimpleOnGestureListener#onDoubleTapEvent MotionEvent=${e?.action}")
        // Double-tap events arrive for down, move and up, so checking for up counts each double
        // tap once.
        if (e?.action == MotionEvent.ACTION_UP) {
            EventTracker.notifyInteraction()
        }
        return super.onDoubleTapEvent(e)
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent?,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return super.onScroll(e1, e2, distanceX, distanceY)
    }

    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        EventTracker.notifyInteraction()
        return super.onSingleTapConfirmed(e)
    }

    override fun onLongPress(e: MotionEvent?) {
        super.onLongPress(e)
        val context = container.context
        val applicationContext = context.applicationContext
        // Bring the app to the front when it is not already in the foreground
        container.mainScope.launch {
            val processes =
                (applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
            val isInForeground = withContext(Dispatchers.IO) {
                ForegroundCheckCoroutine(processes, applicationContext).isInForeground()
            }
            if (!isInForeground) {
                val intent = applicationContext.packageManager.getLaunchIntentForPackage(
                    applicationContext.getPackageName()
                )
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity; then nothing starts.
                if (intent != null) {
                    // NEW_TASK is required when an activity is started from a non-activity context
                    // such as the application context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    applicationContext.startActivity(intent)
                }
            }
        }

        // The press is logged at once, before the coroutine's foreground check finishes, with an
        // empty parameter map.
        val map = HashMap<String, Any>()
        val app = applicationContext.applicationContext
        if (app is Application) {
            logEvent(app, applicationContext.applicationContext, "FL_long_press", map)
        }
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        if (e2?.action == MotionEvent.ACTION_UP) {
            EventTracker.reportOperation(RxRelay.EVENT_LIGHT_ENTER)
        }
        return super.onFling(e1, e2, velocityX, velocityY)
    }
}
