package app.floating

import android.app.ActivityManager
import android.app.Application
import android.app.Instrumentation
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import app.overlay.saveTextLanguageTag
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.RxRelay
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.inner.overlay.service.FloatingService
import com.cylerex.inner.overlay.view.FloatingContainer
import com.cylerex.translate.kv.KeyValue
import app.log.EventTracker
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import testing.TestHost

/** The bubble started by FloatingService, its touches, states and menu. */
@RunWith(RobolectricTestRunner::class)
class FloatingBubbleTest {
    private lateinit var app: Application
    private lateinit var host: Application
    private var floating: ServiceController<FloatingService>? = null
    private var access: ServiceController<AccessService>? = null
    private val seen = mutableListOf<String>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            seen += intent.action!!
        }
    }
    private var downTime = 0L

    companion object {
        /** The process's window manager: the bubble's views keep the one they were first added with. */
        private var processWindows: Any? = null
    }

    @Before
    fun setUp() {
        // one process for all tests, as on a device: Robolectric would give each test a new WindowManagerGlobal
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getDeclaredField("sDefaultWindowManager").apply { isAccessible = true }
        if (processWindows == null) processWindows = global.getMethod("getInstance").invoke(null) else instance.set(null, processWindows)
        app = TestHost.startApp()
        ShadowSettings.setCanDrawOverlays(true)
        val filter = IntentFilter()
        listOf(
            "action_broadcast_request_accessibility", "ACTION_MENU_SHOW", "ACTION_MENU_CLICK_TRANS_ALL",
            "ACTION_MENU_CLICK_SETTING", "ACTION_MENU_CLICK_PHOTO", "ACTION_MENU_CLICK_MOVE", "ACTION_MENU_CLICK_DICT",
            "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN", "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"
        ).forEach(filter::addAction)
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter)
    }

    @After
    fun tearDown() {
        idleFor(500)
        floating?.destroy()
        access?.destroy()
        idleFor(1000)
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
    }

    // ---- the host's side: windows, time, touches, the accessibility service ----

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper (its clock too) and lets the other threads work until [cond] holds. */
    private fun waitFor(ms: Long = 30000, cond: () -> Boolean): Boolean {
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            if (cond()) return true
            idleFor(20)
            Thread.sleep(20)
        }
        return false
    }

    /**
     * The embedding app starts FloatingService. The bubble's views live as long as the process and keep the
     * Application they were first made with ([host]): the settings they read and the activities they start go there.
     */
    private fun startBubble(): FloatingContainer {
        floating = Robolectric.buildService(FloatingService::class.java).create()
        assertTrue(waitFor { windows().any { it is FloatingContainer } })
        val bubble = windows().first { it is FloatingContainer } as FloatingContainer
        host = bubble.context.applicationContext as Application
        host.saveTextLanguageTag("es")
        return bubble
    }

    private fun touch(bubble: View, action: Int, x: Float, y: Float) {
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
        bubble.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))
        TestHost.idleMain()
    }

    private fun params(bubble: View) = bubble.layoutParams as WindowManager.LayoutParams

    private fun center(bubble: View) = params(bubble).let { Pair(it.x + 34f, it.y + 34f) }

    /** Finger down on the bubble, moved in steps to (x, y), lifted there. */
    private fun drag(bubble: View, x: Float, y: Float, beforeUp: () -> Unit = {}, beforeMove: () -> Unit = {}) {
        val (x0, y0) = center(bubble)
        touch(bubble, MotionEvent.ACTION_DOWN, x0, y0)
        beforeMove()
        for (i in 1..8) {
            touch(bubble, MotionEvent.ACTION_MOVE, x0 + (x - x0) * i / 8, y0 + (y - y0) * i / 8)
            idleFor(20)
        }
        beforeUp()
        touch(bubble, MotionEvent.ACTION_UP, x, y)
    }

    private fun tap(bubble: View) {
        val (x, y) = center(bubble)
        touch(bubble, MotionEvent.ACTION_DOWN, x, y)
        touch(bubble, MotionEvent.ACTION_UP, x, y)
        idleFor(350)
    }

    private fun menu(): View? = windows().firstOrNull { it.findViewById<View>(R.id.floating_menu) != null }

    private fun clickMenu(id: Int) {
        menu()!!.findViewById<View>(id).performClick()
        idleFor(300)
    }

    /** An activity matching [match] was started through one of [contexts] (each records on its own Application's thread). */
    private fun started(vararg contexts: Context, match: (Intent) -> Boolean): Boolean = waitFor {
        contexts.any { context ->
            val thread = ReflectionHelpers.getField<Any>((context.applicationContext as Application).baseContext, "mMainThread")
            val instrumentation = Shadow.extract<Any>(ReflectionHelpers.callInstanceMethod<Instrumentation>(thread, "getInstrumentation"))
            generateSequence { ReflectionHelpers.callInstanceMethod<Intent?>(instrumentation, "getNextStartedActivity") }.any(match)
        }
    }

    private fun handleIcon(bubble: View) =
        shadowOf(bubble.findViewById<ImageView>(R.id.floating_handle).drawable).createdFromResId

    private fun node(text: String, bounds: Rect, pkg: String = "com.example.reader", cls: String = "android.widget.TextView") =
        AccessibilityNodeInfo.obtain().apply {
            this.text = text
            className = cls
            packageName = pkg
            isVisibleToUser = true
            setBoundsInScreen(bounds)
        }

    /** The user turned the accessibility service on; the system connected it, showing [children] in the active window. */
    private fun accessibilityOn(vararg children: AccessibilityNodeInfo) {
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            app.packageName + "/" + AccessService.accessibilityCanonicalName
        )
        access = Robolectric.buildService(AccessService::class.java).create()
        val root = AccessibilityNodeInfo.obtain().apply {
            className = "android.widget.FrameLayout"
            packageName = "com.example.reader"
            isVisibleToUser = true
            setBoundsInScreen(Rect(0, 0, 320, 470))
        }
        children.forEach { shadowOf(root).addChild(it) }
        shadowOf(access!!.get()).setRootInActiveWindow(root)
        AccessService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(access!!.get())
    }

    /** The actions of the AccessService starts so far; ACTION_DOWN is delivered to the running service. */
    private fun accessStarts(): List<String> {
        val actions = mutableListOf<String>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return actions
            if (intent.component?.className == AccessService::class.java.name) {
                actions += intent.action!!
                if (intent.action == AccessService.ACTION_DOWN) access?.withIntent(intent)?.startCommand(0, 1)
            }
        }
    }

    // ---- the bubble ----

    @Test
    fun serviceStartAddsTheBubbleWindowAndDestroyRemovesIt() {
        val bubble = startBubble()
        // first time: 68x68, left side, half way down
        assertEquals(listOf(68, 68, 0, 201), params(bubble).let { listOf(it.width, it.height, it.x, it.y) })
        floating!!.destroy()
        floating = null
        idleFor(500)
        assertFalse(windows().any { it is FloatingContainer })
        assertFalse(KeyValue.defaultSharedPrefer()!!.getBoolean("floating_visible", true))
    }

    @Test
    fun dragOntoATextNodeAndReleaseShowsItsTranslation() {
        accessibilityOn(node("The house is big.", Rect(20, 300, 300, 340)))
        val bubble = startBubble()
        drag(bubble, 160f, 320f, beforeUp = { assertNull("a drag is no tap: no menu", menu()) }) {
            // the finger went down: the service's nodes come back through RxRelay (message 10)
            assertEquals(listOf(AccessService.ACTION_DOWN), accessStarts())
            assertTrue(waitFor { bubble.nodeInfoSet?.isNotEmpty() == true })
        }
        assertTrue(waitFor { windows().any { it.findViewById<TextView>(R.id.tv_translation)?.text?.toString() == "La casa es grande." } })
    }

    @Test
    fun releaseOverAnEditTextOrNoNodeOrInGeneralStyle() {
        val bubble = startBubble()
        val post = { node: AccessibilityNodeInfo ->
            // the nodes as AccessService posts them (message 10)
            RxRelay.post(Message.obtain(null, 10, linkedSetOf(node)))
            assertTrue(waitFor { bubble.nodeInfoSet?.contains(node) == true })
        }
        // an input field: its text is replaced by the translation
        val field = node("The dog is big.", Rect(20, 100, 300, 140), cls = "android.widget.EditText")
        drag(bubble, 160f, 120f) { post(field) }
        assertTrue(waitFor {
            shadowOf(field).performedActionsWithArgs.any {
                it.first == AccessibilityNodeInfo.ACTION_SET_TEXT &&
                    it.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE) == "El perro es grande."
            }
        })
        // the saved style "general": the card overlay
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("key_translate_style", "general").commit()
        drag(bubble, 160f, 320f) { post(node("The house is big.", Rect(20, 300, 300, 340))) }
        assertTrue(waitFor {
            windows().any { it.findViewById<View>(R.id.btn_copy) != null && it.findViewById<TextView>(R.id.tv_translation).text.toString() == "La casa es grande." }
        })
        // no node under the bubble in an app whose screen is captured: screen capture is asked for
        FloatingOverlay.projectionPackages.add("com.example.game")
        try {
            drag(bubble, 160f, 220f) { post(node("Score", Rect(0, 0, 50, 20), pkg = "com.example.game")) }
            assertTrue(started(host) { it.component?.className == ProjectionPermissionActivity::class.java.name })
        } finally {
            FloatingOverlay.projectionPackages.remove("com.example.game")
        }
    }

    @Test
    fun releaseSnapsToTheSideWhereTheTouchBeganInsideTheBandAndSavesIt() {
        // screen 320x470, bubble 68: sides x=0 / 252, band y=78..392
        var bubble = startBubble()
        drag(bubble, 300f, 460f)
        assertEquals(Pair(0, 392), params(bubble).let { it.x to it.y })
        assertEquals(0, KeyValue.defaultSharedPrefer()!!.getInt("floating_init_x", -1))
        assertEquals(392, KeyValue.defaultSharedPrefer()!!.getInt("floating_init_y", -1))
        floating!!.destroy()
        idleFor(500)
        KeyValue.defaultSharedPrefer()!!.edit().putInt("floating_init_x", 252).putInt("floating_init_y", 200).commit()
        bubble = startBubble()
        assertEquals(Pair(252, 200), params(bubble).let { it.x to it.y })
        drag(bubble, 20f, 10f)
        assertEquals(Pair(252, 78), params(bubble).let { it.x to it.y })
        assertEquals(78, KeyValue.defaultSharedPrefer()!!.getInt("floating_init_y", -1))
    }

    @Test
    fun holdingWithoutAccessibilityAsksForItAndLongPressOpensTheApp() {
        val launcher = ComponentName(app.packageName, "com.example.host.MainActivity")
        val bubble = startBubble()
        val (x, y) = center(bubble)
        // not in front and no launcher activity: a long press opens nothing and breaks nothing
        shadowOf(host.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        val crashes = mutableListOf<Throwable>()
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        touch(bubble, MotionEvent.ACTION_DOWN, x, y)
        idleFor(600)
        touch(bubble, MotionEvent.ACTION_UP, x, y)
        waitFor(200) { crashes.isNotEmpty() }
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(listOf<Throwable>(), crashes)
        assertNull(shadowOf(host).peekNextStartedActivity())
        seen.clear()
        // the host: the app has a launcher activity and is not in front (as the bubble's context asks)
        shadowOf(host.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(host.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        touch(bubble, MotionEvent.ACTION_DOWN, x, y)
        idleFor(600)
        assertTrue("action_broadcast_request_accessibility" in seen)
        assertTrue(started(host) { it.component == launcher })
        touch(bubble, MotionEvent.ACTION_UP, x, y)
    }

    @Test
    fun statesChangeTheBubble() {
        val bubble = startBubble()
        val handle = bubble.findViewById<ImageView>(R.id.floating_handle)
        val detecting = bubble.findViewById<ImageView>(R.id.floating)
        // shown dim (120), idle after 3 s (its exit restores the alpha)
        assertEquals(0.5f, handle.alpha)
        idleFor(3100)
        assertEquals(1.0f, handle.alpha)
        // detect: the detecting icon, screen capture asked for; its exit releases the capture
        EventTracker.track(RxRelay.EVENT_DETECT_ENTER)
        assertEquals(View.VISIBLE, detecting.visibility)
        assertEquals(View.INVISIBLE, handle.visibility)
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(ProjectionPermissionActivity::class.java.name, ask.component?.className)
        assertTrue(ask.getBooleanExtra(ProjectionPermissionActivity.KEY_JUST_REQUEST_PERMISSION, false))
        EventTracker.track(RxRelay.EVENT_FIND_LOCATION_ENTER)
        assertEquals(View.VISIBLE, handle.visibility)
        val stop = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == MediaProjectionService::class.java.name }
        assertEquals("action_detect_text_stop", stop.action)
        assertEquals(R.drawable.float_state_working_find_location, handleIcon(bubble))
        // copy: the clipboard icon for 5 s, then light
        EventTracker.track(RxRelay.EVENT_COPY_ENTER)
        assertEquals(R.drawable.float_state_static_clipboard, handleIcon(bubble))
        idleFor(5100)
        assertEquals(R.drawable.float_state_static_light, handleIcon(bubble))
        // invisible: the bubble goes
        EventTracker.track(RxRelay.EVENT_INVISIBLE_ENTER)
        idleFor(500)
        assertFalse(windows().any { it is FloatingContainer })
    }

    // ---- the menu ----

    @Test
    fun tapOpensTheMenuAndTranslateAllStartsJob4() {
        accessibilityOn(node("The house is big.", Rect(20, 300, 300, 340)))
        val bubble = startBubble()
        tap(bubble)
        assertNotNull(menu())
        assertTrue("ACTION_MENU_SHOW" in seen)
        assertEquals(View.VISIBLE, bubble.findViewById<View>(R.id.loading).visibility)
        // the bubble's own idle timer (3 s after showing) leaves the menu open
        idleFor(3100)
        assertNotNull(menu())
        accessStarts()
        clickMenu(R.id.tv_trans_all)
        idleFor(700)
        assertEquals(listOf(AccessService.ACTION_NODES_START), accessStarts())
        assertNull(menu())
        assertEquals(0.3f, bubble.findViewById<View>(R.id.floating_handle).alpha)
        assertTrue(seen.containsAll(listOf("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN", "ACTION_MENU_CLICK_TRANS_ALL")))
        // leaving translate-all (a tap on the bubble opens the menu again)
        assertFalse("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI" in seen)
        tap(bubble)
        assertTrue("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI" in seen)
        assertNotNull(menu())
    }

    @Test
    fun menuItemsBroadcastTheirActionsAndATapOutsideHidesIt() {
        val bubble = startBubble()
        tap(bubble)
        val menuContext = menu()!!.context
        clickMenu(R.id.tv_setting)
        assertTrue(started(app, menuContext) { it.action == "com.cylerex.translate.ACTION_FOR_MAIN" })
        assertNull(menu())
        assertEquals(R.drawable.float_state_static_light, handleIcon(bubble))
        tap(bubble)
        clickMenu(R.id.tv_close)
        assertEquals(R.drawable.float_state_working_find_location, handleIcon(bubble))
        tap(bubble)
        clickMenu(R.id.tv_move)
        tap(bubble)
        clickMenu(R.id.ib_dict)
        assertEquals(
            listOf("ACTION_MENU_CLICK_SETTING", "ACTION_MENU_CLICK_MOVE", "ACTION_MENU_CLICK_PHOTO", "ACTION_MENU_CLICK_DICT"),
            seen.filter { it.startsWith("ACTION_MENU_CLICK") }
        )
        // translate-all without accessibility: it is asked for, the menu stays
        tap(bubble)
        clickMenu(R.id.tv_trans_all)
        assertTrue("action_broadcast_request_accessibility" in seen)
        val menu = menu()!!
        val t = SystemClock.uptimeMillis()
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        idleFor(300)
        assertNull(menu())
    }
}
