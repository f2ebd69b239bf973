/*
 * Shows a floating window over a rectangle of on-screen text, detects the text's language off the
 * main thread, resolves a target language and shows the translation inside the window. translate()
 * attaches the content view if needed and skips a repeat request for the same text, rectangle and
 * package while the view is visible. It then launches a main-scope coroutine, cancelling any
 * earlier one, and sends start, result or error broadcasts as the request proceeds. The latest
 * texts and languages are kept in fields, so a click on the overlay can broadcast them before
 * dismiss() removes the view. updatePosition() adds or moves the view but leaves it hidden.
 */
package translate.overlay

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import app.language.LanguageDetector
import com.airbnb.lottie.LottieAnimationView
import com.cylerex.inner.overlay.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class TranslateOverlay2(context: Context) : TranslateOverlayBase(context),
    View.OnClickListener {

    /**
     * These fields describe the latest request and are read by onClick. translate() resets them,
     * and the languages are set only once the coroutine resolves them, so a click before then
     * sends empty strings.
     */
    var sourceText: String? = null
    var targetText: String? = null
    var sourceLanguage: String? = null
    var targetLanguage: String? = null

    /**
     * Coroutines launched here resume on the main thread, so the view updates after withContext
     * run on the UI thread.
     */
    val mainScope by lazy { MainScope() }
    /**
     * At most one translation runs at a time, because translate() cancels this job before
     * launching a new one.
     */
    private var translateJob: Job? = null
    /**
     * Null means the guide preference has not been read yet; after the first read the value is
     * cached here.
     */
    var guideShown: Boolean? = null

    /**
     * Inflating through a MaterialComponents theme wrapper lets themed widgets in the layout
     * resolve their attributes. Returning false from the touch listener lets each event continue
     * to the view's own handling, and ACTION_OUTSIDE arrives only if the window parameters ask for
     * outside touches.
     */
    final override fun createContentView(): View {
        val contextThemeWrapper =
            ContextThemeWrapper(context, R.style.Theme_MaterialComponents_Light)
        val inflater = LayoutInflater.from(contextThemeWrapper)
        return inflater.inflate(R.layout.gt_layout_content_view_simple, null).apply {
            setOnTouchListener { view, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        view.performClick()
                    }

                    MotionEvent.ACTION_OUTSIDE -> {
                        dismiss()
                    }
                }
                false
            }
        }
    }

    /**
     * The base resetLayoutParams receives the current params, or null when they are not
     * WindowManager params. The view is set GONE before being added or moved, so it is placed
     * while hidden. Window manager exceptions are printed and swallowed.
     */
    fun updatePosition(absoluteX: Int, absoluteY: Int) {
        val params = resetLayoutParams(contentView.layoutParams as? WindowManager.LayoutParams).apply {
            x = absoluteX
            y = absoluteY
        }
        contentView.apply {
            visibility = View.GONE
            try {
                if (!isAttachedToWindow) {
                    windowManager.addView(contentView, params)
                } else {
                    windowManager.updateViewLayout(contentView, params)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun translate(text: CharSequence, packageName: String, rectInScreen: Rect) {
        // The click listener is bound again on each call because dismiss() clears it.
        contentView.setOnClickListener(this)
        sourceText = text.toString()
        // The previous result is cleared so that a click during a pending translation does not
        // send stale data.
        targetText = ""
        sourceLanguage = ""
        targetLanguage = ""
        if (!contentView.isAttachedToWindow) {
            try {
                windowManager.addView(contentView, contentView.layoutParams)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Builds a key for the text node. For example, "Hi", rect [10,20][110,60] and "com.app"
        // give "Hi[10,20][110,60]com.app".
        val viewNodeInfo =
            text.toString() + rectInScreen.toShortString() + packageName
        // The same node while the view is visible returns early with no new request. If
        // updatePosition() has hidden the view, the node is translated again.
        if (contentView.getTag(R.id.gt_id_content_view_node_info) == viewNodeInfo) {
            if (contentView.visibility == View.VISIBLE) return
        }
        contentView.setTag(R.id.gt_id_content_view_node_info, viewNodeInfo)

        if (contentView.visibility != View.VISIBLE) contentView.visibility = View.VISIBLE

        (contentView.layoutParams as WindowManager.LayoutParams).apply {
            width = rectInScreen.width()
            height = rectInScreen.height()
            x = rectInScreen.left
            y = rectInScreen.top
            gravity = Gravity.TOP or Gravity.START

            try {
                val currentSourceText = text.toString()
                // Empty text starts no translation, but the layout update below still runs.
                if (!TextUtils.isEmpty(currentSourceText)) {
                    translateJob?.cancel()
                    translateJob = mainScope.launch {
                        // Detection runs on the IO dispatcher and may return null.
                        val detectedLanguage: String? =
                            withContext(Dispatchers.IO) { LanguageDetector.detectLanguage(currentSourceText) }
                        val resolvedTargetLanguage = LanguageDetector.matchTargetLanguage(
                            context, currentSourceText,
                            null, null
                        )
                        this@TranslateOverlay2.targetLanguage = resolvedTargetLanguage
                        this@TranslateOverlay2.sourceLanguage = detectedLanguage
                        // Stops here if the view was removed while detection was running.
                        if (!contentView.isAttachedToWindow) return@launch

                        val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
                        tvTranslation.text = ""
                        val progressBar: ProgressBar? = contentView.findViewById(R.id.loading_progress_bar)
                        progressBar?.visibility = View.VISIBLE

                        localBroadcastManager.sendBroadcast(
                            Intent("ACTION_OVERLAY_TRANSLATE_START").apply {
                                putExtra("source_text", currentSourceText)
                                putExtra("target_language", resolvedTargetLanguage)
                                putExtra("package_name", packageName)
                            }
                        )

                        // On success the trimmed text is stored and broadcast, with "AUTO" when
                        // detection gave null and "unknown" when the result has no extra. It is
                        // then shown through the string overload. An empty result only hides the
                        // spinner.
                        showTranslation(contentView.findViewById<TextView>(R.id.tv_translation),
                            currentSourceText, detectedLanguage, resolvedTargetLanguage,
                            callback = {
                                val trimmedText = it.result?.text?.trim()
                                if (!TextUtils.isEmpty(trimmedText)) {
                                    targetText = trimmedText
                                    broadcastTranslateResult(
                                        sourceText = currentSourceText,
                                        sourceLanguage = detectedLanguage ?: "AUTO", targetLanguage = resolvedTargetLanguage,
                                        packageName = packageName, source = it.result?.extra ?: "unknown"
                                    )
                                    showTranslation(trimmedText!!, resolvedTargetLanguage)
                                } else {
                                    contentView.hideProgressBar()
                                }
                            },
                            errCallback = { trans ->
                                val error = trans.result?.detail ?: "unknown"
                                localBroadcastManager.sendBroadcast(
                                    Intent("ACTION_OVERLAY_TRANSLATE_ERROR").apply {
                                        // Error broadcasts carry the result's detail or "unknown".
                                        // Hiding the spinner afterwards keeps the overlay from
                                        // staying in its loading state.
                                        putExtra("source_text", currentSourceText)
                                        putExtra("target_language", resolvedTargetLanguage)
                                        putExtra("package_name", packageName)
                                        putExtra("error", error)
                                    }
                                )

                                contentView.hideProgressBar()
                            }
                        )
                    }
                }

                // This runs right after the launch, before the result arrives, and applies the new
                // size and position. If the view never attached, the exception is caught below.
                windowManager.updateViewLayout(contentView, this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Does nothing on a null view or when the layout has no progress bar.
     */
    fun View?.hideProgressBar() {
        this?.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility = View.GONE
    }

    /**
     * The shown text is also stored as a tag on the TextView. The click guide animation appears
     * 400 ms later and hides at 4000 ms. After that the preference is saved as false, so later
     * calls skip the guide.
     */
    fun showTranslation(translation: String, targetLanguageTag: String) {
        contentView.findViewById<TextView>(R.id.tv_translation).apply {
            text = translation
            setTextColor(context.resources.getColor(R.color.gt_color_floating_translation))
            setTag(R.id.gt_id_translation_view_trans_result, this.text)

            if (guideShown == null) {
                guideShown = this@TranslateOverlay2.context.getPreference(
                    "default_key_value",
                    "key_overlay_text_is_show_click_guide",
                    true
                )
            }
            if (guideShown == null || guideShown == true) {
                contentView.findViewById<LottieAnimationView>(R.id.lottie_guide).apply {
                    maxHeight = this@TranslateOverlay2.context.resources.getDimension(R.dimen.gt_dp54).toInt()
                    maxWidth = this@TranslateOverlay2.context.resources.getDimension(R.dimen.gt_dp54).toInt()
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    postDelayed({ visibility = View.VISIBLE }, 400)
                    postDelayed({ visibility = View.GONE }, 4000)
                }

                guideShown = false
                this@TranslateOverlay2.context.setPreference(
                    "default_key_value",
                    "key_overlay_text_is_show_click_guide",
                    false
                )
            }
            // The spinner is hidden before subclasses are notified through the hook.
            contentView.hideProgressBar()
            onTranslationUpdated(translation, targetLanguageTag, this)
        }
    }

    /**
     * Empty hook that subclasses can override to react to each shown translation and its TextView.
     */
    open fun onTranslationUpdated(
        translation: String,
        targetLanguageTag: String,
        tvTranslation: TextView
    ) {
    }

    /**
     * Clearing the node key means the next translate() for the same node is not skipped.
     * removeViewImmediate detaches the view synchronously.
     */
    open fun dismiss() {
        if (contentView.isAttachedToWindow) {
            try {
                contentView.setOnClickListener(null)
                contentView.findViewById<TextView>(R.id.tv_translation).text = ""
                contentView.setTag(R.id.gt_id_content_view_node_info, null)
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // This runs even when the view was not attached.
        if (translateOverlaySettings.isInstantOverlayEnabled) {
            translateOverlaySettings.stopOverlayPicker()
        }
    }

    /**
     * Only clicks on the content view are handled. The stored request data is broadcast, and then
     * the overlay is dismissed.
     */
    final override fun onClick(v: View?) {
        if (v == contentView) {
            localBroadcastManager.sendBroadcast(
                Intent("broadcast_simple_click").apply {
                    putExtra("source_text", sourceText)
                    putExtra("source_language", sourceLanguage)
                    putExtra("target_text", targetText)
                    putExtra("target_language", targetLanguage)
                }
            )

            dismiss()
        }
    }
}
