/*
 * Holds one process-wide TranslateController behind a facade of static entry points: init creates
 * and configures it, and most setters and actions do nothing while it is absent. Nearly every
 * setter writes straight into the shared controller, so calls made before the first init are lost.
 * startGlobalTranslate binds the overlay service with a TranslateResultCallback, and
 * stopGlobalTranslate reports completion, rebinds, hides the overlay and stops the projection
 * service. destroy clears the callback, package name and context and resets the init flag, but
 * keeps the controller, so a later init reuses its language and OCR settings.
 */
package com.cylerex.open.global

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.MainThread
import app.debuglog.DebugLog
import app.overlay.service.BindCallbackConnection
import app.overlay.service.FullTranslateConnection
import app.overlay.service.ServiceBinder
import app.translate.api.TranslateController
import app.translate.api.TranslateResultCallback
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import cyvitec.OverlayWindowHelper
import language.LanguageSettings
import java.util.concurrent.atomic.AtomicBoolean

@Keep
object GlobalTranslateApi {
    const val TAG = "Hi-GT"

    /**
     * The three type flags use separate bits (4, 1, 2); startGlobalTranslate uses FLAG_TYPE_ORDER
     * when no flag is given.
     */
    const val FLAG_TYPE_ORDER = 0x00000004

    const val FLAG_TYPE_SCREENSHOT_ONLY = 0x00000001

    /**
     * Just use Accessibility for pure android display
     */
    const val FLAG_TYPE_ACCESSIBILITY_ONLY = 0x00000002

    const val ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE = -100
    const val ERROR_CODE_APP_KEY = -102
    const val ERROR_CODE_APP_SECRET = -103
    const val ERROR_CODE_ORIENTATION_CHANGE = -104

    const val FLAT_CODE_TRANSLATE_DONE = 100
    const val FLAT_CODE_ENTER_TRANSLATE_PAGE = 101 //enter translate page callback

    private var mApiImpl: TranslateController? = null

    internal var animationType: Int = 0x00000006
    private val isInit = AtomicBoolean(false)

    @JvmStatic

    @Keep
    fun init(key: String, secret: String, callback: ICallback? = null) {
        // Only the first call takes effect until destroy resets the flag; a second init with
        // another key is ignored without any error.
        if (isInit.compareAndSet(false,true)) {
            if (mApiImpl == null) {
                mApiImpl = TranslateController()
            }
            mApiImpl?.appId = key
            mApiImpl?.appSecret = secret
            mApiImpl?.callback = callback
        }
    }

    @JvmStatic

    @Keep
    fun setCallback(callback: ICallback? = null) {
        mApiImpl?.callback = callback
    }


    @JvmStatic

    @Keep
    fun isInit(): Boolean {
        return isInit.get()
    }


    @JvmStatic

    @Keep
    fun destroy() {
         mApiImpl?.apply {
             callback = null
             packageName = null
             contextRef = null
             DebugLog.info("SkyCar","destroy...", null)
         }
        // Resetting the flag lets the next init apply new credentials to the kept controller.
        isInit.compareAndSet(true,false)
        translateDoneState()
    }
    @JvmStatic

    @Keep
    fun setAnimationType(type:Int){
        animationType = type
    }

    @JvmStatic

    @Keep
    fun setLanguageTag(sourceLanguageTag: String? = null, targetLanguageTag: String? = null) {
        mApiImpl?.apply {
            // apply returns the tag itself, so sourceLang receives the tag after it is saved;
            // passing null sets it to null and saves nothing.
            sourceLang = sourceLanguageTag?.apply {
                with(LanguageSettings) { saveSourceLanguage() }

            }
            targetLang = targetLanguageTag?.apply {
                with(LanguageSettings) { saveTargetLanguage() }
            }
        }
    }

    @JvmStatic

    @Keep
    fun setPartTranslateLanguageTag(sourceLanguageTag: String? = null, targetLanguageTag: String? = null) {
        mApiImpl?.apply {
            // Unlike setLanguageTag, these tags are kept only in memory and are not saved through
            // LanguageSettings.
            partSourceLang = sourceLanguageTag //source
            partTargetLang = targetLanguageTag //target
        }
    }

    @JvmStatic

