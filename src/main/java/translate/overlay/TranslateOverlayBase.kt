/*
 * Gives translation overlays a shared base: a window manager, content view, speech helper and
 * local broadcast manager, all obtained lazily, plus helpers that translate into a TextView and
 * report outcomes by local broadcast. showTranslation hands the text to TextTranslator and routes
 * the Trans result to handleTranslateResult. On success it shows the translation, runs the success
 * callback and broadcasts an insert-record intent. On failure it shows an error chosen by network
 * state and runs the error callback. Subclasses supply the view through createContentView and
 * decide when to call broadcastTranslateResult.
 */
package translate.overlay

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.translate.Trans
import app.floating.createOverlayLayoutParamsNoCutout
import language.TextTranslator
import app.system.NetworkChecker
import app.system.TextSpeech

abstract class TranslateOverlayBase(val context: Context) {

    val windowManager: WindowManager by lazy {
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * Built on first access rather than in the base constructor, so a subclass's createContentView
     * can use its own properties; later reads return the same view.
     */
    val contentView: View by lazy {
        createContentView()
    }

    val textSpeech: TextSpeech by lazy { TextSpeech }
    val localBroadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(context)
    }

    abstract fun createContentView(): View
    /**
     * Always sends source language "AUTO", isChecked false and scene 1 with the text, translation
     * and target tag; handleTranslateResult calls it only after a success that carried non-null
     * text.
     */
    protected fun broadcastInsertRecord(
        text: String,
        translation: String,
        targetLanguageTag: String
    ) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent("BROADCAST_ACTION_INSERT_TRANSLATE_RECORD").apply {
                putExtra("isChecked", false)
                putExtra("text", text)
                putExtra("translation", translation)
                putExtra("source_language", "AUTO")
                putExtra("target_language", targetLanguageTag)
                putExtra("scene", 1)
            }
        )
    }
    /**
     * action comes first and has a default, so callers skip it by passing the rest as named
     * arguments; cache is always false here.
     */
    fun broadcastTranslateResult(
        action: String = "ACTION_OVERLAY_TRANSLATE_SUCCESS",
        sourceText: String,
        sourceLanguage: String,
        targetLanguage: String,
        packageName: String,
        source: String
    ) {
        localBroadcastManager.sendBroadcast(
            Intent(action).apply {
                putExtra("source_text", sourceText)
                // Both languages travel in a single extra, joined by "&&"
                putExtra("source_target_language", "$sourceLanguage&&$targetLanguage")
                putExtra("package_name", packageName)
                putExtra("cache", false)
                putExtra("translate_source", source)
            }
        )
    }
    /**
     * Results reach the view only through handleTranslateResult: callback runs on success and
     * errCallback on any other outcome, and either may be null.
     */
    fun showTranslation(
        tvTranslation: TextView,
        sourceText: String,
        sourceLanguage: String?,
        targetLanguage: String,
        callback: ((Trans) -> Unit)? = null,
        errCallback: ((Trans) -> Unit)? = null
    ) {
        TextTranslator.translateInto(tvTranslation, sourceText, sourceLanguage, targetLanguage) { result ->
            handleTranslateResult(tvTranslation, callback, sourceText, targetLanguage, errCallback, result)
        }
    }   private fun handleTranslateResult(
        tvTranslation: TextView,
        callback: ((Trans) -> Unit)?,
        sourceText: String,
        targetLanguageTag: String,
        errCallback: ((Trans) -> Unit)?,
        result: Trans
    ) {
        // Only a code equal to Trans.SUCCESS counts as success; a null result or null code falls
        // into the failure branch.
        when (result.result?.code) {
            Trans.SUCCESS -> {
                val translation = result.result?.text
                tvTranslation.text = translation
                tvTranslation.setTextColor(tvTranslation.context.resources.getColor(R.color.gt_color_floating_translation))
                tvTranslation.setTag(R.id.gt_id_translation_view_trans_result, tvTranslation.text)
                // The success callback runs before the record broadcast and runs even when the
                // text is null, while the record is skipped in that case.
                callback?.invoke(result)
                if (translation != null) {
                    broadcastInsertRecord(sourceText, translation, targetLanguageTag)
                }
            }
            else -> {
                // Wording depends on connectivity at this moment: online shows the generic error
                // in gray, offline shows the network error in red.
                if (NetworkChecker.isNetworkConnected(context)) {
                    tvTranslation.setText(R.string.gt_text_translating_error)
                    tvTranslation.setTextColor(tvTranslation.context.resources.getColor(R.color.gt_color_floating_failure_gray))
                } else {
                    tvTranslation.setTextColor(tvTranslation.context.resources.getColor(R.color.gt_color_floating_failure_red))
                    tvTranslation.setText(R.string.gt_network_error)
                }
                // errCallback runs only after the view already shows the failure text.
                errCallback?.invoke(result)
            }
        }
    }
    companion object {
        // Zeroes position and size and anchors the window at the top-left corner
        fun resetLayoutParams(params: WindowManager.LayoutParams?): WindowManager.LayoutParams {
            // Null params yields new no-cutout params; otherwise the passed object is changed and
            // returned, e.g. params at x=40, y=80 come back at 0,0 with zero size.
            return (params ?: createOverlayLayoutParamsNoCutout()).apply {
                x = 0
                y = 0
                width = 0
                height = 0
                gravity = Gravity.START or Gravity.TOP
            }
        }
    }
}
