package com.cylerex.inner.overlay.aidl

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import app.overlay.service.AidlConstants
import app.overlay.service.BindCallbackConnection
import app.overlay.service.ServiceBinder
import app.translate.api.TranslateResultCallback
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.ICallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import overlay.aidl.OverlayAidlInterface.OverlayAidlStub
import testing.TestHost

/** The cross-app AIDL service (FullTranslateService) and its client side. */
@RunWith(RobolectricTestRunner::class)
class OverlayAidlServiceTest {
    private val translator = "com.zaz.translate"
    private val codes = mutableListOf<Pair<Int, String?>>()
    private val callback = object : ICallback {
        override fun callback(code: Int, msg: String?) { codes += code to msg }
    }
    private lateinit var app: Application

    /** The other app's process, as the host gives it: its own package name over the same Android. */
    private class OtherApp(base: Context, private val pkg: String) : ContextWrapper(base) {
        override fun getPackageName() = pkg
        override fun getApplicationContext(): Context = this
    }

    /** What a client holds of another process's service: no local interface, transact runs its onTransact. */
    private class RemoteBinder(bind: () -> IBinder) : Binder() {
        private val service by lazy(bind)
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
            service.transact(code, data, reply, flags)
    }

    /** The manifest's service as the system creates it in [process]. */
    private fun serviceIn(process: Context) = FullTranslateService().also {
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(it, process)
    }

