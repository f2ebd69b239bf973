package com.cylerex.inner.media.projection.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.translate.ui.MultiViewItem
import com.cylerex.inner.overlay.R
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.ICallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import testing.TestHost

/** The result screen (MultiTranslateActivity), started as the screenshot and accessibility translations start it. */
@RunWith(RobolectricTestRunner::class)
class ResultScreenTest {
    private val calls = mutableListOf<Pair<Int, String?>>()
    private lateinit var app: Application
    private val screens = mutableListOf<ActivityController<MultiTranslateActivity>>()

    @After
    fun tearDown() {
        screens.forEach { it.close() } // their receivers stay on LocalBroadcastManager's singleton otherwise
        GlobalTranslateApi.impl?.screenshotHelper = null
        GlobalTranslateApi.destroy()
        System.clearProperty("gt.screen.png")
    }

    private fun startApp(from: String, to: String) {
        app = TestHost.startApp()
        ShadowSettings.setCanDrawOverlays(true)
        GlobalTranslateApi.init("key", "secret", object : ICallback {
            override fun callback(code: Int, msg: String?) { calls += code to msg }
        })
        GlobalTranslateApi.setLanguageTag(from, to)
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(20)
            TestHost.idleMain()
        }
    }

    private fun node(text: String, translation: String?, top: Int) =
        MultiViewItem(text, translation, if (translation == null) -1 else 1, Rect(40, top, 300, top + 40), "com.example.news")

    /** The intent the accessibility service's NodeTranslateLauncher starts the screen with. */
    private fun nodesIntent(vararg nodes: MultiViewItem, portrait: Boolean = true) =
        Intent(app, MultiTranslateActivity::class.java)
            .putExtra("nodes", arrayListOf(*nodes))
            .putExtra("isCropStatusBar", false)
            .putExtra("is_accessibility_from", true)
            .putExtra("orientation_portrait", portrait ==
                (app.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT))

    /** Starts the screen and waits for its language panel (shown once the boxes are). */
    private fun start(intent: Intent) =
        Robolectric.buildActivity(MultiTranslateActivity::class.java, intent).also { screens += it }.setup()

    private fun show(intent: Intent): ActivityController<MultiTranslateActivity> =
        start(intent).also { c ->
            waitFor("language panel") { c.get().findViewById<ViewGroup>(R.id.bottom_bar_layout).childCount > 0 }
        }

    private fun boxes(a: MultiTranslateActivity) = a.findViewById<ViewGroup>(R.id.result_layout)
        .let { g -> (0 until g.childCount).map { g.getChildAt(it) as TextView } }

    private fun texts(a: MultiTranslateActivity) = boxes(a).map { it.text.toString() }

    private fun bar(a: MultiTranslateActivity) = a.resultPanel!!.overlayView as ViewGroup

    private fun labels(a: MultiTranslateActivity) = listOf(0, 2).map { (bar(a).getChildAt(it) as TextView).text.toString() }

    /** Taps the source (or target) language on the panel, then [language] in its list. */
    private fun choose(a: MultiTranslateActivity, source: Boolean, language: String) {
        bar(a).getChildAt(if (source) 0 else 2).performClick()
        val list = (a.resultPanel!!.menuView as ViewGroup).getChildAt(0) as ViewGroup
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text == language }.performClick()
    }

    /** Chooses and waits until the boxes are laid out again. */
    private fun chooseAndWait(a: MultiTranslateActivity, source: Boolean, language: String) {
        val before = boxes(a)
        choose(a, source, language)
        waitFor("boxes shown again") {
            boxes(a).let { it.isNotEmpty() && it.first() !== before.first() } &&
                a.findViewById<View>(R.id.progress_bar).visibility == View.GONE
        }
    }

    @Test
    fun choosingSpanishToEnglishShowsTheBoxesTranslatedAgain() {
        startApp("en", "es")
        // a Spanish screen read by the accessibility service, "translated" into Spanish as it was
        val a = show(nodesIntent(node("La casa es grande.", "La casa es grande.", 300),
            node("El perro come.", "El perro come.", 500))).get()
        assertEquals(listOf("English", "Spanish"), labels(a))

        chooseAndWait(a, source = true, "Spanish")
        chooseAndWait(a, source = false, "English")
        assertEquals(listOf("Spanish", "English"), labels(a))
        assertEquals("es" to "en", GlobalTranslateApi.getSourceLanguage() to GlobalTranslateApi.getTargetLanguage())
        assertEquals(listOf("The house is big.", "The dog eats."), texts(a))

        // the same languages again: nothing is translated or laid out again
        val shown = boxes(a)
        choose(a, source = false, "English")
        repeat(10) { Thread.sleep(30); TestHost.idleMain() }
        assertTrue(shown == boxes(a))
        assertEquals(View.GONE, a.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun otherLanguagesTranslateAgainFromTheScreenshotAndFromTheNodes() {
        System.setProperty("gt.screen.png", javaClass.getResource("/result/spanish_screen.png")!!.path)
        startApp("en", "es")
        GlobalTranslateApi.startGlobalTranslate(app, GlobalTranslateApi.FLAG_TYPE_SCREENSHOT_ONLY)
        waitFor("screenshot translated") { shadowOf(app).peekNextStartedActivity() != null }
        val ocr = show(shadowOf(app).nextStartedActivity).get()
        assertEquals(listOf("La casa es grande.", "El perro come."), texts(ocr))
        // OCR branch: the last screenshot is recognised and its blocks translated into English
        chooseAndWait(ocr, source = false, "English")
        assertEquals(listOf("The house is big.", "The dog eats."), texts(ocr))
        ocr.finish()

        // accessibility branch (the screenshot translator is there): the nodes' texts translated again
        val c = show(nodesIntent(node("The house is big.", null, 300), node("The dog eats.", null, 500)))
        val error = app.getString(R.string.gt_text_translating_error)
        assertEquals(listOf(error, error), texts(c.get()))
        chooseAndWait(c.get(), source = false, "Spanish")
        assertEquals(listOf("La casa es grande.", "El perro come."), texts(c.get()))
        // recreated (e.g. a configuration change): the saved items, not the intent's, are shown
        c.recreate()
        waitFor("boxes after recreation") { boxes(c.get()).size == 2 }
        assertEquals(listOf("La casa es grande.", "El perro come."), texts(c.get()))
    }

    @Test
    fun boxesSitAtTheirItemsTapsToggleThemAndTheExitBroadcastFinishes() {
        startApp("en", "es")
        val finished = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { finished += intent?.action }
        }, IntentFilter("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"))
        val c = show(nodesIntent(node("The house is big.", "La casa es grande.", 300), node("The dog eats.", null, 500)))
        val a = c.get()
        val boxes = boxes(a)
        assertEquals(listOf("La casa es grande.", app.getString(R.string.gt_text_translating_error)), texts(a))
        // at the item's rect (left - 1 px, widened by gt_item_access_extend_width_height, 4 dp)
        assertEquals(listOf(listOf(39, 300, 264, 44), listOf(39, 500, 264, 44)),
            boxes.map { listOf(it.left, it.top, it.width, it.height) })

        boxes[1].performClick()
        assertTrue(boxes.all { it.visibility == View.GONE })
        a.findViewById<View>(R.id.result_layout).performClick()
        assertTrue(boxes.all { it.visibility == View.VISIBLE })

        calls.clear()
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
        TestHost.idleMain()
        assertTrue(a.isFinishing)
        assertEquals(listOf(100), calls.map { it.first })
        c.close()
        TestHost.idleMain()
        assertEquals(listOf<String?>("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"), finished)
    }

    @Test
    fun backClosesTheMenuOpenInAppSendsTheLinkAnotherOrientationFinishes() {
        startApp("en", "es")
        val a = show(nodesIntent(node("The house is big.", "La casa es grande.", 300),
            node("The dog eats.", "El perro come.", 500))).get()
        val panel = a.resultPanel!!
        bar(a).getChildAt(2).performClick()
        assertEquals(View.VISIBLE, panel.menuView!!.visibility)
        a.onBackPressed()
        assertEquals(View.GONE, panel.menuView!!.visibility)
        assertEquals(View.VISIBLE, panel.overlayView!!.visibility)
        assertFalse(a.isFinishing)

        calls.clear()
        bar(a).getChildAt(3).performClick() // "Open in app"
        assertEquals(101 to "cyvitec://com.zaz.translate/dictionaryv2?text=The%20house%20is%20big.%0AThe%20dog%20eats." +
            "&from=en&to=es&translate=La%20casa%20es%20grande.%0AEl%20perro%20come.", calls.first())
        assertTrue(a.isFinishing)
        assertEquals(100, calls.last().first)

        // back with the menu closed finishes
        val b = show(nodesIntent(node("The house is big.", "La casa es grande.", 300))).get()
        b.onBackPressed()
        assertTrue(b.isFinishing)

        // the intent says landscape, the screen is portrait
        calls.clear()
        val rotated = start(nodesIntent(node("The house is big.", "La casa es grande.", 300), portrait = false)).get()
        assertTrue(rotated.isFinishing)
        assertTrue(calls.toString(), -104 to "false" in calls)
    }
}
