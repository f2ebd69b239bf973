/*
 * Shows a translation in an overlay text view and reads it aloud with text-to-speech, highlighting
 * each spoken range as it plays. Each update stops any current speech, installs a fresh
 * SpeechHighlightListener bound to the new text, and starts speaking; if the language is
 * unavailable or speech fails to start, a short playback-error toast is shown. The listener posts
 * its span changes through view.post and restores the plain text when speech is done. Dismissing
 * the overlay detaches the listener and stops speech.
 */
package translate.overlay

import android.content.Context
import android.speech.tts.UtteranceProgressListener
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import android.widget.Toast
import com.cylerex.inner.overlay.R
import java.util.Locale

class SpeechTranslator(context: Context) : TranslateOverlay2(context) {
    override fun onTranslationUpdated(
        translation: String,
        targetLanguageTag: String,
        tvTranslation: TextView
    ) {
        tvTranslation.setTextColor(context.resources.getColor(R.color.gt_color_floating_translation_speech_default))
        tvTranslation.setText(translation)

        // 先关闭正在播放的声音
        if (textSpeech.isSpeaking){
            textSpeech.stopSpeaking()
        }

        // 执行新的语音播放
        val targetLanguage = Locale.forLanguageTag(targetLanguageTag)
        // When the language is unavailable, no listener is set and control falls through to the
        // error toast.
        if (textSpeech.isLanguageAvailable(targetLanguage)) {
            // setup the highlight span for the voice reading.
            textSpeech.progressListener =
                SpeechHighlightListener(
                    context,
                    tvTranslation,
                    translation
                )
            // A false return also falls through to the toast, with the listener set above still
            // attached.
            if (textSpeech.speak(translation, targetLanguage)) {
                return  // successfully started.
            }
        }

        // start failed.
        Toast.makeText(
            context.applicationContext,
            R.string.gt_playback_error,
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun dismiss() {
        super.dismiss()

        // The listener holds the translation view, so it is detached when the overlay is
        // dismissed.
        textSpeech.progressListener = null

        if (textSpeech.isSpeaking) textSpeech.stopSpeaking()
    }

    class SpeechHighlightListener(
        context: Context,
        @JvmField val view: TextView,
        @JvmField val translation: String
    ) : UtteranceProgressListener() {
        /**
         * One span instance serves every range; each highlight sets it on a newly built string, so
         * the color moves instead of piling up.
         */
        @JvmField
        val highlightSpan: ForegroundColorSpan

        init {
            val highlightColor = context.resources.getColor(R.color.gt_speech_highlight_color)
            highlightSpan = ForegroundColorSpan(highlightColor)
        }

        override fun onStart(utteranceId: String?) {
            println("UtteranceProgress#utteranceId=$utteranceId  onStart")
        }

        override fun onDone(utteranceId: String?) {
            println("UtteranceProgress#utteranceId=$utteranceId  onDone")

            // Runs on the view's thread and puts back the plain translation, removing the last
            // highlight.
            view.post {
                restoreText(view, this)
            }
        }

        override fun onError(utteranceId: String?) {
            println("UtteranceProgress#utteranceId=$utteranceId  onError")
        }

        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
            super.onRangeStart(utteranceId, start, end, frame)

            try {
                // start and end are character offsets into the spoken text; for "Hello world",
                // start 6 and end 11 color "world". The catch covers only posting and printing,
                // not the posted work.
                view.post {
                    highlightRange(this, start, end, view)
                }
                println("UtteranceProgress#onRangeStart#start=$start  end=$end  frame=$frame")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        companion object {
            private fun restoreText(
                view: TextView,
                highlightListener: SpeechHighlightListener
            ) {
                view.text = highlightListener.translation
            }

            private fun highlightRange(
                listener: SpeechHighlightListener,
                start: Int,
                end: Int,
                view: TextView
            ) {
                val text = listener.translation
                // Building the spannable from the plain translation each time drops any earlier
                // highlight, so only the current range is colored.
                val sb = SpannableString.valueOf(text)
                val highlightSpan = listener.highlightSpan
                sb.setSpan(highlightSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                view.setText(sb)
            }
        }
    }
}
