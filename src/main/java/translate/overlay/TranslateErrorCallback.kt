/*
 * Broadcasts a failed translation's source text, target language, package name and error detail
 * locally, then hides the owner's loading state on its content view.
 */
package translate.overlay

import android.content.Intent
import com.cylerex.inner.overlay.translate.Trans

class TranslateErrorCallback(
    private val owner: TranslateOverlay,
    private val sourceText: String,
    private val targetLanguage: String,
    private val packageName: String
) : (Trans) -> Unit {
    override fun invoke(trans: Trans) {
        // A null result or a null detail both become "unknown", so the error extra is never null.
        val error = trans.result?.detail ?: "unknown"
        owner.localBroadcastManager.sendBroadcast(
            Intent("ACTION_OVERLAY_TRANSLATE_ERROR").apply {
                putExtra("source_text", sourceText)
                putExtra("target_language", targetLanguage)
                putExtra("package_name", packageName)
                putExtra("error", error)
            }
        )
        owner.hideLoading(owner.contentView)
    }
}
