package translate.overlay

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.overlay.getNodeTranslation
import app.overlay.saveEditTextLanguageTag
import app.overlay.saveTextLanguageTag
import app.system.TextSpeech
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.view.FloatingContainer
import com.cylerex.open.global.GlobalTranslateApi
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import testing.TestHost

/** The point overlays and the edit-text translation, each on its own object as FloatingContainer makes it. */
@RunWith(RobolectricTestRunner::class)
class PointOverlayJobsTest {
    private val text = "The house is big."
    private val spanish = "La casa es grande."
    private val rect = Rect(20, 400, 400, 460)
    private lateinit var app: Application
    private lateinit var ctx: Context
    // the SDK's languages live in a JVM-wide object: cleared here (text detected), put back after
    private val sdkLanguages = GlobalTranslateApi.getSourceLanguage() to GlobalTranslateApi.getTargetLanguage()
    private val received = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { received += intent }
    }

    @Before
    fun setUp() {
        app = TestHost.startApp()
        // as FloatingOverlay inflates the bubble
        ctx = ContextThemeWrapper(app, R.style.Theme_MaterialComponents)
        // text language English, edit language Spanish: English text goes to Spanish
        app.saveTextLanguageTag("en")
        app.saveEditTextLanguageTag("es")
        TextSpeech.tts = null
        GlobalTranslateApi.setLanguageTag(null, null)
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter().apply {
            listOf("ACTION_OVERLAY_TRANSLATE_START", "ACTION_OVERLAY_TRANSLATE_SUCCESS", "ACTION_OVERLAY_TRANSLATE_ERROR",
                "BROADCAST_ACTION_INSERT_TRANSLATE_RECORD", "BROADCAST_ACTION_CLIPBOARD_TEXT", "ACTION_REMOVE_VIEW",
                "broadcast_simple_click", "ACTION_EDIT_TEXT_TRANSLATE_START", "ACTION_EDIT_TEXT_TRANSLATE_SUCCESS",
                "ACTION_EDIT_TEXT_TRANSLATE_ERROR").forEach(::addAction)
        })
    }

    @After
    fun tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        TextSpeech.tts = null
        GlobalTranslateApi.setLanguageTag(sdkLanguages.first, sdkLanguages.second)
    }

    private fun idle(ms: Long = 20) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(action: String): Intent {
        val end = System.currentTimeMillis() + 30_000
        while (received.none { it.action == action }) {
            check(System.currentTimeMillis() < end) { "no $action; got ${received.map { it.action }}" }
            Thread.sleep(20)
            idle()
        }
        return received.first { it.action == action }
    }

    private fun View.tv(id: Int) = findViewById<TextView>(id)

    @Test
    fun generalCardShowsTranslationWithMenuCopiesAndDismissesOnOutsideTouch() {
        val overlay = TranslateOverlay(ctx)
        overlay.moveTo(rect.left, rect.top)
        idle()
        overlay.translate(text, "pkg", rect)
        val view = overlay.contentView
        assertEquals(text, view.tv(R.id.tv_content).text.toString())
        assertEquals("es", waitFor("ACTION_OVERLAY_TRANSLATE_START").getStringExtra("target_language"))
        assertEquals("en&&es", waitFor("ACTION_OVERLAY_TRANSLATE_SUCCESS").getStringExtra("source_target_language"))
        assertEquals(spanish, waitFor("BROADCAST_ACTION_INSERT_TRANSLATE_RECORD").getStringExtra("translation"))
        assertEquals(spanish, view.tv(R.id.tv_translation).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.ll_menu).visibility)

        // no Spanish voice on the started engine: playback error, the engine is released
        val engine = TextSpeech.getTts
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        view.findViewById<View>(R.id.btn_voice).performClick()
        assertEquals(app.getString(R.string.gt_playback_error), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(engine).isShutdown)

        view.findViewById<View>(R.id.btn_copy).performClick()
        assertEquals(spanish, waitFor("BROADCAST_ACTION_CLIPBOARD_TEXT").getStringExtra("text"))
        assertEquals(app.getString(R.string.gt_text_copy_success), ShadowToast.getTextOfLatestToast())

        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        waitFor("ACTION_REMOVE_VIEW")
        assertFalse(view.isAttachedToWindow)
    }

    @Test
    fun simpleOverlayLaysTranslationOverTextAndTapBroadcastsIt() {
        val overlay = TranslateOverlay2(ctx)
        overlay.updatePosition(rect.left, rect.top)
        idle()
        overlay.translate(text, "pkg", rect)
        waitFor("ACTION_OVERLAY_TRANSLATE_SUCCESS")
        val view = overlay.contentView
        assertEquals(spanish, view.tv(R.id.tv_translation).text.toString())
        assertEquals(rect.width(), view.layoutParams.width)
        idle(400) // the guide shows the first time
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.lottie_guide).visibility)

        view.performClick()
        val click = waitFor("broadcast_simple_click")
        assertEquals(listOf(text, "en", spanish, "es"),
            listOf("source_text", "source_language", "target_text", "target_language").map { click.getStringExtra(it) })
        assertFalse(view.isAttachedToWindow)
        // the same text again: translated again
        received.clear()
        overlay.translate(text, "pkg", rect)
        waitFor("ACTION_OVERLAY_TRANSLATE_SUCCESS")
        assertEquals(spanish, view.tv(R.id.tv_translation).text.toString())
    }

    @Test
    fun speechOverlaySpeaksTranslationHighlightsSpokenRangeAndRestores() {
        ShadowTextToSpeech.addLanguageAvailability(Locale("es"))
        val overlay = SpeechTranslator(ctx)
        overlay.updatePosition(rect.left, rect.top)
        idle()
        overlay.translate(text, "pkg", rect)
        waitFor("ACTION_OVERLAY_TRANSLATE_SUCCESS")
        idle()
        val engine = shadowOf(TextSpeech.getTts)
        assertEquals(spanish, engine.lastSpokenText)
        val tv = overlay.contentView.tv(R.id.tv_translation)

        engine.utteranceProgressListener.onRangeStart("text_id", 0, 2, 0)
        idle()
        val spans = (tv.text as Spanned).let { s -> s.getSpans(0, s.length, ForegroundColorSpan::class.java).map { s.getSpanStart(it) to s.getSpanEnd(it) } }
        assertEquals(listOf(0 to 2), spans)

        engine.utteranceProgressListener.onDone("text_id")
        idle()
        assertEquals(spanish, tv.text.toString())
        assertFalse(tv.text is Spanned && (tv.text as Spanned).getSpans(0, tv.length(), ForegroundColorSpan::class.java).isNotEmpty())
    }

    /** An input field as the accessibility service hands it on; the container holds a cached node set. */
    private fun editNode(container: FloatingContainer): AccessibilityNodeInfo {
        container.nodeInfoSet = linkedSetOf(AccessibilityNodeInfo.obtain())
        return AccessibilityNodeInfo.obtain().apply {
            className = EditText::class.java.name
            text = this@PointOverlayJobsTest.text
            packageName = "pkg"
            viewIdResourceName = "pkg:id/input"
            setBoundsInScreen(rect)
        }
    }

    private fun setTextArgs(node: AccessibilityNodeInfo) = shadowOf(node).performedActionsWithArgs
        .filter { it.first == AccessibilityNodeInfo.ACTION_SET_TEXT }
        .map { it.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString() }

    @Test
    fun editTextTranslationIsWrittenBackIntoTheField() {
        val container = FloatingContainer(ctx)
        val overlay = TranslateEditOverlay(ctx, FloatingContainer.FloatingHandler(Looper.getMainLooper(), container))
        val node = editNode(container)
        overlay.translate(node)
        assertEquals("es", waitFor("ACTION_EDIT_TEXT_TRANSLATE_START").getStringExtra("target_language"))
        assertEquals("en&&es", waitFor("ACTION_EDIT_TEXT_TRANSLATE_SUCCESS").getStringExtra("source_target_language"))
        idle()
        assertEquals(listOf(spanish), setTextArgs(node))
        assertEquals("[\"$text\",\"$spanish\"]", app.getNodeTranslation(node))
        assertFalse(overlay.contentView.isAttachedToWindow)
        assertNull(container.nodeInfoSet) // message 300 reached the container
    }

    @Test
    fun unsupportedPairShowsErrorOnCardAndInField() {
        app.saveEditTextLanguageTag("ja") // apertium has no eng-jpn
        val card = TranslateOverlay(ctx)
        card.moveTo(rect.left, rect.top)
        idle()
        card.translate(text, "pkg", rect)
        assertEquals("ja", waitFor("ACTION_OVERLAY_TRANSLATE_ERROR").getStringExtra("target_language"))
        assertEquals(app.getString(R.string.gt_text_translating_error), card.contentView.tv(R.id.tv_translation).text.toString())
        assertTrue(received.none { it.action == "ACTION_OVERLAY_TRANSLATE_SUCCESS" })

        val container = FloatingContainer(ctx)
        val field = TranslateEditOverlay(ctx, FloatingContainer.FloatingHandler(Looper.getMainLooper(), container))
        val node = editNode(container)
        field.translate(node)
        waitFor("ACTION_EDIT_TEXT_TRANSLATE_ERROR")
        val status = field.contentView.tv(R.id.tv_status)
        assertEquals(app.getString(R.string.gt_text_translating_error), status.text.toString())
        assertEquals(View.VISIBLE, status.visibility)
        assertTrue(setTextArgs(node).isEmpty())
        idle()
        assertNull(container.nodeInfoSet) // message 400 reached the container
        assertTrue(field.contentView.isAttachedToWindow)
        idle(1200)
        assertFalse(field.contentView.isAttachedToWindow)
    }
}
