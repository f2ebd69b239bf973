/*
 * Turns a screen capture into translated items for display. recognizeAndTranslate saves the
 * capture, crops off the status bar, sends the image to the text-recognition service and
 * translates every recognized block in one batch. It then starts MultiTranslateActivity with the
 * blocks' texts, translations and bounding boxes. Recognition and translation block the calling
 * thread, while overlay and activity calls go through runOnMainThread. isDestroyed is checked
 * between stages so a set flag stops the pipeline at its next check, and lastResult and
 * lastImagePath record the latest recognition and saved image.
 */
package app.melbevia

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import app.debuglog.DebugLog
import app.translate.ui.MultiViewItem
import com.google.gson.Gson
import com.hiservice.core.HaveFun
import com.hiservice.textrecognize.setGoogleOcrDebug
import com.hiservice.textrecognize.setGoogleOcrEnable
import com.hiservice.textrecognize.setGoogleOcrKey
import com.hiservice.textrecognize.visionChooseRecognizes
import com.hiservice.translate.multiTranslate
import com.cylerex.inner.media.projection.ProjectionUtils
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.overlay.ocr.Block
import com.cylerex.inner.overlay.ocr.VisionRecognizeResult
import com.cylerex.open.global.GlobalTranslateApi
import cyvitec.OverlayWindowHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import language.LanguageSettings

