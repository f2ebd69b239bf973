/*
 * Suspending wrapper that shows the activity's results in its result group layout.
 */
package app.translate.ui

import com.cylerex.inner.media.projection.ui.MultiTranslateActivity

class MultiTranslateCoroutine(private val activity: MultiTranslateActivity) {
    suspend fun run() {
        MultiTranslateActivity.showResults(activity, activity.resultGroupLayout, activity.results)
    }
}
