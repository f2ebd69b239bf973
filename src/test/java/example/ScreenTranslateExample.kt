package example

import android.widget.FrameLayout
import android.widget.TextView
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.overlay.R
import com.cylerex.open.global.GlobalTranslateApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import testing.TestHost

/**
 * The README's start command: an app that embeds the SDK translates the screen from English to
 * Spanish. The screen is a PNG: -Dgt.screen.png=FILE, by default the one shipped with this example.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenTranslateExample {
    @Test
    fun translateTheScreen() {
        if (System.getProperty("gt.screen.png").isNullOrEmpty()) {
            System.setProperty("gt.screen.png", javaClass.getResource("/example/screen.png")!!.path)
        }
        val app = TestHost.startApp()
        ShadowSettings.setCanDrawOverlays(true) // the user allowed "display over other apps"

        // the app's part
        GlobalTranslateApi.init("my-app-key", "my-app-secret")
        GlobalTranslateApi.setLanguageTag("en", "es")
        GlobalTranslateApi.startGlobalTranslate(app, GlobalTranslateApi.FLAG_TYPE_SCREENSHOT_ONLY)

        // Android's part: run the main thread until the result screen starts (or an error shows), then show it
        while (shadowOf(app).peekNextStartedActivity() == null && ShadowToast.shownToastCount() == 0) {
            Thread.sleep(20)
            TestHost.idleMain()
        }
        val started = shadowOf(app).nextStartedActivity ?: return println(ShadowToast.getTextOfLatestToast())
        val screen = Robolectric.buildActivity(MultiTranslateActivity::class.java, started).setup()
        TestHost.idleMain()
        val boxes = screen.get().findViewById<FrameLayout>(R.id.result_layout)
        (0 until boxes.childCount).forEach { println((boxes.getChildAt(it) as TextView).text) }
        screen.destroy()
    }
}
