/*
 * Packs parallel text and language lists from a Bundle into one batch translation request, then
 * returns the results as a new Bundle of parallel lists under the same keys plus "translations".
 * Requests are built in input order, and the output lists are read from the returned responses.
 */
package language

import android.app.Application
import android.os.Bundle
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.tengine.MultiTransModel
import com.cylerex.tengine.multiTranslate

internal class BatchTranslateWorker(
    private val data: Bundle,
    private val application: Application
) {
    suspend fun run(): Bundle {
        val requests = mutableListOf<MultiTransModel>()
        // A missing texts or targetLanguages list yields an empty Bundle. Source languages are
        // optional, so each request then gets a null source.
        val collectedTexts = data.getStringArrayList("texts") ?: return Bundle()
        val sourceLanguages = data.getStringArrayList("sourceLanguages")
        val targetLanguages = data.getStringArrayList("targetLanguages") ?: return Bundle()
        // Each language list is read at the text's index, so any list that is present must be at
        // least as long as texts.
        for ((index, text) in collectedTexts.withIndex()) {
            val sourceLanguage = sourceLanguages?.get(index)
            val targetLanguage = targetLanguages[index]
            requests += MultiTransModel(sourceLanguage, targetLanguage, text)
        }

        val responses = multiTranslate(
            application.applicationContext,
            requests,
            GlobalTranslateApi.appKey,
            GlobalTranslateApi.appSecret,
            false
        )
        // Output lists come from the responses, so their length and order follow what
        // multiTranslate returns.
        return Bundle().apply {
            putStringArrayList("texts", ArrayList(responses.map { it.text }))
            putStringArrayList("sourceLanguages", ArrayList(responses.map { it.sourceLanguage }))
            putStringArrayList("targetLanguages", ArrayList(responses.map { it.targetLanguage }))
            putStringArrayList("translations", ArrayList(responses.map { it.translation }))
        }
    }
}
