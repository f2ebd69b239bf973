/*
 * Resolves the source and target translation languages and batch-translates the visible text of
 * accessibility nodes into on-screen result items. Language lookups prefer the value from
 * GlobalTranslateApi and fall back to the shared-preference keys that the save extensions write.
 * Preferences are neither read nor written while the monkey test tool drives the UI.
 * collectNodeTexts builds three parallel lists (text, detected language, target language), sends
 * them in a Bundle to BatchTranslateWorker, and maps the returned lists back onto the nodes by
 * position.
 */
package language

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.translate.kv.KeyValue
import core.AppContextHolder
import app.language.LanguageDetector
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import app.translate.ui.MultiViewItem
import java.util.Locale

object LanguageSettings {

    var translationJob: Job? = null
    /**
     * Returns the API value if it is non-empty, otherwise the stored "KEY_LANGUAGE_FROM"
     * preference if that is non-empty, otherwise null.
     */
    fun loadSourceLanguage(): String? {
        val defaultLanguage = GlobalTranslateApi.getSourceLanguage()
        if (!defaultLanguage.isNullOrEmpty()) {
            return defaultLanguage
        } else {
            val prefKey = "KEY_LANGUAGE_FROM"
            val initLanguage = ""
            // Under the monkey test tool the empty default is used, so the method falls through to
            // null without touching preferences.
            val sourceLanguage = if (ActivityManager.isUserAMonkey()) initLanguage else KeyValue.defaultSharedPrefer()?.getString(prefKey, initLanguage)
            if (!sourceLanguage.isNullOrEmpty()) {
                return sourceLanguage
            }
        }
        return null
    }
    /**
     * Mirrors loadSourceLanguage but uses "KEY_LANGUAGE_TO".
     */
    fun loadTargetLanguage(): String? {
        val defaultLanguage = GlobalTranslateApi.getTargetLanguage()
        if (!defaultLanguage.isNullOrEmpty()) {
            return defaultLanguage
        } else {
            val prefKey = "KEY_LANGUAGE_TO"
            val initLanguage = ""
            val targetLanguage = if (ActivityManager.isUserAMonkey()) initLanguage else KeyValue.defaultSharedPrefer()?.getString(prefKey, initLanguage)
            if (!targetLanguage.isNullOrEmpty()) {
                return targetLanguage
            }
        }
        return null
    }

    /**
     * Stores the receiver under the key that loadSourceLanguage reads; apply() writes
     * asynchronously.
     */
    fun String.saveSourceLanguage() {
        val prefKey = "KEY_LANGUAGE_FROM"
        if (!ActivityManager.isUserAMonkey()) {
            KeyValue.defaultSharedPrefer()?.edit()?.putString(prefKey, this)?.apply()
        }
    }

    fun String.saveTargetLanguage() {
        val prefKey = "KEY_LANGUAGE_TO"
        if (!ActivityManager.isUserAMonkey()) {
            KeyValue.defaultSharedPrefer()?.edit()?.putString(prefKey, this)?.apply()
        }
    }

    fun getTargetLanguageOrEnglish(): String {
        val defaultLanguage = GlobalTranslateApi.getTargetLanguage()
        // Only null falls back to "en"; an empty API value is returned unchanged.
        return defaultLanguage ?: Locale.ENGLISH.language
    }

    /**
     * Blocks the calling thread until the batch translation finishes.
     */
    fun collectNodeTexts(context: Context, nodeList: Set<AccessibilityNodeInfo>): ArrayList<MultiViewItem> {
        val texts = ArrayList<String>()
        val sourceLanguages = ArrayList<String?>()
        val targetLanguages = ArrayList<String>()

        // 收集文本信息
        nodeList.forEach { node ->
            val text = node.text ?: ""
            val desc = node.contentDescription ?: ""
            // A node with no text uses its content description, so each node adds exactly one
            // entry and the lists stay index-aligned with the node set.
            val finalText: CharSequence = if (TextUtils.isEmpty(text)) desc else text
            val trimText = finalText.trim().toString()
            texts.add(trimText)
            val sourceLang = LanguageDetector.detectLanguage(trimText)
            sourceLanguages.add(sourceLang)
        }

        val defaultLanguage = getTargetLanguageOrEnglish()

        // 添加相同数量的目标语言
        repeat(nodeList.size) {
            targetLanguages.add(defaultLanguage)
        }

        // 创建输入Bundle
        val bundle = Bundle().apply {
            putStringArrayList("texts", texts)
            putStringArrayList("sourceLanguages", sourceLanguages)
            putStringArrayList("targetLanguages", targetLanguages)
        }

        // 获取翻译结果
        val application = context.applicationContext as? Application ?: AppContextHolder.instance.mApplication
        // runBlocking suspends this thread until the worker returns its Bundle.
        val resultBundle = runBlocking { BatchTranslateWorker(bundle, application).run() }

        // If either result list is missing, nothing is returned for any node.
        val originalTexts = resultBundle.getStringArrayList("texts") ?: return ArrayList()
        val translations = resultBundle.getStringArrayList("translations") ?: return ArrayList()

        // 转换为MultiViewItem列表
        val resultList = ArrayList<MultiViewItem>(nodeList.size)

        // Relies on iterating the same set in the same order as the collection loop, so index i of
        // the results matches node i.
        nodeList.forEachIndexed { index, node ->
            val originalText = originalTexts[index] ?: ""
            val translation = translations[index] ?: ""

            // A non-empty translation gives status 1 and an empty one gives -1.
            val status = if (!TextUtils.isEmpty(translation)) 1 else -1
            val bounds = Rect()
            node.getBoundsInScreen(bounds)
            val item = MultiViewItem(
                originalText,
                translation,
                status,
                bounds,
                node.packageName?.toString()
            )
            resultList.add(item)
        }

        return resultList
    }
}
