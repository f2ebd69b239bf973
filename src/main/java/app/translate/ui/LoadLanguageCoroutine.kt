/*
 * Opens the language-selection overlay for MultiTranslateActivity. On the IO dispatcher it reads
 * the source and target languages, defaulting the source to English, and sets the activity's
 * isFinishingTranslate flag. It then switches to Main and shows a LanguageOverlay over the bottom
 * bar, creating the panel only once.
 */
package app.translate.ui

import android.util.Log
import app.debuglog.DebugLog
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.open.global.GlobalTranslateApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import language.LanguageSettings
import ui.LanguageOverlay
import java.util.Locale

class LoadLanguageCoroutine(private val activity: MultiTranslateActivity) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            if (DebugLog.enabled) {
                Log.i(
                    "Hi-GT_testSky",
                    "showFloatLanguageView, isShowed:${activity.isFinishingTranslate}",
                    null
                )
            }
            // Skips all work if an earlier run has already set the flag.
            if (activity.isFinishingTranslate) return@withContext

            val srcLang = GlobalTranslateApi.getSourceLanguage() ?: Locale.ENGLISH.language
            val dstLang = LanguageSettings.getTargetLanguageOrEnglish()

            if (DebugLog.enabled) {
                Log.i(
                    "Hi-GT_testSky",
                    "showFloatLanguageView, src:$srcLang, dst:$dstLang, isShowed:${activity.isFinishingTranslate}",
                    null
                )
            }
            // Set before switching to Main, so any later run stops at the check above.
            activity.isFinishingTranslate = true

            withContext(Dispatchers.Main) {
                if (DebugLog.enabled) {
                    Log.i(
                        "Hi-GT_testSky",
                        "show, src:$srcLang, dst:$dstLang, isShowed:${activity.isFinishingTranslate}",
                        null
                    )
                }
                // Checked again on the main thread, so if the flag was cleared during the
                // dispatcher switch, the panel is not shown.
                if (!activity.isFinishingTranslate) return@withContext

                // An existing panel is reused rather than replaced.
                if (activity.resultPanel == null) {
                    activity.resultPanel = LanguageOverlay()
                }

                activity.resultPanel?.show(
                    activity,
                    activity.bottomBarLayout,
                    srcLang,
                    dstLang,
                    activity
                )
            }
        }
    }
}
