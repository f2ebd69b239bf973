/*
 * Shows a non-empty translation through the owner and broadcasts its details; anything else only
 * hides the loading state.
 */
package translate.overlay

import android.text.TextUtils
import com.cylerex.inner.overlay.translate.Trans

class TranslateResultCallback(
    private val owner: TranslateOverlay,
    private val targetLanguageTag: String,
    private val sourceText: String,
    private val detectedLanguage: String?,
    private val packageName: String
) : (Trans) -> Unit {
    override fun invoke(trans: Trans) {
        val translation = trans.result?.text
        // TextUtils.isEmpty is true for both null and "", which is why the non-null assertion
        // below holds.
        if (!TextUtils.isEmpty(translation)) {
            owner.showTranslationResult(targetLanguageTag, translation!!)
            // A missing detected language is sent as "AUTO" and a missing extra as "unknown", so
            // these extras are never null.
            val sourceLanguage = detectedLanguage ?: "AUTO"
            val translate_source = trans.result?.extra ?: "unknown"
            owner.broadcastTranslateResult(
                sourceText = sourceText,
                sourceLanguage=sourceLanguage,
                targetLanguage=targetLanguageTag,
             packageName=packageName,  source=translate_source
            )
        } else {
            owner.hideLoading(owner.contentView)
        }
    }

}
