/*
 * Runs one text translation off the main thread and hands the outcome to the caller as a Trans
 * object. translateInto cancels any earlier request stored on the view, then subscribes to the
 * Flowable built by createTranslationFlow. That Flowable runs translateImp on the io scheduler and
 * delivers on the main thread. The JSON string returned by translate is unpacked into a
 * TransResult, and errors reach the caller's onNext as failure values.
 */
package language

import android.text.TextUtils
import android.widget.TextView
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.translate.Trans
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.zaz.translate.app.translate
import core.AppContextHolder
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

object TextTranslator {
    fun translateInto(
        tvTranslation: TextView,
        sourceText: String,
        sl: String?,
        targetLanguage: String,
        onNext: Consumer<Trans>
    ) {
        tvTranslation.text = ""
        // Converts any stream error into a FAILURE Trans carrying the error message, so the caller
        // handles success and failure through the single onNext callback.
        val onError = Consumer<Throwable> {
            it?.printStackTrace()
            val trans = Trans(sl, targetLanguage, sourceText)
            trans.result =
                Trans.TransResult(Trans.FAILURE, null, it?.message, null)
            onNext.accept(trans)
        }
        val disposableKey = R.id.gt_id_translation_view_disposable
        // The view tag holds the previous request's Disposable; disposing it stops a stale, slower
        // result from overwriting a newer one.
        val disposable = tvTranslation.getTag(disposableKey) as? Disposable
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }

        val flowable = createTranslationFlow(sl, targetLanguage, sourceText)
        // Binding to the view's lifecycle also ends the subscription when the view is detached.
        val newDisposable = flowable.bindToLifecycle(tvTranslation).subscribe(onNext, onError)
        tvTranslation.setTag(disposableKey, newDisposable)
    }

    // 创建翻译流
    fun createTranslationFlow(
        sourceLang: String?,
        targetLang: String,
        text: String
    ): Flowable<Trans> {
        // Emits at most one Trans and then completes.
        return Flowable.create<Trans>({ emitter ->
            translateImp(sourceLang, targetLang, text, emitter)
        }, BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    // 翻译实现
    private fun translateImp(
        sl: String?,
        tl: String,
        originText: String,
        emitter: FlowableEmitter<Trans>
    ) {
        val trans = Trans(sl, tl, originText)
        try {
            // If translate returns null, the Trans is emitted without a result being set.
            val result = translate(AppContextHolder.instance.mApplication, originText, sl, tl)
            if (result != null) {
                val transJson = JSONObject(result)
                val translation = if (transJson.has("translation")) transJson.getString("translation") else null
                val errorMessage = if (transJson.has("errorMessage")) transJson.getString("errorMessage") else null
                val source = if (transJson.has("source")) transJson.getString("source") else null
                // SUCCESS requires a non-empty translation, even when no errorMessage is present.
                val status = if (!TextUtils.isEmpty(translation)) Trans.SUCCESS else Trans.FAILURE
                val transResult = Trans.TransResult(status, translation, errorMessage, source ?: "unknown")
                trans.result = transResult
            }
            // Checking cancellation avoids emitting to a subscriber that translateInto has already
            // disposed.
            if (!emitter.isCancelled) {
                emitter.onNext(trans)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            trans.result =
                Trans.TransResult(Trans.FAILURE, null, e.message, null)
            if (!emitter.isCancelled) {
                emitter.tryOnError(e)
            }
        }
        if (!emitter.isCancelled) {
            emitter.onComplete()
        }
    }
}
