package app.system

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import core.AppContextHolder
import java.util.Locale

/**
 * Singleton holding at most one engine, which it creates lazily; it also serves as that engine's
 * init listener and as the audio focus listener.
 */
object TextSpeech : TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {
    var progressListener: UtteranceProgressListener? = null
    private val mApplication get() = AppContextHolder.instance.mApplication

    /**
     * Forwards callbacks to progressListener and gives up the audio focus taken in speak once an
     * utterance finishes or fails.
     */
    class SpeechProgressListener(textSpeech: TextSpeech) : UtteranceProgressListener() {

        override fun onStart(utteranceId: String?) {
            progressListener?.onStart(utteranceId)
            println("OnUtteranceProgressListener#onStart")
        }

        /**
         * Left empty so that only the overload with an error code does the forwarding and releases
         * focus.
         */
        override fun onError(utteranceId: String?) {}

        override fun onError(utteranceId: String?, errorCode: Int) {
            super.onError(utteranceId, errorCode)
            progressListener?.onError(utteranceId, errorCode)
            (mApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocus(TextSpeech)
            println("OnUtteranceProgressListener#onError")
        }

        override fun onRangeStart(
            utteranceId: String?,
            start: Int,
            end: Int,
            frame: Int
        ) {
            super.onRangeStart(utteranceId, start, end, frame)
            // The listener's onRangeStart exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                progressListener?.onRangeStart(utteranceId, start, end, frame)
            }
        }

        override fun onDone(utteranceId: String?) {
            progressListener?.onDone(utteranceId)
            TextSpeech.apply {
                (mApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocus(this)
            }
        }
    }

    override fun onInit(status: Int) {
        // A failed start drops the engine, so the next getTts builds a fresh one.
        isInitialized = status == TextToSpeech.SUCCESS
        if (status != TextToSpeech.SUCCESS) {
            tts?.shutdown()
            tts = null
        }
    }

    /** The current engine has reported a successful start; until then its languages can't be checked. */
    private var isInitialized = false

    var tts: TextToSpeech? = null

    fun speak(speechText: CharSequence, locale: Locale): Boolean {
        try {
            // The first call creates the engine, which starts asynchronously, so setLanguage below
            // can fail on a new engine.
            getTts.setOnUtteranceProgressListener(SpeechProgressListener(this))
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        var isSuccess = false
        val languageSupported =
            getTts.setLanguage(locale).let { it == TextToSpeech.LANG_COUNTRY_AVAILABLE || it == TextToSpeech.LANG_AVAILABLE || it == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE }
        if (languageSupported) {
            isSuccess = getTts.speak(
                speechText,
                TextToSpeech.QUEUE_ADD,
                null,
                "text_id"
            ) == TextToSpeech.SUCCESS
            // Focus is requested only once the engine has accepted the utterance.
            if (isSuccess) {
                (mApplication.getSystemService(Context.AUDIO_SERVICE) as AudioManager).requestAudioFocus(
                    this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )
            }
        } else if (isInitialized) {
            tts?.shutdown()
            tts = null
        }

        return isSuccess
    }

    fun stopSpeaking() {
        if (getTts.isSpeaking) getTts.stop()
    }

    val isSpeaking: Boolean get() = getTts.isSpeaking

    /** An engine has been created (and not dropped). */
    val isEnabled: Boolean get() = tts != null

    /** Stops whatever the engine is speaking. */
    fun reset() {
        tts?.stop()
    }

    fun isLanguageAvailable(locale: Locale): Boolean =
        getTts.isLanguageAvailable(locale)
            .let { it == TextToSpeech.LANG_COUNTRY_AVAILABLE || it == TextToSpeech.LANG_AVAILABLE || it == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // Only a permanent focus loss stops speech; transient losses are ignored.
            AudioManager.AUDIOFOCUS_LOSS -> {
                stopSpeaking()
            }
        }
    }

    val getTts: TextToSpeech
        get() {
            // A newly created engine is not initialized until onInit reports success.
            return tts ?: TextToSpeech(mApplication, this).also { tts = it; isInitialized = false }
        }
}
