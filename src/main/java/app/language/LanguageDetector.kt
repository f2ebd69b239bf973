/*
 * Chooses the language to translate overlay text into. A source language comes from a global
 * override or from ML Kit language identification. It is then matched against the two stored
 * overlay language tags, so the result flips between them. The object only forwards to the two
 * extension functions.
 */
package app.language

import android.content.Context
import app.overlay.getEditTextLanguageTag
import app.overlay.getTextLanguageTag
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.cylerex.open.global.GlobalTranslateApi
import com.zaz.translate.log.log
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun String.detectLanguage(): String? {
    try {
        // A non-empty source language set through GlobalTranslateApi wins, and identification is
        // skipped entirely.
        val sourceLanguage = GlobalTranslateApi.getSourceLanguage()
        if (!sourceLanguage.isNullOrEmpty()) {
            return sourceLanguage
        }
        val languageIdentifier = LanguageIdentification.getClient()
        val task = languageIdentifier.identifyPossibleLanguages(this)
        // Tasks.await blocks the calling thread and throws on the main thread, where the catch
        // below turns that into null; the finally releases the identifier client even when
        // awaiting fails.
        val identifiedLanguages = try { Tasks.await(task) } finally { languageIdentifier.close() }
        val languageCode = identifiedLanguages.firstOrNull()?.languageTag
        if (languageCode == null) {
            return null
        }
        // "und" is the undetermined tag, given when no language is identified confidently.
        if (languageCode == "und") {
            return null
        }
        // Only the primary subtag is kept, so a tag such as "zh-Latn" yields "zh", the plain form
        // compared in matchTargetLanguage.
        return Locale.forLanguageTag(languageCode).language
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}

suspend fun Context.matchTargetLanguage(
    sourceText: String,
    identifiedLanguage: String?,
    defaultLanguage: String?,
): String {
    // Runs on the IO dispatcher because both detection and the preference reads block.
    return withContext(Dispatchers.IO) {
        var firstLanguage = getTextLanguageTag()
            ?: defaultLanguage
            ?: Locale.getDefault().language
        var secondLanguage = getEditTextLanguageTag() ?: defaultLanguage ?: Locale.getDefault().language
        val lang = identifiedLanguage ?: sourceText.detectLanguage()

        log(false, "CyviTec", "identifiedLang=$lang  firstLanguage=$firstLanguage  secondLanguage=$secondLanguage")
        // Only text already in the second language is switched to the first one
        return@withContext if (lang == firstLanguage) {
            secondLanguage
        } else if (lang == secondLanguage) {
            firstLanguage
        } else {
            secondLanguage
        }
    }
}

object LanguageDetector {
    fun detectLanguage(text: String): String? = text.detectLanguage()
    suspend fun matchTargetLanguage(context: Context, sourceText: String, identifiedLanguage: String?, defaultLanguage: String?): String =
        context.matchTargetLanguage(sourceText, identifiedLanguage, defaultLanguage)
}