class ScreenTranslator(
    context: Context,
) {
    private val uiHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * The service is built once per instance from the global app key and secret, which are blank
     * when unset. Later calls reach it through ?., so a null service makes recognition and
     * translation return null.
     */
    private val hiService = HaveFun.initialization(
        context,
        GlobalTranslateApi.appKey.orEmpty(),
        GlobalTranslateApi.appSecret.orEmpty(),
    )

    var lastResult: VisionRecognizeResult? = null //识别结果
    var lastImagePath: String? = null
    /**
     * Each stage reads this flag and returns early once it is true. If it is set before
     * recognition, recognizeText returns null, so the caller shows the network error and returns
     * 1.
     */
    var isDestroyed = false
    /**
     * Writes the bitmap as a quality-100 JPEG into the external cache directory, replacing any
     * file with the same name. When updateLastPath is true, lastImagePath is cleared first and set
     * only after a successful write, so a failed write leaves it null rather than pointing at an
     * older image.
     */
    fun saveBitmap(
        context: Context,
        bitmap: Bitmap,
        imageName: String = "image_last.jpg",
        updateLastPath: Boolean,
    ) {
        if (updateLastPath) {
            // 重置值。后面根据结果赋值生成的bitmap
            lastImagePath = null
        }
        val file = File(context.applicationContext.externalCacheDir, imageName)
        if (file.exists()) {
            file.delete()
        }
        var result = false
        try {
            // The earlier delete means createNewFile decides, and result takes the return value of
            // compress.
            if (!file.isDirectory && (file.exists() || file.createNewFile())) {
                result = file.absolutePath.let {
                    FileOutputStream(it).use { fileOutputStream ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream)
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // A failed or partial file is only scheduled for deletion at JVM exit, not removed now.
        if (!result) {
            file.deleteOnExit()
        } else if (updateLastPath) {
            lastImagePath = file.absolutePath
        }
    }

    /**
     * Runs inline when already on the main looper and posts otherwise, so the runnable may run
     * before or after the caller's next statement.
     */
    fun runOnMainThread(runnable: Runnable) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run()
        } else {
            uiHandler.post { runnable.run() }
        }
    }

    /**
     * A blocking pipeline. It returns 1 when recognition yields nothing, after showing a network
     * error, and -1 when isDestroyed is seen after recognition or translation. It returns 0 once
     * the display step is handed to runOnMainThread, even if that step then finds no translations.
     */
    fun recognizeAndTranslate(context: Context, bitmapIn: Bitmap): Int {
        runOnMainThread {
            OverlayWindowHelper.showOverlay(context)
        }

        var inputBitmap = bitmapIn
        // The full capture is saved first so lastImagePath is set even if the crop fails. A
        // successful crop overwrites the same image_last.jpg.
        saveBitmap(context, bitmapIn, updateLastPath = true)

        // 裁掉状态栏
        var isCropStatusBar = false
        val statusBarHeight = ProjectionUtils.getStatusBarHeight(context)
        val x = 0
        val y = statusBarHeight
        val width = bitmapIn.width
        // For example, a 1080x2400 capture with an 80-pixel status bar becomes 1080x2320 starting
        // at y = 80. Recognized coordinates then start below the status bar, which is passed on as
        // isCropStatusBar.
        val height = bitmapIn.height - statusBarHeight
        val cropBitmap: Bitmap? = BitmapUtils.cropBitmap(bitmapIn, x, y, width, height)
        // The crop fails when the status bar is at least as tall as the capture, and the uncropped
        // bitmap is then used.
        if (cropBitmap == null) {
            val msg = "crop bitmap failed!!!, $statusBarHeight, ${bitmapIn.width}, ${bitmapIn.height}"
            DebugLog.LogWriter.error("SkyCar", msg)
        } else {
            inputBitmap = cropBitmap
            isCropStatusBar = true
            saveBitmap(context, cropBitmap, updateLastPath = true)
        }

        // step.1 bitmap to text
        val language = GlobalTranslateApi.sourceLanguage ?: Locale.ENGLISH.language
        val result: VisionRecognizeResult? = recognizeText(inputBitmap, language)
        if (result == null) {
            runOnMainThread {
                OverlayWindowHelper.hideOverlay(context)
                OverlayWindowHelper.showNetworkError(context, isDestroyed)
            }
            return 1
        }
        if (isDestroyed) {
            Log.w("Hi-GT_SkyCar", "parseBitmap, bitmapToText, isDestroy.", null)
            return -1
        }

        // step.2 translates
        val lang = LanguageSettings.getTargetLanguageOrEnglish()
        val translates = translateBlocks(result, lang)
        if (isDestroyed) {
            Log.w("Hi-GT_SkyCar", "parseBitmap, translates, isDestroy.", null)
            return -1
        }
        // step.3 show result
        runOnMainThread {
            if (isDestroyed) {
                Log.w("Hi-GT_SkyCar", "parseBitmap, translates, main. isDestroy.", null)
                return@runOnMainThread
            }

            if (translates == null || translates.isEmpty()) {
                OverlayWindowHelper.hideOverlay(context)
                OverlayWindowHelper.showNetworkError(context, isDestroyed)
            } else {
                val intent = Intent(context, MultiTranslateActivity::class.java)
                intent.putExtra("nodes", translates)
                intent.putExtra("isCropStatusBar", isCropStatusBar)
                intent.putExtra("is_accessibility_from", false)
                val orientation = context.resources.configuration.orientation
                intent.putExtra(
                    "orientation_portrait",
                    orientation == Configuration.ORIENTATION_PORTRAIT
                )
                // This flag is required when context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }

        return 0
    }

    /**
     * Maps "auto" to an empty OCR language and copies the Google OCR settings from
     * GlobalTranslateApi into the recognizer before each call, then parses the returned JSON.
     * lastResult is overwritten only when parsing is reached, possibly with null, and parse
     * exceptions are caught and also give null.
     */
    internal fun recognizeText(
        bitmap: Bitmap,
        code: String,
    ): VisionRecognizeResult? {
        if (isDestroyed) {
            Log.w("Hi-GT_SkyCar", "bitmapToText, start. isDestroy.", null)
            return null
        }
        val defaultSourceLang = "auto"
        val ocrSourceLang: String = if (defaultSourceLang == code) "" else code
        DebugLog.LogWriter.logSkyCar("bitmap to text, $code, $ocrSourceLang")
        setGoogleOcrEnable(GlobalTranslateApi.impl?.googleOcrEnabled ?: false)
        setGoogleOcrKey(GlobalTranslateApi.impl?.googleOcrKey)
        setGoogleOcrDebug(GlobalTranslateApi.impl?.googleOcrDebug ?: false)
        val textResult = hiService?.visionChooseRecognizes(bitmap, 0, ocrSourceLang)

        if (textResult == null) {
            DebugLog.LogWriter.error("SkyCar", "bitmapToText, result text is null.")
            return null
        }
        if (isDestroyed) {
            Log.w("Hi-GT_SkyCar", "bitmapToText, visionChooseRecognizes, isDestroy.", null)
            return null
        }
        var gResult: VisionRecognizeResult? = null
        try {
            gResult = Gson().fromJson(textResult, VisionRecognizeResult::class.java)
            if (gResult == null) {
                DebugLog.LogWriter.error("SkyCar", "net error.text:$textResult")
                return null
            }
            DebugLog.LogWriter.logSkyCar("bitmap to text, code:${gResult.code}, msg:${gResult.msg}")
            for (block in gResult.blocks) {
                DebugLog.LogWriter
                    .logSkyCar("bitmap to text:" + block.text + ", rect:" + block.rect)
            }
            // A response is dropped only when its code is not 200 and it has no blocks, so a
            // non-200 response that still carries blocks is kept.
            if (gResult.code != 200 && gResult.blocks.isEmpty()) {
                gResult = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        lastResult = gResult
        return gResult
    }

    /**
     * Sends all block texts in one request and pairs the answers with the blocks by index, so the
     * response must have exactly one entry per block or the method returns null. With no blocks,
     * an empty request must get an empty response.
     */
    internal fun translateBlocks(
        result: VisionRecognizeResult,
        language: String,
    ): ArrayList<MultiViewItem>? {
        val needTranslateBlocks = ArrayList<Block>()
        val needTranslateTexts = ArrayList<String>()

        for (block in result.blocks) {
            needTranslateBlocks.add(block)
            needTranslateTexts.add(block.text!!)
        }
        val size: Int = needTranslateTexts.size
        DebugLog.LogWriter.verbose("translate", "translate start.language:, $language")
        DebugLog.LogWriter.verbose("translate", "translate start.request:$needTranslateTexts")
        val response = translateTexts(needTranslateTexts, language)
        if (isDestroyed) {
            Log.w("Hi-GT_SkyCar", "translates, isDestroy.", null)
            return null
        }
        if (response == null || size != response.size) {
            DebugLog.LogWriter.error("translate", "translate failed.request:$needTranslateTexts")
            DebugLog.LogWriter.error("translate", "translate failed.response:${response?.toList()}")
            return null
        }
        val nodes = ArrayList<MultiViewItem>()
        DebugLog.LogWriter.verbose("translate", "translate success.request:$needTranslateTexts")
        DebugLog.LogWriter.verbose("translate", "translate success.response:${response.toList()}")
        for (index in 0 until size) {
            val key = needTranslateTexts[index]
            val value = response[index]
            // 译文为空时视为没有翻译过
            val translated = !TextUtils.isEmpty(value)

            if (DebugLog.enabled) {
                Log.i("Hi-GT_SkyCar", "response, $key:$value", null)
            }

            val block = needTranslateBlocks[index]
            val rect =
                Rect() // 根据 blockCorners 计算外接矩形
            // The bounding box starts inverted, so corners (10,20), (110,18), (112,60) and (8,62)
            // give rect (8,18,112,62). A block with no corners keeps left and top at Int.MAX_VALUE
            // and right and bottom at 0.
            var left = Int.MAX_VALUE
            var top = Int.MAX_VALUE
            var right = 0
            var bottom = 0

            val blockCorners = block.blockCorners
            for (corner in blockCorners) {
                left = min(left, corner.x)
                right = max(right, corner.x)
                top = min(top, corner.y)
                bottom = max(bottom, corner.y)
            }

            rect.set(left, top, right, bottom)
            val node = MultiViewItem(key, value, if (translated) 1 else -1, rect, null)
            nodes.add(node)
        }
        return nodes
    }

    /**
     * fromLanguage is always empty, so defaultSourceLanguage stays empty whatever toLanguage is. A
     * null service, an unsuccessful result or any exception gives null. Otherwise the translated
     * texts are returned in request order.
     */
    fun translateTexts(needTranslateTexts: ArrayList<String>, toLanguage: String): Array<String>? {
        val fromLanguage = ""
        try {
            var defaultSourceLanguage = fromLanguage
            if (fromLanguage == toLanguage) {
                defaultSourceLanguage = ""
            }
            val message = "translate, ($defaultSourceLanguage), $toLanguage, $needTranslateTexts"
            DebugLog.LogWriter.logSkyCar(message)
            val translateResult = hiService?.multiTranslate(
                sourceLang = defaultSourceLanguage,
                targetLang = toLanguage,
                arrayOfStrings = needTranslateTexts.toTypedArray(),
            )
            if (translateResult == null) {
                return null
            }
            if (!translateResult.isSuccess) {
                return null
            }
            return translateResult.result?.texts
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
