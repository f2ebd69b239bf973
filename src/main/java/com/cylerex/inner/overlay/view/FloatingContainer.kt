/*
 * A floating bubble lives in an overlay window and is dragged over other apps. While it moves, a
 * delayed message finds the bubble's screen center and picks the smallest accessibility node under
 * it. The node's text goes to one of several translation overlays, chosen by the
 * "key_translate_style" preference. Accessibility nodes arrive as RxRelay events and are cached in
 * nodeInfoSet under lock; lookups scan a copy. Attaching registers receivers, obtains the velocity
 * tracker and binds the projection service, and detaching undoes each of these. On release the
 * bubble snaps to a side edge and its position is saved.
 */
package com.cylerex.inner.overlay.view

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.RxRelay
import com.cylerex.inner.overlay.service.AccessService
import com.zaz.translate.app.logEvent
import com.zaz.translate.log.log

import app.debuglog.DebugLog
import app.floating.FloatingOverlay
import app.floating.saveFloatingPosition
import app.log.EventTracker
import app.system.PermissionHelper

import floating.getScreenHeight
import floating.getScreenWidth
import floating.isLandscape

import io.reactivex.disposables.Disposable

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import translate.overlay.SpeechTranslator
import translate.overlay.TranslateEditOverlay
import translate.overlay.TranslateOverlay
import translate.overlay.TranslateOverlay2

import kotlin.math.abs

/**
 * Expects to be shown through WindowManager with WindowManager.LayoutParams; onTouchEvent,
 * snapToEdge and updateLayoutPosition cast layoutParams to that type and throw ClassCastException
 * otherwise.
 */
