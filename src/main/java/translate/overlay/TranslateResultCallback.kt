package translate.overlay

import android.text.TextUtils
import com.cylerex.inner.overlay.translate.Trans

class TranslateResultCallback(
    private val owner: TranslateOverlay,
    private val sourceText: String,
    private val targetLanguage: String,
    private val packageName: String?,
    private val source: String
) : (Trans) -> Unit {
    override fun invoke(trans: Trans) {
        val translation = trans.result?.text
        if (!TextUtils.isEmpty(translation)) {
            owner.showTranslationResult(sourceText, translation!!)
            val sourceLanguage = packageName ?: "AUTO"
            val translate_source = trans.result?.extra ?: "unknown"
            owner.broadcastTranslateResult(
                sourceText = targetLanguage,
                sourceLanguage=sourceLanguage,
                targetLanguage=sourceText,
             packageName=source,  source=translate_source
            )
        } else {
            owner.hideLoading(owner.contentView)
        }
    }

}
