package app.log

import android.os.Message
import app.debuglog.DebugLog
import com.cylerex.inner.overlay.RxRelay

/**
 * The floating bubble's state holder. Callers post the RxRelay EVENT_* codes (track, log,
 * logger.log, reportOperation, notifyInteraction are one entry): a code other than the current
 * state is recorded as the bubble's state, and posted through RxRelay's EventBus to
 * FloatingOverlay.onNext, after the *_EXIT code of the state it leaves (enter code + 1, for the
 * states that have one; a caller posting that exit code itself posts it once).
 * The reads (stateHolder, events, tracker) answer from that recorded state.
 */
object EventTracker {

    /** One recorded value, read as `.value`. */
    class Recorded(private val read: () -> Int?) {
        val value: Int? get() = read()
    }

    class WindowState {
        /** The state the bubble's window was in before the current one (null: none). */
        val state = Recorded { previous }
    }

    class StateHolder {
        /** The recorded state (null once reset). */
        val detail = Recorded { current }
        val window = WindowState()
    }

    /** A gesture of the bubble: [active] is the recorded state while that state holds the bubble still (highlight), else null. */
    class Gesture {
        val active: Int? get() = current?.takeIf { it in BUSY_STATES }
    }

    class TouchState {
        val dragging = Gesture()
        val released: Int? get() = dragging.active
    }

    class Events {
        val touchState = TouchState()
        val scroll = Gesture()
        val fling = Gesture()
        val longPress = Gesture()
    }

    private val BUSY_STATES = setOf(RxRelay.EVENT_HIGHLIGHT_ENTER)
    private val STATES_WITH_EXIT = setOf(
        RxRelay.EVENT_IDLE_ENTER, RxRelay.EVENT_LIGHT_ENTER, RxRelay.EVENT_DARK_ENTER,
        RxRelay.EVENT_DETECT_ENTER, RxRelay.EVENT_MENU_ENTER, RxRelay.EVENT_HIGHLIGHT_ENTER
    )

    @Volatile
    private var current: Int? = null

    @Volatile
    private var previous: Int? = null

    val stateHolder = StateHolder()
    val events = Events()
    val tracker = this
    val logger = this

    /** Records [code] as the bubble's state and posts it (after the exit code of the state it leaves). */
    fun track(code: Int) {
        val left = synchronized(this) {
            val left = current
            if (left == code) return
            previous = left
            current = code
            left
        }
        DebugLog.LogWriter.i("Floating", "state $left -> $code")
        if (left != null && left in STATES_WITH_EXIT && code != left + 1) {
            post(left + 1)
        }
        post(code)
    }

    fun log(code: Int) = track(code)

    fun reportOperation(code: Int) = track(code)

    /** A tap on the bubble: it enters the menu state. */
    fun notifyInteraction() = track(RxRelay.EVENT_MENU_ENTER)

    /** Ends the copy state (the clipboard icon shown for a while): the recorded state is forgotten. */
    @Synchronized
    fun reset() {
        if (current == RxRelay.EVENT_COPY_ENTER) {
            current = null
        }
    }

    /** track() records at once, so nothing is pending: answers the recorded state. */
    fun flush(): Int? = current

    private fun post(code: Int) {
        RxRelay.postByEventBus(Message.obtain().apply { what = code })
    }
}