    /** The system's part: [pkg]'s exported overlay service answers a bind with this project's service run in [process]. */
    private fun answerBind(pkg: String, process: Context, exported: Boolean = true): IBinder {
        if (pkg != app.packageName) {
            val info = ServiceInfo().apply { packageName = pkg; name = AidlConstants.HT_AIDL_SERVICE_NAME; this.exported = exported }
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg; services = arrayOf(info); applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
        }
        val filter = Intent("$pkg.overlay").setPackage(pkg)
        val answer = RemoteBinder {
            // onBind gets the client's own intent (extras and all)
            val bound = shadowOf(app).allStartedServices.last { it.filterEquals(filter) }
            serviceIn(process).onBind(bound)
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(filter,
            ComponentName(pkg, AidlConstants.HT_AIDL_SERVICE_NAME), answer)
        return answer
    }

    /** Runs the main looper until [done] (work handed to the controller's executor), at most 10 s. */
    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(20); TestHost.idleMain() }
    }

    @Before
    fun setUp() {
        System.clearProperty("gt.screen.png")
        app = TestHost.startApp()
        ShadowSettings.setCanDrawOverlays(true)
        GlobalTranslateApi.init("key", "secret", callback)
    }

    @After
    fun tearDown() {
        GlobalTranslateApi.destroy()
        MediaProjectionService.isRecording = false
    }

    @Test
    fun bindThenShowOverlayAndCallbackThroughProxyReachGlobalTranslateApi() {
        val binder = answerBind(translator, OtherApp(app, translator))
        GlobalTranslateApi.startGlobalTranslate(app)
        TestHost.idleMain()
        // the translator took it over: the caller hears "done", the translator asks for screen capture
        assertEquals(listOf(100 to "done"), codes)
        awaitMain { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(ProjectionPermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        val proxy = OverlayAidlStub.asInterface(binder)!!
        assertTrue(proxy is OverlayAidlStub.OverlayAidlProxy)
        proxy.callback(101, "cyvitec://com.zaz.translate/dictionaryv2?text=house")
        assertEquals(101 to "cyvitec://com.zaz.translate/dictionaryv2?text=house", codes.last())
    }

    @Test
    fun declinedBindFallsBackToCallersOwnTranslate() {
        // without overlay permission the caller's own translate reports -100 then 100
        ShadowSettings.setCanDrawOverlays(false)
        val fallback = listOf(-100, 100)
        fun start(): List<Int> {
            codes.clear()
            GlobalTranslateApi.startGlobalTranslate(app)
            TestHost.idleMain()
            return codes.map { it.first }
        }
        val impl = GlobalTranslateApi.impl!!
        ServiceBinder.bindOverlayService(app, "", TranslateResultCallback(impl, impl.retryCount, app, 4),
            BindCallbackConnection(app, null))
        assertEquals("empty package", fallback, codes.map { it.first })

        answerBind(translator, OtherApp(app, translator), exported = false)
        assertEquals("service not exported", fallback, start())
        assertTrue(shadowOf(app).allStartedServices.none { it.`package` == translator })

        answerBind(translator, OtherApp(app, translator))
        // the service connects without a binder
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent("$translator.overlay").setPackage(translator),
            ComponentName(translator, AidlConstants.HT_AIDL_SERVICE_NAME), null)
        assertEquals("no binder", fallback, start())

        answerBind(translator, OtherApp(app, translator))
        assertEquals("overlay not enabled", fallback, start())
        val bound = shadowOf(app).allStartedServices.last { it.`package` == translator }
        assertEquals("$translator.overlay", bound.action)
        assertEquals(listOf("key", "secret", app.packageName),
            listOf("app_key", "app_secret", "referrener").map { bound.getStringExtra(it) })

        shadowOf(app).declareActionUnbindable("$translator.overlay")
        assertEquals("bind refused", fallback, start())
    }

    @Test
    fun binderAnswersInProcessAndThroughProxy() {
        val intent = Intent().putExtra("app_key", "key").putExtra("app_secret", "secret").putExtra("referrener", "com.caller")
        val stub = serviceIn(app).onBind(intent)
        assertSame(stub, OverlayAidlStub.asInterface(stub))
        val proxy = OverlayAidlStub.OverlayAidlProxy(stub)

        assertTrue(proxy.isOverlayEnabled())
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(proxy.isOverlayEnabled())

        // not an excluded caller: showing while the capture service records
        assertFalse(proxy.isOverlayShowing())
        MediaProjectionService.isRecording = true // set by startProjection; a real MediaProjection can't run here
        assertTrue(proxy.isOverlayShowing())

        // setLanguageTag: transaction 6, which the proxy has no method for
        val data = Parcel.obtain().apply {
            writeInterfaceToken("com.cylerex.overlay.aidl.IOverlayAidlInterface"); writeString("de"); writeString("fr")
        }
        val reply = Parcel.obtain()
        assertTrue(stub.transact(6, data, reply, 0))
        reply.readException()
        assertEquals("de" to "fr", GlobalTranslateApi.getSourceLanguage() to GlobalTranslateApi.getTargetLanguage())
    }

    @Test
    fun alreadyShowingHandsOverToTheRunningCapture() {
        answerBind(translator, OtherApp(app, translator))
        MediaProjectionService.isRecording = true // set by startProjection; a real MediaProjection can't run here
        GlobalTranslateApi.startGlobalTranslate(app)
        TestHost.idleMain()
        assertEquals(listOf(100 to "done"), codes)
        // the translator snapshots its running capture instead of asking for one
        awaitMain { shadowOf(app).allStartedServices.any { it.action == "action_capture_snapshot" } }
        val snapshot = shadowOf(app).allStartedServices.last { it.action == "action_capture_snapshot" }
        assertEquals(ComponentName(translator, MediaProjectionService::class.java.name), snapshot.component)
    }

    @Test
    fun callbackWithoutICallbackIsForwardedToTheCallerPackage() {
        // the translator's process: no ICallback, the caller package given by its onBind
        GlobalTranslateApi.setCallback(null)
        GlobalTranslateApi.impl!!.setCaller(app.packageName, OtherApp(app, translator))
        answerBind(app.packageName, app)
        GlobalTranslateApi.impl!!.notifyCallback(101, "cyvitec://com.zaz.translate/dictionaryv2?text=big")
        // the caller's process has its own callback (one JVM holds both processes)
        GlobalTranslateApi.setCallback(callback)
        TestHost.idleMain()
        assertEquals(listOf(101 to "cyvitec://com.zaz.translate/dictionaryv2?text=big"), codes)
        assertEquals(translator, shadowOf(app).allStartedServices.last().getStringExtra("referrener"))
    }

    @Test
    fun stopGlobalTranslateHidesTheTranslatorsOverlay() {
        answerBind(translator, OtherApp(app, translator))
        assertTrue(GlobalTranslateApi.stopGlobalTranslate(app))
        TestHost.idleMain()
        // the caller's "done", then the translator's own stop and destroy through hideOverlay
        assertEquals(listOf(100, 100), codes.map { it.first })
        assertFalse(GlobalTranslateApi.isInit())
    }
}
