package translate.overlay

import android.content.Intent
import android.view.accessibility.AccessibilityNodeInfo
import app.language.LanguageDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Detects [sourceText]'s language and picks the target language, broadcasts
 * ACTION_EDIT_TEXT_TRANSLATE_START, and shows the "translating" state on [overlay]
 * anchored to [nodeInfo] / [packageName] on the main dispatcher.
 */
suspend fun translateAndBroadcast(
    sourceText: String,
    overlay: TranslateEditOverlay,
    packageName: String,
    nodeInfo: AccessibilityNodeInfo
) {
    val detectedLanguage =
        LanguageDetector.detectLanguage(sourceText)
    val resolvedTargetLanguage =
        LanguageDetector.matchTargetLanguage(
            overlay.context,
            sourceText,
            null,
            null
        )
    // The start broadcast goes out before the overlay appears, and it carries the same resolved
    // target language that the overlay then uses.
    overlay.localBroadcastManager.sendBroadcast(
        Intent("ACTION_EDIT_TEXT_TRANSLATE_START")
            .putExtra("source_text", sourceText)
            .putExtra("target_language", resolvedTargetLanguage)
            .putExtra("package_name", packageName)
    )
    // The caller runs this on Dispatchers.IO, so the window and view work in showTranslating has
    // to be switched back to the main thread here.
    withContext(Dispatchers.Main) {
        overlay.showTranslating(
            sourceText,
            detectedLanguage,
            resolvedTargetLanguage,
            packageName,
            nodeInfo
        )
    }
}
