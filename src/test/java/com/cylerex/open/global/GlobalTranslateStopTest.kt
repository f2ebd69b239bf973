package com.cylerex.open.global

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import app.melbevia.ScreenTranslator
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.overlay.R
import cyvitec.OverlayWindowHelper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import testing.TestHost

@RunWith(RobolectricTestRunner::class)
class GlobalTranslateStopTest {
    private val codes = mutableListOf<Int>()

    @After
    fun tearDown() = GlobalTranslateApi.destroy()

    @Test
    fun stopRunsOnMainThreadOnlyAndEndsTheTranslation() {
        val app = TestHost.startApp()
        ShadowSettings.setCanDrawOverlays(true)
        GlobalTranslateApi.init("key", "secret", object : ICallback {
            override fun callback(code: Int, msg: String?) { codes += code }
        })
        // a translation in progress: loading overlay shown, capture service running, helper working
        OverlayWindowHelper.showOverlay(app)
        app.startService(Intent(app, MediaProjectionService::class.java))
        val helper = ScreenTranslator(app)
        GlobalTranslateApi.impl!!.screenshotHelper = helper
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
        val loading = { wm.views.count { it.findViewById<View>(R.id.mp_animation_view) != null } }
        assertEquals(1, loading())
        val bar = wm.views.first { it.findViewById<View>(R.id.mp_animation_view) != null }.findViewById<View>(R.id.mp_animation_view)
        codes.clear()

        var offMain: Boolean? = null
        Thread { offMain = GlobalTranslateApi.stopGlobalTranslate(app) }.apply { start(); join() }
        assertEquals(false, offMain)
        assertEquals(listOf<Int>(), codes)
        assertFalse(helper.isDestroyed)
        assertNull(shadowOf(app).nextStoppedService)

        assertTrue(GlobalTranslateApi.stopGlobalTranslate(app))
        assertEquals(listOf(100), codes)
        assertEquals(0, loading())
        // the loading animation ends with its overlay
        val y = bar.translationY
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(y, bar.translationY)
        assertEquals(MediaProjectionService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(helper.isDestroyed)
        assertNull(GlobalTranslateApi.impl!!.screenshotHelper)
    }
}
