package com.cylerex.inner.overlay.service

import accessibility.AccessState
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Message
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.system.PermissionHelper
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.RxRelay
import com.cylerex.open.global.GlobalTranslateApi
import cyvitec.OverlayWindowHelper
import io.reactivex.disposables.Disposable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import testing.TestHost

@RunWith(RobolectricTestRunner::class)
class AccessServiceTest {
    private lateinit var app: Application
    private lateinit var controller: ServiceController<AccessService>
    private val service get() = controller.get()
    private val broadcasts = mutableListOf<String>()
    private val messages = mutableListOf<Message>()
    private var relay: Disposable? = null
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            broadcasts += intent.action!!
        }
    }

    @Before
    fun setUp() {
        app = TestHost.startApp()
        OverlayWindowHelper.hideOverlay(app) // a loading overlay left by an earlier test
        ShadowSettings.setCanDrawOverlays(true)
        // the user switched the service on in the system's accessibility settings
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${AccessService::class.java.name}")
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter().apply {
            listOf(AccessService.BROADCAST_ACTION_SERVICE_CONNECTED, AccessService.BROADCAST_ACTION_UN_BIND,
                AccessService.BROADCAST_ACTION_RE_BIND, AccessService.BROADCAST_ACTION_DESTROY,
                FINISH_MULTI).forEach(::addAction)
        })
        relay = RxRelay.subscribe { messages += it }
        controller = Robolectric.buildService(AccessService::class.java).create()
    }

    @After
    fun tearDown() {
        relay?.dispose()
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        GlobalTranslateApi.destroy()
        controller.destroy()
        OverlayWindowHelper.hideOverlay(app)
        AccessService.currentPackageName = null
        TestHost.idleMain()
    }

    /** The system connects the service (AccessibilityService calls onServiceConnected once bound). */
    private fun connect() {
        AccessService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    }

    /** The system's active window. */
    private fun showWindow(vararg children: AccessibilityNodeInfo) {
        val root = node(FrameLayout::class.java, bounds = Rect(0, 0, 1080, 1920), children = children)
        (Shadow.extract(service) as ShadowAccessibilityService).setRootInActiveWindow(root)
    }

    /** Hands the service the intent the SDK started, as Android delivers it to the running service. */
    private fun deliverStartedIntent(expectedAction: String) {
        val intent = shadowOf(app).nextStartedService
        assertEquals(expectedAction, intent?.action)
        controller.withIntent(intent).startCommand(0, 1)
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            TestHost.idleMain()
            Thread.sleep(20)
        }
    }

    @Test
    fun accessibilityOnlyTranslatesEachTextNodeIntoABoxAtItsPlace() {
        connect()
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setLanguageTag("en", "es")
        showWindow(
            node(TextView::class.java, "The house is big.", bounds = Rect(40, 300, 640, 380)),
            node(ImageView::class.java, desc = "A photo of a house", bounds = Rect(40, 400, 1040, 900)),
            node(TextView::class.java, "I have a red car.", bounds = Rect(40, 1000, 640, 1080)),
        )

        GlobalTranslateApi.startGlobalTranslate(app, GlobalTranslateApi.FLAG_TYPE_ACCESSIBILITY_ONLY)
        deliverStartedIntent(AccessService.ACTION_NODES_START)
        var loadingShown = false
        var started: Intent? = null
        waitFor {
            val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            loadingShown = loadingShown || (Shadow.extract(wm) as ShadowWindowManagerImpl).views.any { it.findViewById<android.view.View>(R.id.mp_animation_view) != null }
            started = shadowOf(app).nextStartedActivity
            started != null
        }
        assertTrue("loading overlay shown", loadingShown)
        assertEquals(MultiTranslateActivity::class.java.name, started!!.component?.className)
        assertTrue(started!!.getBooleanExtra("is_accessibility_from", false))

        val screen = Robolectric.buildActivity(MultiTranslateActivity::class.java, started).setup()
        TestHost.idleMain()
        val boxes = screen.get().resultGroupLayout
        val texts = (0 until boxes.childCount).map { (boxes.getChildAt(it) as TextView).text.toString().trim() }
        assertEquals(listOf("La casa es grande.", "Tengo un coche rojo."), texts)
        val tops = (0 until boxes.childCount).map { (boxes.getChildAt(it).layoutParams as FrameLayout.LayoutParams).topMargin }
        assertEquals(700, tops[1] - tops[0])
        screen.destroy()
    }

    @Test
    fun windowWithoutTextShowsErrorToastOnlineOrOfflineAndNoResultScreen() {
        connect()
        GlobalTranslateApi.init("key", "secret")
        showWindow(node(ImageView::class.java, desc = "A photo", bounds = Rect(0, 0, 500, 500)))

        GlobalTranslateApi.startGlobalTranslate(app, GlobalTranslateApi.FLAG_TYPE_ACCESSIBILITY_ONLY)
        deliverStartedIntent(AccessService.ACTION_NODES_START)
        waitFor { FINISH_MULTI in broadcasts }
        assertEquals(app.getString(R.string.gt_text_translating_error), ShadowToast.getTextOfLatestToast())

        // offline: the toast says network error
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        GlobalTranslateApi.startGlobalTranslate(app, GlobalTranslateApi.FLAG_TYPE_ACCESSIBILITY_ONLY)
        deliverStartedIntent(AccessService.ACTION_NODES_START)
        waitFor { broadcasts.count { it == FINISH_MULTI } == 2 }
        assertEquals(app.getString(R.string.gt_network_error), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun collectsOnlyVisibleTextNodesByTheServiceRules() {
        val browser = "com.example.browser"
        // an installed app that opens web links: a bare URL it shows is not translated
        shadowOf(app.packageManager).addActivityIfNotPresent(android.content.ComponentName(browser, "$browser.Main"))
        shadowOf(app.packageManager).addIntentFilterForActivity(android.content.ComponentName(browser, "$browser.Main"),
            IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http"); addCategory(Intent.CATEGORY_DEFAULT) })
        showWindow(
            node(TextView::class.java, "Plain text"),
            node(TextView::class.java, "Hidden text", visible = false),
            node(ImageView::class.java, "Image text"),
            node(ImageButton::class.java, "Button text"),
            node(WebView::class.java, "Web text", children = arrayOf(node(TextView::class.java, "Inside web"))),
            node(SeekBar::class.java, "Seek text"),
            node(ProgressBar::class.java, "Progress text"),
            node(VideoView::class.java, "Video text"),
            node(ViewGroup::class.java, desc = "Group description"),
            node(ViewGroup::class.java),
            node(android.view.View::class.java, desc = "Drawn description", order = 1),
            node(android.view.View::class.java, desc = "Undrawn description", order = 0),
            node(TextView::class.java, "https://www.example.com", pkg = browser),
            node(TextView::class.java, "Browser title", pkg = browser),
            node(TextView::class.java, "https://www.example.com"),
        )

        service.onStartCommand(Intent(AccessService.ACTION_DOWN), 0, 1)
        waitFor { messages.any { it.what == RxRelay.EVENT_NODE_INFO_DOWN } }
        @Suppress("UNCHECKED_CAST")
        val nodes = messages.first { it.what == RxRelay.EVENT_NODE_INFO_DOWN }.obj as Set<AccessibilityNodeInfo>
        assertEquals(
            listOf("Plain text", "Inside web", "Group description", "Drawn description", "Browser title", "https://www.example.com"),
            nodes.map { (it.text ?: it.contentDescription).toString() })

        // the collected window is kept until ACTION_NODES_STOP clears it
        showWindow(node(TextView::class.java, "Next window"))
        service.onStartCommand(Intent(AccessService.ACTION_NODES_STOP), 0, 2)
        waitFor { service.rootNodeInfo == null }
        messages.clear()
        service.onStartCommand(Intent(AccessService.ACTION_DOWN), 0, 3)
        waitFor { messages.isNotEmpty() }
        assertEquals(listOf("Next window"), (messages[0].obj as Set<*>).map { (it as AccessibilityNodeInfo).text.toString() })
    }

    @Test
    fun lifecycleKeepsRunningStateAndWindowEventsReportPackage() {
        val running = AccessState.runningLiveData.value
        connect()
        TestHost.idleMain()
        assertTrue(AccessService.isAccessibilityServiceRun && running.value == true)
        assertTrue(PermissionHelper.isAccessibilityServiceRunning(app))
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("key_accessibility_service_setup_count", 0))

        // once the SDK is initialised, a window change is reported once per window
        GlobalTranslateApi.init("key", "secret")
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = "com.example.reader" }
        service.onAccessibilityEvent(event)
        waitFor { service.isAccessibilityEvent && messages.isNotEmpty() }
        service.isAccessibilityEvent = false
        service.onAccessibilityEvent(event)
        waitFor { service.isAccessibilityEvent }
        TestHost.idleMain()
        assertEquals(listOf(RxRelay.EVENT_PACKAGE_NAME_CHANGE to "com.example.reader"), messages.map { it.what to it.obj.toString() })

        // the default flag goes to the accessibility path while the service runs
        GlobalTranslateApi.startGlobalTranslate(app)
        assertEquals(AccessService.ACTION_NODES_START, shadowOf(app).nextStartedService?.action)

        controller.unbind()
        TestHost.idleMain()
        assertFalse(AccessService.isAccessibilityServiceRun || running.value == true)
        GlobalTranslateApi.startGlobalTranslate(app, GlobalTranslateApi.FLAG_TYPE_ACCESSIBILITY_ONLY)
        assertNull(shadowOf(app).nextStartedService)
        controller.rebind()
        TestHost.idleMain()
        assertTrue(AccessService.isAccessibilityServiceRun && running.value == true)
        controller.destroy()
        TestHost.idleMain()
        assertFalse(AccessService.isAccessibilityServiceRun || running.value == true)
        assertEquals(listOf(AccessService.BROADCAST_ACTION_SERVICE_CONNECTED, AccessService.BROADCAST_ACTION_UN_BIND,
            AccessService.BROADCAST_ACTION_RE_BIND, AccessService.BROADCAST_ACTION_DESTROY), broadcasts)
    }

    private companion object {
        const val FINISH_MULTI = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"

        fun node(cls: Class<*>, text: String? = null, desc: String? = null, visible: Boolean = true,
                 bounds: Rect = Rect(0, 0, 100, 50), pkg: String = "com.example.reader", order: Int = 1,
                 children: Array<out AccessibilityNodeInfo> = emptyArray()): AccessibilityNodeInfo =
            AccessibilityNodeInfo.obtain().apply {
                className = cls.name
                packageName = pkg
                this.text = text
                contentDescription = desc
                isVisibleToUser = visible
                setBoundsInScreen(bounds)
                drawingOrder = order
                val shadow = Shadow.extract<ShadowAccessibilityNodeInfo>(this)
                children.forEach { shadow.addChild(it) }
            }
    }
}