@SuppressLint("ClickableViewAccessibility")
class FloatingContainer : ConstraintLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The same window manager moves this view's own window and adds, updates and removes the
     * separate rectView window.
     */
    private val windowManager: WindowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * Because attachToRoot is true, inflate returns the root, so this is the container itself;
     * processMessage measures its center on screen.
     */
    private val recognizerView: View by lazy {
        LayoutInflater.from(context).inflate(R.layout.recognize_view_layout, this, true)
    }

    /**
     * Two rects, both empty as created, reapplied as system gesture exclusion rects on every
     * layout.
     */
    private val floatRectInScreenList: ArrayList<Rect> by lazy {
        arrayListOf(Rect(), Rect())
    }

    /**
     * Returns currentNodeRect itself, not a copy, so it shows whatever findSmallestNodeAt or
     * updateNodeAt wrote last.
     */
    private val currentNodeRectInScreen: Rect
        get() = currentNodeRect

    /**
     * Plain view shown in its own overlay window: added at zero size on touch down, sized to the
     * chosen node's bounds in the "general" style, and removed by removeRectView.
     */
    private val rectView: View by lazy {
        View(context)
    }

    /**
     * Main-looper handler for message codes 100 (locate node), 200/300/400 (clear nodes) and 500
     * (accessibility request), all dispatched to processMessage.
     */
    internal val localHandler: FloatingHandler by lazy {
        FloatingHandler(Looper.getMainLooper(), this)
    }

    /**
     * Overlays are built on first access; hideOverlay and the translate paths touch only the one
     * matching the current style.
     */
    private val generalOverlayView: TranslateOverlay by lazy {
        TranslateOverlay(context)
    }
    private val simpleOverlayView: TranslateOverlay2 by lazy {
        TranslateOverlay2(context)
    }
    private val speechOverlayView: SpeechTranslator by lazy {
        SpeechTranslator(context)
    }

    /**
     * Receives localHandler, the same handler whose messages processMessage handles.
     */
    private val editTextOverlayView: TranslateEditOverlay by lazy {
        TranslateEditOverlay(context, localHandler)
    }
    /**
     * Raw X of the last down event; snapToEdge uses it to pick the left or right edge.
     */
    private var touchDownX: Int = 0
    /**
     * Raw screen coordinates of the last ACTION_DOWN.
     */
    internal var rawDownX: Float = 0F
    internal var rawDownY: Float = 0F
    /**
     * Window position to apply through updateLayoutPosition; taken from the layout params on down
     * and from the finger while moving.
     */
    internal var floatX: Float = 0F
    internal var floatY: Float = 0F
    /**
     * Reused buffer for getLocationOnScreen; processMessage fills it inside synchronized(this).
     */
    private val location = intArrayOf(0, 0)
    /**
     * Nodes from the last EVENT_NODE_INFO_DOWN; replaced under lock, and recycled and nulled by
     * clearNodeInfos.
     */
    internal var nodeInfoSet: LinkedHashSet<AccessibilityNodeInfo>? = null
    /**
     * Last node passed to translation; updateNodeAt returns early when the lookup finds an equal
     * node. ACTION_UP resets it so the next gesture translates again.
     */
    private var lastNodeInfo: AccessibilityNodeInfo? = null
    /**
     * Scratch rect: findSmallestNodeAt overwrites it once per scanned node, and updateNodeAt then
     * sets it to the chosen node's bounds.
     */
    private val currentNodeRect = Rect()
    internal val layoutRect = Rect()
    /**
     * Time of the last accepted down; a down within 120 ms of it skips rectView placement and
     * overlay repositioning.
     */
    private var lastActionTime = 0L
    /**
     * Previous event seen; ACTION_UP fires touchHelper only if that event was a move.
     */
    private var lastMotionEvent: MotionEvent? = null
    /**
     * uiMode at attach or at the last refreshPosition, compared there to decide whether to reset
     * the position.
     */
    private var lastUiMode: Int = 0

    /**
     * Serves as the gestureDetector listener and is also fired directly on a drag release.
     */
    internal val touchHelper = TouchHelper(this)

    private val gestureDetector: GestureDetector by lazy {
        GestureDetector(context, touchHelper)
    }
    private val localBroadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(context)
    }
    private val windowInset: WindowInsetsCompat by lazy {
        WindowInsetsCompat.Builder().build()
    }
    internal val mainScope: CoroutineScope by lazy {
        MainScope()
    }
    /**
     * Obtained in onAttachedToWindow and recycled on detach; a touch before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var velocityTracker: VelocityTracker
    private var subscription: Disposable? = null

    var currentConfiguration: Configuration? = null

    /**
     * Falls back to "simple" during a monkey run or when the preference is absent. Any other
     * stored value matches no branch in the style switches below, so those switches then do
     * nothing.
     */
    private fun getTranslateStyle(): String {
        return (if (ActivityManager.isUserAMonkey()) {
            null
        } else {
            PreferenceManager.getDefaultSharedPreferences(context).getString(
                "key_translate_style",
                "simple"
            )
        }) ?: "simple"
    }

    /**
     * Records uiMode and configuration, then subscribes to RxRelay so node events reach
     * onReceiveEvent. Receiver registration errors are printed and ignored, so setup continues
     * either way.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lastUiMode = context.resources.configuration.uiMode
        currentConfiguration = context.resources.configuration
        subscription = RxRelay.subscribe(::onReceiveEvent)
        try {
            // Closing system dialogs or turning the screen off hides the overlay, and a
            // configuration change recomputes the bubble position.
            val filter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_CONFIGURATION_CHANGED)
            }
            context.registerReceiver(systemEventReceiver, filter)
            // In-process broadcasts; "ACTION_REMOVE_VIEW" restores a saved translate style.
            val localFilter = IntentFilter("broadcast_simple_click").apply {
                addAction("ACTION_REMOVE_VIEW")
            }
            localBroadcastManager.registerReceiver(localActionReceiver, localFilter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Recycled in onDetachedFromWindow; every touch event before that feeds it.
        velocityTracker = VelocityTracker.obtain()
        // Inside with(context), x and y resolve to this view's View.getX/getY floats, since
        // Context has no such members.
        with(context) {
            val intent = Intent(this, MediaProjectionService::class.java)
            intent.action = "action_detect_text_start"
            intent.putExtra("position_x", x)
            intent.putExtra("position_y", y)
            intent.setPackage(this.packageName)
            bindService(intent, projectionConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Set when the bind connects; the as? cast yields null if the binder is of another type.
     */
    var mediaProjectionBinder: MediaProjectionService.MediaProjectionBinder? = null
    private val projectionConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            mediaProjectionBinder = service as? MediaProjectionService.MediaProjectionBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }


    /**
     * Dismisses the overlay and disposes the subscription before unregistering receivers. After
     * super runs, it recycles the tracker and unbinds the service, matching what attach set up.
     */
    override fun onDetachedFromWindow() {
        hideOverlay()
        subscription?.let {
            if (it.isDisposed.not()) it.dispose()
        }
        try {
            context.unregisterReceiver(systemEventReceiver)
            localBroadcastManager.unregisterReceiver(localActionReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDetachedFromWindow()
        velocityTracker.recycle()
        context.unbindService(projectionConnection)
    }

    /**
     * Holds the container weakly, so a pending delayed message does not keep a removed view alive;
     * messages for a collected container are dropped.
     */
    class FloatingHandler(looper: Looper, floatingContainer: FloatingContainer) :
        Handler(looper) {
        private val containerRef: WeakReference<FloatingContainer> = WeakReference(
            floatingContainer
        )

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            containerRef.get()?.processMessage(msg)
        }
    }

    /**
     * Guards replacing nodeInfoSet and copying or scanning it; clearNodeInfos additionally locks
     * on the set itself.
     */
    internal val lock: Any = Any()

    /**
     * Node events are handled on the IO dispatcher; a payload that is not a node collection is
     * ignored, and the cache keeps its old nodes.
     */
    internal fun onReceiveEvent(message: Message) {
        when (message.what) {
            RxRelay.EVENT_NODE_INFO_DOWN -> {
                mainScope.launch(Dispatchers.IO) {
                    // Replaces the cached node set with the nodes carried by the event
                    @Suppress("UNCHECKED_CAST")
                    val nodes = message.obj as? Collection<AccessibilityNodeInfo>
                    // The old nodes are recycled before the new set is stored, both under lock, so
                    // updateNodeAt never copies a set midway through replacement.
                    if (nodes != null) synchronized(lock) {
                        clearNodeInfos()
                        nodeInfoSet = LinkedHashSet(nodes)
                    }
                }
            }
            RxRelay.EVENT_PACKAGE_NAME_CHANGE -> {
                message.obj as String
            }
        }
    }

    /**
     * Code 100 runs the node lookup at the bubble center, codes 200, 300 and 400 drop the node
     * cache, and code 500 may ask for accessibility.
     */
    @SuppressLint("HandlerLeak")
    fun processMessage(msg: Message) {
        when (msg.what) {
            // Takes the view's screen position plus half its size. For example, a 136x136 view at
            // (0, 900) gives center (68, 968), which is broadcast and then looked up.
            100 -> {
                synchronized(this) {
                    recognizerView.getLocationOnScreen(location)
                    location[0] += recognizerView.width / 2
                    location[1] += recognizerView.height / 2
                    val x = location[0]
                    val y = location[1]
                    localBroadcastManager.sendBroadcast(Intent("action_broadcast_position")
                        .apply {
                            putExtra("extra_x", x)
                            putExtra("extra_y", y)
                        })
                    updateNodeAt(x, y)
                }
            }
            200, 300, 400 -> {
                clearNodeInfos()
            }
            // Requests accessibility only while EventTracker's dragging state is null.
            500 -> {
                EventTracker.tracker.flush()
                if (null == EventTracker.events.touchState.dragging.active) {
                    localBroadcastManager.sendBroadcast(
                        Intent("action_broadcast_request_accessibility")
                    )
                }
            }
        }
    }

    /**
     * Every event first feeds the velocity tracker and, unless a move branch returns early, ends
     * in gestureDetector.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        velocityTracker.addMovement(event)
        val eventAction = event?.action
        println("Event Action=$eventAction")
        when (eventAction) {
            // Records the raw point and current window position, tells AccessService about the
            // down via startService, and clears any previous outline and overlay.
            MotionEvent.ACTION_DOWN -> {
                rawDownX = event!!.rawX
                rawDownY = event.rawY
                touchDownX = rawDownX.toInt()
                val params = layoutParams as WindowManager.LayoutParams
                floatX = params.x.toFloat()
                floatY = params.y.toFloat()
                val accessIntent = Intent()
                accessIntent.component = ComponentName(context.packageName, AccessService.accessibilityCanonicalName)
                accessIntent.action = AccessService.ACTION_DOWN
                context.startService(accessIntent)
                removeRectView()
                hideOverlay()
                val timeInterval = System.currentTimeMillis() - lastActionTime

                // Debounce against lastActionTime, which is only updated when a down passes.
                // Example: accepted at t=1000, a down at 1100 (100 ms) skips this block, one at
                // 1130 (130 ms) runs it.
                if (timeInterval > 120) {
                    val x = rawDownX.toInt()
                    val y = rawDownY.toInt()
                    synchronized(this) {
                        // TYPE_APPLICATION_OVERLAY is required for overlays from Android O;
                        // earlier versions use TYPE_SYSTEM_ALERT.
                        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        } else {
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                        }
                        val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        // Reuses rectView's params once it has window params; otherwise it builds
                        // new ones.
                        val rectParams =
                            if (rectView.layoutParams is WindowManager.LayoutParams) {
                                (rectView.layoutParams as WindowManager.LayoutParams)
                            } else {
                                WindowManager.LayoutParams(type, flags, PixelFormat.TRANSLUCENT)
                            }
                        rectParams.x = 0
                        rectParams.y = 0
                        rectParams.width = 0
                        rectParams.height = 0
                        rectParams.gravity = Gravity.TOP or Gravity.START

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            rectParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                        }
                        rectParams.format = PixelFormat.RGBA_8888
                        // Places the window at the touch point with zero size, so it is invisible
                        // until updateNodeAt sizes it to a node.
                        rectParams.x = x
                        rectParams.y = y
                        rectParams.width = 0
                        rectParams.height = 0
                        try {
                            // Adds the window the first time and updates it afterwards; window
                            // manager exceptions are printed and ignored.
                            if (rectView.isAttachedToWindow || rectView.parent != null) {
                                windowManager.updateViewLayout(rectView, rectParams)
                            } else {
                                windowManager.addView(rectView, rectParams)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    val translateX = rawDownX.toInt()
                    val translateY = rawDownY.toInt()
                    // Moves the current style's overlay to the touch point; an unknown style
                    // leaves every overlay where it is.
                    when (getTranslateStyle()) {
                        "general" -> {
                            generalOverlayView.moveTo(translateX, translateY)
                        }
                        "simple" -> {
                            simpleOverlayView.updatePosition(translateX, translateY)
                        }
                        "speech" -> {
                            speechOverlayView.updatePosition(translateX, translateY)
                        }
                    }
                    lastActionTime = System.currentTimeMillis()
                }
                // If the accessibility service is not running, this queues message 500 for 400 ms
                // later.
                mainScope.launch {
                    checkAccessibilityAndRequest(context)
                }
                val application = context.applicationContext as? Application
                if (application != null) {
                    application.logEvent(context.applicationContext, "FL_action_down", HashMap<String, String>())
                }
            }
            MotionEvent.ACTION_MOVE -> {
                EventTracker.tracker.flush()
                // Centers the window on the finger: rawX 500 with width 136 gives floatX 432.
                val followTouch = {
                    if (event != null) {
                        floatX = event.rawX - width / 2f
                        floatY = event.rawY - height / 2f
                        updateLayoutPosition()
                    }
                }
                if (null == EventTracker.events.touchState.dragging.active) {
                    followTouch()
                    // Velocity is in pixels per 300 ms. A lookup is queued 300 ms ahead when none
                    // is pending, and a speed above 80 on either axis cancels it, so the lookup
                    // only runs once the bubble nearly stops.
                    velocityTracker.computeCurrentVelocity(300)
                    val xVelocity = velocityTracker.xVelocity
                    val yVelocity = velocityTracker.yVelocity
                    if (!localHandler.hasMessages(100)) {
                        val msg = Message.obtain(
                            localHandler,
                            100
                        )
                        localHandler.sendMessageDelayed(msg, 300)
                    }
                    if (abs(xVelocity) > 80 || abs(yVelocity) > 80) {
                        localHandler.removeMessages(100)
                    }
                    // Sets floatX to rawDownX minus width (e.g. 300 - 136 = 164), likewise floatY.
                    // This takes effect only if updateLayoutPosition runs before the next
                    // followTouch overwrites it.
                    val currentX = floatX + width
                    val currentY = floatY + height
                    floatX -= currentX - rawDownX
                    floatY -= currentY - rawDownY
                } else {
                    // While EventTracker reports a drag, the move is consumed without reaching
                    // gestureDetector if either the scroll or the fling state is null.
                    if (null == EventTracker.events.scroll.active || null == EventTracker.events.fling.active) {
                        return true
                    }
                    if (null == EventTracker.events.longPress.active) {
                        return gestureDetector.onTouchEvent(event)
                    }
                    if (null == EventTracker.events.touchState.released) {
                        followTouch()
                    }
                }
            }
            // A touch outside this window clears the outline and snaps the bubble to an edge.
            MotionEvent.ACTION_OUTSIDE -> {
                removeRectView()
                snapToEdge()
            }
            MotionEvent.ACTION_CANCEL -> {
                snapToEdge()
            }
            // Resets lastNodeInfo and removes the outline after 400 ms, so it stays briefly
            // visible.
            MotionEvent.ACTION_UP -> {
                lastNodeInfo = null
                postDelayed({
                    removeRectView()
                }, 400L)
                if (lastMotionEvent?.action == MotionEvent.ACTION_MOVE) {
                    touchHelper.fire()
                }
                snapToEdge()
            }
        }
        // Stored after handling, so the next ACTION_UP sees which action came before it.
        lastMotionEvent = event
        return gestureDetector.onTouchEvent(event)
    }

    /**
     * layoutRect holds bounds relative to the parent; the exclusion rects are reapplied on every
     * layout.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        layoutRect.set(left, top, right, bottom)
        ViewCompat.setSystemGestureExclusionRects(this, floatRectInScreenList)
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Hides the overlay and outline on each configuration change.
     */
    fun refreshPosition() {
        hideOverlay()
        removeRectView()
        val newConfig: Configuration? = context.resources.configuration
        // Only when uiMode is unchanged is the bubble reset to the left edge at mid-height.
        // Example: height 2400 and gt_dp68 resolving to 204 px give y = 1098. From Android R in
        // landscape, the screen width is used as the height.
        if (lastUiMode == newConfig?.uiMode) {
            val point = Point()
            val screenHeight = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                getScreenHeight(context)
            } else {
                if (isLandscape(context)) {
                    getScreenWidth(context)
                } else {
                    getScreenHeight(context)
                }
            }
            point.x = 0
            point.y = (screenHeight - context.resources.getDimension(R.dimen.gt_dp68).toInt()) / 2

            saveFloatingPosition(context, point.x, point.y)
            floatX = point.x.toFloat()
            floatY = point.y.toFloat()
            log(tag = "Floating", message = "selfX==$floatX" + "  selfY==$floatY")
            updateLayoutPosition()
            EventTracker.tracker.flush()
            if (null == EventTracker.events.longPress.active) {
                getScreenWidth(FloatingOverlay.mApplication)
            }
        }
        val screenHeight = getScreenHeight(context)
        val screenWidth = getScreenWidth(context)

        log(tag = "Floating", message = "uiMode==$lastUiMode" + "   newConfig?.uiMode=${newConfig?.uiMode}" + "  screenHeight=$screenHeight" + "  screenWidth=$screenWidth")
        // Stored whether or not the position was reset, so a uiMode change skips the reset only
        // once.
        lastUiMode = newConfig?.uiMode ?: 0
    }

    /**
     * Registered on attach and unregistered on detach.
     */
    private val systemEventReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                    hideOverlay()
                    removeRectView()
                }
                Intent.ACTION_SCREEN_OFF -> {
                    hideOverlay()
                }
                Intent.ACTION_CONFIGURATION_CHANGED -> {
                    refreshPosition()
                }
            }
        }
    }
    /**
     * "broadcast_simple_click" is accepted but does nothing. "ACTION_REMOVE_VIEW" writes
     * originStyle back once and then clears it.
     */
    private val localActionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "broadcast_simple_click" -> {
                }
                "ACTION_REMOVE_VIEW" -> {
                    if (originStyle != null) {
                        saveTranslateStyle(originStyle)
                    }
                    originStyle = null
                }
            }
        }
    }

    /**
     * Only read and cleared in this class; when non-null it is the style to restore on
     * ACTION_REMOVE_VIEW.
     */
    var originStyle: String? = null

    /**
     * The KTX edit block applies asynchronously; a null value removes the key, and
     * getTranslateStyle then falls back to "simple".
     */
    private fun saveTranslateStyle(value: String?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        preferences.edit {
            putString("key_translate_style", value)
        }
    }

    /**
     * Recycles every cached node, so no node from the old set may be used afterwards; nodeInfoSet
     * becomes null until the next node event.
     */
    fun clearNodeInfos() {
        nodeInfoSet?.let { set ->
            synchronized(set) {
                set.forEach {
                    it.recycle()
                }
                set.clear()
            }
        }
        nodeInfoSet = null
    }

    /**
     * Cancels any pending lookup and accessibility request, so nothing fires after release. The
     * side comes from touchDownX, and y is clamped into the middle two thirds of the screen.
     * Example: width 1080, height 2400, w 136 gives right = 944. A down at X 700 (≥ 540) snaps to
     * x = 944. The margin is 2400/3/2 = 400, so the band is [400, 2000]: y 2100 becomes 2000 and y
     * 300 becomes 400.
     */
    fun snapToEdge() {
        localHandler.removeMessages(500)
        localHandler.removeMessages(100)
        EventTracker.tracker.flush()
        val params = layoutParams as WindowManager.LayoutParams
        val y = params.y
        val w = params.width
        val h = params.height
        val cy = y + h / 2
        val screenWidth = getScreenWidth(context)
        val screenHeight = getScreenHeight(context)
        val right = screenWidth - w
        // The side is chosen by where the touch started, not by the view's center
        val edgeX = if (touchDownX >= screenWidth / 2) {
            right
        } else {
            0
        }
        val verticalMargin = screenHeight / 3 / 2
        val rect = Rect(0, verticalMargin, right, screenHeight - verticalMargin)
        println("params.y===" + params.y + "  floatingCenterY===" + cy)
        // Clamps the window top (params.y); cy is only logged.
        val edgeY = if (params.y > rect.bottom) {
            rect.bottom
        } else if (params.y < rect.top) {
            rect.top
        } else {
            params.y
        }
        params.x = edgeX
        params.y = edgeY
        try {
            windowManager.updateViewLayout(this@FloatingContainer, params)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Saves the snapped position.
        saveFloatingPosition(context, edgeX, edgeY)
        if (DebugLog.enabled) {
            Log.i("Hi-GT_" + "Floating", "actionUpOrOutSide", null)
        }
    }

    /**
     * Copies the cache under lock so the scan never races a replacement; if the copy throws, the
     * lookup is abandoned. The package name comes from the first node in iteration order.
     */
    fun updateNodeAt(x: Int, y: Int) {
        val nodes = nodeInfoSet
        val snapshot: LinkedHashSet<AccessibilityNodeInfo>? = if (nodes != null) {
            synchronized(lock) {
                try {
                    LinkedHashSet<AccessibilityNodeInfo>().apply { addAll(nodes) }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
            }
        } else {
            null
        }
        val packageName = snapshot?.firstOrNull()?.packageName?.toString()
        val nodeInfo = snapshot?.let { findSmallestNodeAt(x, y, it) }
        // Empties only the copy; the nodes stay owned, and later recycled, by nodeInfoSet.
        snapshot?.clear()
        // If no node lies under the point and the package is in projectionPackages, the permission
        // activity starts unless recording is already running; in both cases the text path is
        // skipped.
        if (nodeInfo == null && packageName != null) {
            // No node under the finger in an app listed for screen capture: ask for projection instead
            if (FloatingOverlay.projectionPackages.contains(packageName)) {
                if (!MediaProjectionService.isRecording) {
                    val intent = Intent(context, ProjectionPermissionActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
                return
            }
        }
        // Uses AccessibilityNodeInfo equality, so the same node is not retranslated. null equals
        // null, so repeated misses also return here.
        if (lastNodeInfo == nodeInfo) {
            return
        }
        lastNodeInfo = nodeInfo
        if (nodeInfo != null) {
            // The translation work runs later on the view's thread, after the lookup returns.
            post {
                // Nodes whose reported class name is exactly EditText go to the edit overlay
                // instead.
                if (nodeInfo.className == EditText::class.java.name) {
                    hideOverlay()
                    editTextOverlayView.translate(nodeInfo)
                } else {
                    val text = nodeInfo.text ?: ""
                    val contentDescription = nodeInfo.contentDescription ?: ""
                    // Prefers the node text and falls back to its content description; both
                    // default to empty.
                    val content = (if (TextUtils.isEmpty(text)) contentDescription else text).trim()
                    val nodePackageName = nodeInfo.packageName?.toString() ?: ""
                    val rect = Rect()
                    nodeInfo.getBoundsInScreen(rect)
                    currentNodeRect.set(rect)
                    when (getTranslateStyle()) {
                        "general" -> {
                            // The outline is drawn only if rectView was added on down and not yet
                            // removed.
                            if (rectView.isAttachedToWindow) {
                                val params = rectView.layoutParams as WindowManager.LayoutParams
                                params.x = rect.left
                                params.y = rect.top
                                params.width = rect.width()
                                params.height = rect.height()
                                rectView.setBackgroundResource(R.drawable.shape_rect_view_bg)
                                if (rectView.visibility != View.VISIBLE) {
                                    rectView.visibility = View.VISIBLE
                                }
                                try {
                                    windowManager.updateViewLayout(rectView, params)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        "speech" -> {
                            hideOverlay()
                            removeRectView()
                        }
                        "simple" -> {
                            hideOverlay()
                            removeRectView()
                        }
                    }
                    // Sends the content and the node's screen bounds to the overlay for the
                    // current style.
                    when (getTranslateStyle()) {
                        "general" -> {
                            generalOverlayView.translate(content, nodePackageName, rect)
                        }
                        "speech" -> {
                            speechOverlayView.translate(content, nodePackageName, rect)
                        }
                        "simple" -> {
                            simpleOverlayView.translate(content, nodePackageName, rect)
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps nodes whose bounds contain the point. The fold then moves to each next node that lies
     * inside, or equals, the current pick. Example, nodes in order A (0,0,1080,2400), B
     * (0,100,1080,300), C (500,100,1080,300) at point (600,200): A, then B, then C. Taking C
     * first, B does not move the pick, because B is not inside C. A node that overlaps without
     * nesting never replaces the pick. Afterwards currentNodeRect holds the last scanned node's
     * bounds.
     */
    @Synchronized
    fun findSmallestNodeAt(x: Int, y: Int, set: LinkedHashSet<AccessibilityNodeInfo>): AccessibilityNodeInfo? {
        synchronized(lock) {
            val nodesAtPoint = set.asSequence().onEach {
                it.getBoundsInScreen(currentNodeRect)
            }.filter {
                currentNodeRect.contains(x, y)
            }.toList()
            return nodesAtPoint.fold(null) { currentMin: AccessibilityNodeInfo?, next ->
                val rectNext = Rect()
                next.getBoundsInScreen(rectNext)
                val rectMin = Rect()
                if (currentMin != null) {
                    currentMin.getBoundsInScreen(rectMin)
                    if (rectMin.contains(rectNext) || rectMin == rectNext) {
                        return@fold next
                    }
                } else {
                    return@fold next
                }
                return@fold currentMin
            }
        }
    }

    /**
     * Dismisses only the overlay for the style read at call time.
     */
    fun hideOverlay() {
        when (getTranslateStyle()) {
            "general" -> {
                generalOverlayView.dismiss()
            }
            "simple" -> {
                simpleOverlayView.dismiss()
            }
            "speech" -> {
                speechOverlayView.dismiss()
            }
        }
    }

    /**
     * Truncates floatX/floatY to ints; any Throwable from the window manager is printed and
     * ignored.
     */
    fun updateLayoutPosition() {
        (layoutParams as WindowManager.LayoutParams).also {
            it.x = floatX.toInt()
            it.y = floatY.toInt()
            try {
                windowManager.updateViewLayout(this@FloatingContainer, it)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Removes the window only while attached; the node tag is cleared in either case.
     */
    fun removeRectView() {
        try {
            if (rectView.isAttachedToWindow) {
                windowManager.removeView(rectView)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        rectView.setTag(R.id.gt_id_content_view_node_info, null)
    }

    /**
     * Returns whether the service runs. hasMessages keeps repeated downs within 400 ms from
     * queuing more than one message 500.
     */
    private suspend fun checkAccessibilityAndRequest(context: Context): Boolean {
        return if (!PermissionHelper.isAccessibilityServiceRunning(context)) {
            localHandler.run {
                if (!hasMessages(500)) {
                    sendEmptyMessageDelayed(
                        500,
                        400L
                    )
                }
            }
            false
        } else {
            true
        }
    }

    companion object {
        /**
         * JvmField exposes it to Java as a plain static field.
         */
        @JvmField
        var sTapCount = 0
    }

}
