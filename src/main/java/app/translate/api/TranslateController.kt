/*
 * Holds the translation settings (credentials, caller package, languages, callback) and starts one
 * translation run. startTranslateService checks the credentials and overlay permission and reports
 * the first failure through notifyCallback. It then picks accessibility-node capture or screenshot
 * capture by mode. captureScreenshot passes a direct bitmap to extractTextFromImage for OCR and
 * translation; without one it takes a media-projection snapshot or asks for projection permission.
 * Source and target languages are resolved at construction from saved settings, falling back to
 * the device language and then English.
 */
package app.translate.api

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.util.Log
import app.debuglog.DebugLog
import app.melbevia.ScreenTranslator
import app.overlay.service.OverlayServiceConnection
import app.overlay.service.ServiceBinder
import app.system.PermissionHelper
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ProjectionUtils
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.ICallback
import language.LanguageSettings
import screenshot.ScreenshotCapture
import ui.LanguageLists
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TranslateController {

    /**
     * Fixed three-thread pool, used here only to move screenshot capture off the main looper.
     */
    val executor: ExecutorService = Executors.newFixedThreadPool(3)

    var appId: String? = null
    var appSecret: String? = null
    var packageName: String? = null
    var sourceLang: String? = null
    var targetLang: String? = null
    var partSourceLang: String? = null
    var partTargetLang: String? = null
    var callback: ICallback? = null
    var googleOcrDebug: Boolean = false
    var googleOcrKey: String? = null
    var countDownMinute: Int? = null
    /**
     * TranslateResultCallback increments this after each attempt and compares it with its own
     * attempt index, so only the callback for the current attempt can trigger a retry.
     */
    var retryCount: Int = 0
    /**
     * Held weakly so the controller does not keep the caller's context alive; once it is
     * collected, notifyCallback silently drops reports that have no ICallback.
     */
    var contextRef: WeakReference<Context>? = null
    var screenshotHelper: ScreenTranslator? = null
    var googleOcrEnabled: Boolean = false

    /**
     * Languages are resolved at construction, so sourceLang and targetLang are set before any
     * other call.
     */
    init {
        initLanguages()
    }

    fun setCredentials(key: String, secret: String) {
        appId = key
        appSecret = secret
    }

    fun setCaller(pkg: String?, ctx: Context) {
        packageName = pkg
        contextRef = WeakReference(ctx)
    }

    /**
     * Uses the cached screenshotHelper when there is one; otherwise the new ScreenTranslator
     * serves only this call and is not stored, unlike in extractTextFromImage.
     */
    fun onTranslateTexts(context: Context, texts: ArrayList<String>, lang: String): Array<String>? =
        (screenshotHelper ?: ScreenTranslator(context)).translateTexts(texts, lang)

    /** OCR + translation of a captured frame; 1 = recognition failed (see ScreenTranslator). */
    fun extractTextFromImage(context: Context, bitmap: Bitmap): Int {
        // Creates the helper lazily and caches it, so later frames reuse the same instance.
        val helper = screenshotHelper ?: ScreenTranslator(context).also { screenshotHelper = it }
        return helper.recognizeAndTranslate(context, bitmap)
    }

    /**
     * A registered ICallback takes precedence and ends the report; without one, the code and
     * message go to the overlay service, bound for the caller package.
     */
    fun notifyCallback(code: Int, msg: String?) {
        callback?.let {
            it.callback(code, msg)
            return
        }
        val context = contextRef?.get() ?: return
        val pkg = packageName
        Log.e("Hi-GT_AIDLService", "callback:code:$code, msg:$msg, pkg:$pkg", null)
        ServiceBinder.bindOverlayService(context, pkg, null, OverlayServiceConnection(code, msg))
    }

    fun initLanguages() {
        sourceLang = LanguageSettings.loadSourceLanguage()
        targetLang = LanguageSettings.loadTargetLanguage()
        var lang = Locale.getDefault().language
        // Both Chinese variants are folded into "zh" before the list lookups below.
        if (lang == "zh-CN" || lang == "zh-TW") {
            lang = "zh"
        }

        // Source fallback: the device language if it is a listed source, else "en"; if that equals
        // a saved target, "en" is used instead, or "af" when the target is "en". Example: device
        // "de", saved target "de" gives source "en".
        if (sourceLang.isNullOrEmpty()) {
            if (!LanguageLists.sourceLanguageCodes.contains(lang)) lang = "en"
            var fallback = lang
            if (!targetLang.isNullOrEmpty() && targetLang == fallback) {
                fallback = if (targetLang == "en") "af" else "en"
            }
            sourceLang = fallback
        }

        // This uses lang, which the source branch may already have replaced with "en". Example:
        // nothing saved, device "en" gives source "en"; the target would also be "en", so it
        // becomes "af".
        if (targetLang.isNullOrEmpty()) {
            var target = lang
            if (!LanguageLists.targetLanguageCodes.contains(target)) {
                target = "en"
            }
            if (target == sourceLang) {
                target = if (sourceLang == "en") "af" else "en"
            }
            targetLang = target
        }
    }

    /**
     * Checks run in order (app key, secret, overlay permission); only the first failure is
     * reported, and translateDoneState then ends the run.
     */
    fun startTranslateService(context: Context, mode: Int) {
        var disable = false
        if (appId.isNullOrEmpty()) {
            notifyCallback(GlobalTranslateApi.ERROR_CODE_APP_KEY, "Please call GlobalTranslateApi.init() first!")
            disable = true
        } else if (appSecret.isNullOrEmpty()) {
            notifyCallback(GlobalTranslateApi.ERROR_CODE_APP_SECRET, "Please call GlobalTranslateApi.init() first!")
            disable = true
        } else if (!PermissionHelper.canDrawOverlays(context)) {
            notifyCallback(GlobalTranslateApi.ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE, "Please open android.permission.SYSTEM_ALERT_WINDOW first.")
            disable = true
        }
        if (DebugLog.enabled) {
            Log.i("Hi-GT_ApiImpl", "startServiceForStartMultiNodes.disable:$disable", null)
        }
        if (disable) {
            Log.e("Hi-GT_ApiImpl", "startServiceForStartMultiNodes.disable:$disable", null)
            GlobalTranslateApi.translateDoneState()
            return
        }

        when (mode) {
            GlobalTranslateApi.FLAG_TYPE_SCREENSHOT_ONLY -> {
                // On the main thread, capture is submitted to the pool; from a background thread
                // it runs inline.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    executor.submit(Runnable { captureScreenshot(context) })
                } else {
                    captureScreenshot(context)
                }
            }
            GlobalTranslateApi.FLAG_TYPE_ACCESSIBILITY_ONLY -> {
                // In accessibility-only mode, if the service is not running, the method returns
                // with no callback and no translateDoneState.
                if (!PermissionHelper.isAccessibilityServiceRunning(context)) {
                    return
                }
                AccessService.Launcher.startNodes(context)
            }
            else -> {
                // The default mode prefers accessibility nodes and falls back to screenshot
                // capture when the service is not running.
                if (PermissionHelper.isAccessibilityServiceRunning(context)) {
                    AccessService.Launcher.startNodes(context)
                } else if (Looper.getMainLooper() == Looper.myLooper()) {
                    executor.submit(Runnable { captureScreenshot(context) })
                } else {
                    captureScreenshot(context)
                }
            }
        }
    }

    /**
     * Tries three sources in order: a bitmap from ScreenshotCapture, a snapshot from a running
     * media projection, then the projection permission screen. The OCR result code is discarded.
     */
    fun captureScreenshot(context: Context) {
        val bitmap = ScreenshotCapture.captureSmartPanelBitmap(context)
        if (bitmap != null) {
            extractTextFromImage(context, bitmap)
        } else {
            DebugLog.info("SkyCar", "doWithScreenShotUser.", null)
            if (MediaProjectionService.isRecording) {
                ProjectionUtils.captureSnapshot(context)
            } else {
                val intent = Intent(context, ProjectionPermissionActivity::class.java)
                // Required because the context may not be an Activity, and Android refuses to
                // start an activity from a non-Activity context without NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }
}
