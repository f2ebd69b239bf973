// Stand-in for the batch translation client (com.cylerex.tengine): hands each text to Debian's
// apertium; a text whose source is not given is detected. A failed text gets translation null.
package com.cylerex.tengine

import android.content.Context
import android.util.Log
import gtstub.StandInTools
import gtstub.StandInTools.TAG
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class MultiTransModel(
    val sourceLanguage: String?,
    val targetLanguage: String,
    val text: String,
) {
    var translation: String? = null
}

suspend fun multiTranslate(
    context: Context,
    models: List<MultiTransModel>,
    appKey: String?,
    appSecret: String?,
    useCache: Boolean,
): List<MultiTransModel> = withContext(Dispatchers.IO) {
    models.map { model ->
        try {
            val result = StandInTools.translate(model.text, model.sourceLanguage, model.targetLanguage)
            model.copy(sourceLanguage = result.sourceLanguage).apply { translation = result.text }
        } catch (e: IOException) {
            Log.w(TAG, "multiTranslate, '${model.text}' failed: ${e.message}")
            model.copy()
        }
    }
}
