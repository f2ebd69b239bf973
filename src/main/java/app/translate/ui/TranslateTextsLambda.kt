/*
 * When isSamePackage is true the given results are shown as they are; otherwise the translation
 * fetch runs on the IO dispatcher, and the fetch itself launches display on the main thread.
 */
package app.translate.ui

import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun TranslateTextsLambda(
    isSamePackage: Boolean,
    activity: MultiTranslateActivity,
    results: ArrayList<MultiViewItem>?,
    toLanguageCode: String
) {
    if (isSamePackage) {
        MultiTranslateActivity.showResults(activity, activity.resultGroupLayout, results)
        return
    }

    withContext(Dispatchers.IO) {
        FetchTranslationsLambda(activity, toLanguageCode)
    }
}
