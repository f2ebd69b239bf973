package com.cylerex.open.global

import android.app.Application
import android.graphics.BitmapFactory
import android.widget.FrameLayout
import android.widget.TextView
import app.melbevia.ScreenTranslator
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.overlay.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import testing.TestHost
import java.io.File
import java.nio.file.Files

/** Full-screen translate by screenshot, from GlobalTranslateApi.startGlobalTranslate. */
@RunWith(RobolectricTestRunner::class)
class ScreenshotTranslateTest {
    private val codes = mutableListOf<Int>()

    @After
    fun tearDown() {
        GlobalTranslateApi.destroy()
        System.clearProperty("gt.screen.png")
    }

    private val app: Application by lazy {
        TestHost.startApp().also {
            ShadowSettings.setCanDrawOverlays(true)
            GlobalTranslateApi.init("key", "secret", object : ICallback {
                override fun callback(code: Int, msg: String?) { codes += code }
            })
        }
    }

    /** The embedding app starts a screenshot translate of [png] (the device's screen) into [target]. */
    private fun translateScreen(png: String, target: String = "es") {
        System.setProperty("gt.screen.png", javaClass.getResource(png)!!.path)
        val toasts = ShadowToast.shownToastCount()
        val context = app // started and initialised
        GlobalTranslateApi.setLanguageTag("en", target)
        GlobalTranslateApi.startGlobalTranslate(context, GlobalTranslateApi.FLAG_TYPE_SCREENSHOT_ONLY)
        // capture, OCR and translation run on the controller's executor, then post to the main thread
        val end = System.currentTimeMillis() + 180_000
        while (shadowOf(app).peekNextStartedActivity() == null && ShadowToast.shownToastCount() == toasts &&
            System.currentTimeMillis() < end) {
            Thread.sleep(20)
            TestHost.idleMain()
        }
    }

    @Test
    fun screenshotShowsOneSpanishBoxPerBlockAtItsPlace() {
        translateScreen("/screenshot/two_lines.png")
        val screen = Robolectric.buildActivity(MultiTranslateActivity::class.java,
            shadowOf(app).nextStartedActivity).setup()
        TestHost.idleMain()
        val boxes = screen.get().findViewById<FrameLayout>(R.id.result_layout)
        val found = (0 until boxes.childCount).map { boxes.getChildAt(it) as TextView }
            .map { Triple(it.text.toString(), it.left, it.top) }
        assertEquals(listOf("El perro es pequeño.", "El libro es rojo."), found.map { it.first })
        // the PNG's lines start at x=20, y=114 and y=314; the 24 px status bar is cropped off
        found.zip(listOf(90, 290)).forEach { (box, top) ->
            assertTrue("$box", box.second in 15..25 && box.third in top - 5..top + 5)
        }
        screen.destroy()
    }

    @Test
    fun noTextOrNoTranslatorShowsNetworkErrorAndFinishes() {
        translateScreen("/screenshot/blank.png") // OCR finds nothing
        assertEquals(app.getString(R.string.gt_network_unavailable), ShadowToast.getTextOfLatestToast())
        translateScreen("/screenshot/two_lines.png", "ja") // no English -> Japanese translator
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(100, codes.last())
    }

    @Test
    fun savedScreenshotIsNotLeftOpen() {
        val screen = BitmapFactory.decodeFile(javaClass.getResource("/screenshot/two_lines.png")!!.path)
        ScreenTranslator(app).saveBitmap(app, screen, updateLastPath = true)
        val open = File("/proc/self/fd").listFiles()!!.map { runCatching { Files.readSymbolicLink(it.toPath()) }.getOrNull() }
        assertTrue(open.none { "image_last.jpg" in it.toString() })
    }
}