    @Keep
    fun startGlobalTranslate(context: Context, flag: Int = FLAG_TYPE_ORDER) {
        mApiImpl?.apply {
            // Only the application context reaches the callback and the service binding, so the
            // caller's Activity is not held.
            val appContext = context.applicationContext
            val resultCallback = TranslateResultCallback(this, retryCount, appContext, flag)
            try {
                // Inside the package named here it does not bind to itself and reports failure at
                // once through the same callback.
                if (appContext.packageName != "com.zaz.translate") {
                    ServiceBinder.bindOverlayService(appContext, "com.zaz.translate", resultCallback, BindCallbackConnection(appContext,resultCallback))
                } else {
                    resultCallback.onResult(false)
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
                resultCallback.onResult(false)
            }
        }
    }

    @JvmStatic

    @Keep
    fun startGlobalTranslateKeyboard(context: Context) {
        ProjectionPermissionActivity.launchKeyboard(context)
    }

    @JvmStatic
    @MainThread

    @Keep
    fun stopGlobalTranslate(context: Context): Boolean {
        // Off the main thread it returns false without doing anything, because @MainThread is only
        // a lint check.
        if (Thread.currentThread().id != Looper.getMainLooper().thread.id) {
            return false
        }
        // Returns false when init never created a controller; otherwise it runs every step and
        // returns true.
        return mApiImpl?.run {
            DebugLog.info("SkyCar","stopGlobalTranslate", null)
            translateDoneState()
            if (context.packageName != "com.zaz.translate") {
                try {
                    ServiceBinder.bindOverlayService(context, "com.zaz.translate", null, FullTranslateConnection())
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }
            }
            OverlayWindowHelper.hideOverlay(context)
            context.stopService(Intent(context, MediaProjectionService::class.java))
            // The helper is marked destroyed before the reference is dropped, so any code still
            // holding it can see the flag.
            screenshotHelper?.isDestroyed = true
            screenshotHelper = null
            true
        } ?: false
    }

    @JvmStatic

    @Keep
    fun setLogEnable(enable: Boolean = true) {
        DebugLog.enabled = enable
    }
    @JvmStatic

    @Keep
    fun setGoogleOcrEnable(enable:Boolean = false){
        mApiImpl?.run {
            googleOcrEnabled = enable
        }
    }
    @JvmStatic

    @Keep
    fun setGoogleOcrDebug(debug:Boolean = false){
        mApiImpl?.run {
            googleOcrDebug = debug
        }
    }
    @JvmStatic

    @Keep
    fun setGoogleOcrKey(key:String?){
        mApiImpl?.run {
            googleOcrKey = key
        }
    }
    @JvmStatic

    @Keep
    fun setTimeDownMinute(minute:Int?){
        mApiImpl?.run {
            countDownMinute = minute
        }
    }

    /**
     * Yields null with no controller, an empty string plus an ERROR_CODE_APP_KEY callback when
     * appId is null, and otherwise appId.
     */
    internal val appKey: String? get() {
        mApiImpl?.apply {
            if (appId == null) {
                notifyCallback(ERROR_CODE_APP_KEY, "Please call GlobalTranslateApi.init() first!")
                return ""
            }
            return appId
        }
        return null
    }

    internal val appSecret: String? get() {
        mApiImpl?.apply {
            // Inside apply this name means the controller's property, not this getter, because the
            // lambda receiver is searched first.
            if (appSecret == null) {
                notifyCallback(ERROR_CODE_APP_SECRET, "Please call GlobalTranslateApi.init() first!")
                return ""
            }
            return appSecret
        }
        return null
    }

    internal fun callback(code: Int, message: String?) {
        mApiImpl?.notifyCallback(code, message)
    }

    /**
     * Sends code 100 with message "done" to whatever callback the controller holds at that moment.
     */
    internal fun translateDoneState() {
        callback(FLAT_CODE_TRANSLATE_DONE, "done")
    }

    fun getSourceLanguage(): String? {
        return mApiImpl?.sourceLang
    }

    fun getTargetLanguage(): String? {
        return mApiImpl?.targetLang
    }

    fun getPartTranslateTargetLanguage(): String? {
        return mApiImpl?.partTargetLang
    }

    fun getPartTranslateSourceLanguage(): String? {
        return mApiImpl?.partSourceLang
    }

    // Read as properties inside the SDK (internal: JVM names don't clash with the getters above)
    internal val sourceLanguage: String? get() = getSourceLanguage()
    internal val partTranslateSourceLanguage: String? get() = getPartTranslateSourceLanguage()

    /**
     * Lets other SDK code reach the shared controller directly; it is null until init runs.
     */
    internal val impl: TranslateController? get() {
        return mApiImpl
    }
}
