/*
 * Translates the text of every result item through the registered translate implementation, writes
 * each returned string back onto its item and then launches the result display on the main thread.
 */
package app.translate.ui

import androidx.lifecycle.lifecycleScope
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.open.global.GlobalTranslateApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

suspend fun FetchTranslationsLambda(
    activity: MultiTranslateActivity,
    toLanguageCode: String
) {
    val results = activity.results
    if (results == null) {
        activity.finishWithError()
        return
    }
    val textsList = ArrayList<String>()
    for (item in results) {
        textsList.add(item.text)
    }
    var doneCall: Job? = null
    GlobalTranslateApi.impl?.let {
        it.onTranslateTexts(activity.applicationContext, textsList, toLanguageCode)
            ?.let { translatedArray ->
                val size = activity.results?.size
                // Translations are matched to items by position, so a reply of a different length
                // (say 3 strings for 4 items) ends in an error instead.
                if (size != null && size == translatedArray.size) {
                    for (index in 0 until size) {
                        activity.results?.get(index)?.translation = translatedArray[index]
                    }
                    // 遍历完成后，在主线程显示结果
                    doneCall = activity.lifecycleScope.launch(Dispatchers.Main) { MultiTranslateCoroutine(activity).run() }
                } else {
                    activity.finishWithError()
                    return
                }
            }
    }
    // doneCall stays null when no implementation is registered or it returned null, so those cases
    // also finish with an error.
    if (doneCall == null) {
        activity.finishWithError()
    }
}
