package com.cylerex.open.global

import android.content.Intent
import com.cylerex.inner.media.projection.MediaProjectionService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.TestHost
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class GlobalLanguageTest {
    private val locale = Locale.getDefault()

    /** The app's process ends and starts again: the SDK object starts empty, storage stays. */
    private fun newProcess() {
        GlobalTranslateApi.destroy()
        GlobalTranslateApi::class.java.getDeclaredField("mApiImpl").apply { isAccessible = true }.set(null, null)
        TestHost.startApp()
    }

    @After
    fun tearDown() {
        newProcess()
        Locale.setDefault(locale)
        MediaProjectionService.isRecording = false
    }

    private fun languagesAfterInit(): Pair<String?, String?> {
        GlobalTranslateApi.init("key", "secret")
        return GlobalTranslateApi.getSourceLanguage() to GlobalTranslateApi.getTargetLanguage()
    }

    @Test
    fun languagesDefaultFromLocaleAndSavedTagsSurviveANewProcess() {
        Locale.setDefault(Locale.ENGLISH)
        newProcess()
        assertEquals("en" to "af", languagesAfterInit())
        Locale.setDefault(Locale.FRENCH)
        newProcess()
        assertEquals("fr" to "en", languagesAfterInit())

        GlobalTranslateApi.setLanguageTag("de", "es")
        assertEquals("de" to "es", GlobalTranslateApi.getSourceLanguage() to GlobalTranslateApi.getTargetLanguage())
        newProcess()
        assertEquals("de" to "es", languagesAfterInit())
    }

    @Test
    fun partTranslateTagsAndCountdownReachTheCaptureService() {
        val app = TestHost.startApp()
        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setPartTranslateLanguageTag("de", "en")
        assertEquals("de", GlobalTranslateApi.getPartTranslateSourceLanguage())
        assertEquals("en", GlobalTranslateApi.getPartTranslateTargetLanguage())

        GlobalTranslateApi.setTimeDownMinute(1)
        val intent = Intent(app, MediaProjectionService::class.java)
        val controller = Robolectric.buildService(MediaProjectionService::class.java, intent).create()
        val service = controller.get()
        MediaProjectionService.isRecording = true
        // a detectText call restarts the idle countdown (after 3 s + 3 s)
        (service.onBind(intent) as MediaProjectionService.MediaProjectionBinder).detectText(0, 0)
        val tick = shadowOf(service.timeTickHandler.looper)
        tick.idleFor(Duration.ofSeconds(50))
        assertTrue(MediaProjectionService.isRecording)
        tick.idleFor(Duration.ofSeconds(20))
        assertFalse(MediaProjectionService.isRecording)
        controller.destroy()
    }
}
