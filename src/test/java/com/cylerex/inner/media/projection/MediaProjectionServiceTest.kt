package com.cylerex.inner.media.projection

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.ImageReader
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.open.global.GlobalTranslateApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import testing.TestHost
import java.time.Duration

/** The screen-capture path, MediaProjectionService's binder and its countdown. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the ImageReader gives real frames only with native graphics
class MediaProjectionServiceTest {
    private var service: ServiceController<MediaProjectionService>? = null

    @After
    fun tearDown() {
        service?.destroy()
        GlobalTranslateApi.setTimeDownMinute(null)
        GlobalTranslateApi.destroy()
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 120_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            TestHost.idleMain()
        }
    }

    private fun startApp(): Application = TestHost.startApp().also {
        ShadowSettings.setCanDrawOverlays(true)
        GlobalTranslateApi.init("key", "secret")
    }

    /** Android starts the service from the intent the app sent; the projection starts on its thread. */
    private fun startService(app: Application): MediaProjectionService {
        val controller = Robolectric.buildService(MediaProjectionService::class.java, shadowOf(app).nextStartedService)
        service = controller
        controller.create().startCommand(0, 1)
        idleUntil { MediaProjectionService.isRecording }
        return controller.get()
    }

    @Test
    fun keyboardTranslateWithoutScreenAsksCaptureAndBinderDetectsTextNearPoint() {
        val app = startApp()
        GlobalTranslateApi.startGlobalTranslateKeyboard(app)
        val keyboard = Robolectric.buildActivity(ProjectionPermissionActivity::class.java,
            shadowOf(app).nextStartedActivity).setup().get()
        assertTrue(keyboard.isFinishing)
        // no screen image from the host: the translate asks for screen capture
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val asking = Robolectric.buildActivity(ProjectionPermissionActivity::class.java,
            shadowOf(app).nextStartedActivity).setup().get()
        // the system's capture dialog: the user allows it
        val request = shadowOf(asking).nextStartedActivityForResult
        shadowOf(asking).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        val running = startService(app)
        // the system's virtual display mirrors the screen into the service's ImageReader
        val reader = MediaProjectionService::class.java.getDeclaredField("imageReader")
            .apply { isAccessible = true }.get(running) as ImageReader
        val canvas = reader.surface.lockHardwareCanvas()
        val screen = javaClass.getResourceAsStream("/screenshot/two_lines.png")!!.use { BitmapFactory.decodeStream(it) }
        canvas.drawBitmap(screen, 0f, 0f, null)
        reader.surface.unlockCanvasAndPost(canvas)

        val binder = running.onBind(Intent()) as MediaProjectionService.MediaProjectionBinder
        binder.startScreenshotParse()
        // second line: x 20..~200, y 314..330 on the screen; a point within 10 px of a block hits it
        assertEquals("The book is red.", binder.detectText(100, 320)?.text)
        assertEquals("The book is red.", binder.detectText(100, 305)?.text)
        assertNull(binder.detectText(100, 300))
        assertNull(binder.detectText(300, 320))
    }

    @Test
    fun countdownStopsTheCaptureUnlessTheBinderIsUsed() {
        val app = startApp()
        GlobalTranslateApi.setTimeDownMinute(1)
        app.startMediaProjection(Activity.RESULT_OK, Intent(), false)
        val running = startService(app)
        val ticks = shadowOf(running.timeTickHandler.looper)
        ticks.idleFor(Duration.ofSeconds(3)) // message 11: a countdown of countDownMinute starts
        ticks.idleFor(Duration.ofSeconds(37))
        // a binder call (13) restarts the countdown 3 + 3 s later: it now ends at 106 s, not 63 s
        (running.onBind(Intent()) as MediaProjectionService.MediaProjectionBinder).detectText(0, 0)
        ticks.idleFor(Duration.ofSeconds(30))
        assertTrue(MediaProjectionService.isRecording)
        ticks.idleFor(Duration.ofSeconds(40))
        assertFalse(MediaProjectionService.isRecording)
    }

    @Test
    fun captureRunsInTheForegroundUnderANotificationWithAnIcon() {
        val app = startApp()
        app.startMediaProjection(Activity.RESULT_OK, Intent(), false)
        assertNotNull(shadowOf(startService(app)).lastForegroundNotification.smallIcon)
    }
}
