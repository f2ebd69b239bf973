// Stand-in for ML Kit language identification (com.google.mlkit.nl.languageid, not served):
// hands on to the served optimaize language-detector; "und" when undetermined, as ML Kit does.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import gtstub.StandInTools
import java.io.Closeable

class IdentifiedLanguage(val languageTag: String, val confidence: Float)

class LanguageIdentifier internal constructor() : Closeable {
    /** Languages with confidence >= 0.01, most likely first; ["und"] when none. */
    fun identifyPossibleLanguages(text: String): Task<List<IdentifiedLanguage>> = try {
        val found = StandInTools.languageProbabilities(text)
            .filter { it.second >= 0.01 }
            .map { IdentifiedLanguage(it.first, it.second.toFloat()) }
        Tasks.forResult(found.ifEmpty { listOf(IdentifiedLanguage("und", 1f)) })
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun close() {}
}

object LanguageIdentification {
    @JvmStatic
    fun getClient(): LanguageIdentifier = LanguageIdentifier()
}
