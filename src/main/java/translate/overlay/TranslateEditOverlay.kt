/*
 * Shows a floating window over an input field reported by accessibility while that field's text is
 * translated, then either writes the translation back into the field or shows an error. translate
 * reads the node's text and calls translateAndBroadcast on an IO coroutine; that function detects
 * the language, broadcasts a start event and switches to Main to call showTranslating.
 * showTranslating places contentView over the field's screen bounds and subscribes to the
 * translation flow. On success it sets the field's text and removes the overlay; failures go to
 * showErrorState, which shows a status message and removes the window after 1200 ms. The optional
 * handler gets message 300 on success and 400 on error.
 */
package translate.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import app.overlay.OverlayPrefs
import app.system.NetworkChecker
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.translate.Trans
import com.cylerex.inner.overlay.view.FloatingContainer
import io.reactivex.functions.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import language.TextTranslator

class TranslateEditOverlay(context: Context, handler: FloatingContainer.FloatingHandler?) :
    TranslateOverlayBase(context) {
    /**
     * The FloatingHandler is kept only as a plain Handler and is used only to send empty message
     * codes.
     */
    val handler: Handler? = handler
    /**
     * Reused by every showTranslating call and overwritten by getBoundsInScreen, so it holds only
     * the last node's bounds.
     */
    val bounds = Rect()

    @SuppressLint("ClickableViewAccessibility")
    override fun createContentView(): View {
        // Inflating through this wrapper makes the layout's theme attributes resolve against
        // MaterialComponents Light, whatever the theme of context.
        val inflateContext: Context = ContextThemeWrapper(context, R.style.Theme_MaterialComponents_Light)
        val view: View = LayoutInflater.from(inflateContext)
            .inflate(R.layout.gt_layout_content_edit, null)
        // Dismiss the overlay when the user touches outside of it
        view.setOnTouchListener(View.OnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_OUTSIDE) {
                removeOverlay()
            }
            // Returning false leaves the event unconsumed, so other touch handling still runs.
            false
        })
        return view
    }

    /**
     * Can be called more than once, because the view is removed only while it is attached. The
     * status text is cleared first so the next showing does not start with an old error.
     */
    fun removeOverlay() {
        if (contentView.isAttachedToWindow) {
            try {
                val tvStatus: TextView? = contentView.findViewById<TextView>(R.id.tv_status)
                if (tvStatus != null) {
                    tvStatus.visibility = View.GONE
                    tvStatus.text = ""
                }
                // The immediate removal detaches synchronously, so the attach check in
                // showTranslating passes again on the next call.
                windowManager.removeViewImmediate(contentView)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Speech playback is reset whenever this runs, even if the view was already detached.
        if (textSpeech.isEnabled) {
            textSpeech.reset()
        }
    }

    // Translates the text of the input field [nodeInfo] and writes the translation back into it
    fun translate(nodeInfo: AccessibilityNodeInfo) {
        val sourceText = nodeInfo.text?.toString()
        // Null or empty text returns before any broadcast or UI change.
        if (sourceText.isNullOrEmpty()) return
        MainScope().launch(Dispatchers.IO) {
            // A node without a package name is reported with an empty string.
            translateAndBroadcast(sourceText, this@TranslateEditOverlay, nodeInfo.packageName?.toString() ?: "", nodeInfo)
        }
    }

    fun showTranslating(
        sourceText: String,
        detectedLanguage: String?,
        targetLanguage: String,
        packageName: String,
        nodeInfo: AccessibilityNodeInfo
    ) {
        var lp: WindowManager.LayoutParams? = contentView.layoutParams as? WindowManager.LayoutParams
        // resetLayoutParams returns non-null params, so lp can be used below even when contentView
        // had none yet.
        lp = resetLayoutParams(lp)
        // Both checks prevent adding a view that is still attached or parented from an earlier
        // call, which WindowManager rejects.
        if (!contentView.isAttachedToWindow && contentView.parent == null) {
            try {
                windowManager.addView(contentView, lp)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The window covers the field exactly. For example, bounds (40,300)-(1040,420) give x=40,
        // y=300, width=1000 and height=120.
        nodeInfo.getBoundsInScreen(bounds)
        lp.x = bounds.left
        lp.y = bounds.top
        lp.width = bounds.width()
        lp.height = bounds.height()
        if (contentView.visibility != View.VISIBLE) {
            contentView.visibility = View.VISIBLE
        }
        try {
            // This applies the new position and size whether the view was just added or was
            // already showing.
            windowManager.updateViewLayout(contentView, lp)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        contentView.findViewById<ProgressBar>(R.id.loading_progress_bar).visibility = View.VISIBLE
        val onSuccess = Consumer { trans: Trans ->
            val result = trans.result
            // Only a non-null result whose code equals Trans.SUCCESS counts as success. Anything
            // else shows the error with result.detail, or "unknown" when that is null.
            if (result == null || result.code != Trans.SUCCESS) {
                showErrorState(
                    sourceText,
                    targetLanguage,
                    packageName,
                    result?.detail ?: "unknown"
                )
                return@Consumer
            }
            val translation = result.text
            if (translation != null) {
                broadcastTranslateResult(
                    "ACTION_EDIT_TEXT_TRANSLATE_SUCCESS",
                    sourceText,
                    result.phonetic ?: "AUTO",
                    targetLanguage,
                    packageName,
                    result.extra ?: "unknown"
                )
                broadcastInsertRecord(sourceText, translation, targetLanguage)
                try {
                    val arguments = Bundle()
                    arguments.putCharSequence(
                        AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE,
                        translation
                    )
                    // Any exception from setting the text is swallowed, so the translation is
                    // still recorded and the overlay still closes.
                    nodeInfo.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)
                } catch (e: Exception) {
                }
                // Text that translates to itself is not saved.
                if (sourceText != translation) {
                    OverlayPrefs.saveNodeTranslation(
                        context,
                        sourceText,
                        translation,
                        nodeInfo
                    )
                }
                contentView.findViewById<ProgressBar>(R.id.loading_progress_bar).visibility = View.GONE
                removeOverlay()
                // 300 marks success to the handler, and showErrorState sends 400.
                handler?.sendEmptyMessage(300)
            } else {
                showErrorState(
                    sourceText,
                    targetLanguage,
                    packageName,
                    "SUCCESS but translation==null"
                )
            }
        }
        // Errors raised by the flow reach the same error state, with the exception message or
        // "unknown".
        val onError = Consumer { e: Throwable ->
            showErrorState(
                sourceText,
                targetLanguage,
                packageName,
                e.message ?: "unknown"
            )
        }
        TextTranslator.createTranslationFlow(detectedLanguage, targetLanguage, sourceText).subscribe(onSuccess, onError)
    }

    fun showErrorState(
        sourceText: String,
        targetLanguage: String,
        packageName: String,
        message: String
    ) {
        val tvStatus = contentView.findViewById<TextView>(R.id.tv_status)
        // When online, a grey generic error is shown. When offline, a red network error is shown,
        // and tapping it opens wireless settings.
        if (NetworkChecker.isNetworkConnected(context)) {
            tvStatus.setText(R.string.gt_text_translating_error)
            tvStatus.setTextColor(tvStatus.context.resources.getColor(R.color.gt_color_floating_failure_gray))
        } else {
            tvStatus.setTextColor(tvStatus.context.resources.getColor(R.color.gt_color_floating_failure_red))
            tvStatus.setOnClickListener { v ->
                val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS)
                // This flag is required to start an activity from a context that is not an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                tvStatus.context.startActivity(intent)
            }
            tvStatus.setText(R.string.gt_network_error)
        }
        tvStatus.visibility = View.VISIBLE
        localBroadcastManager.sendBroadcast(
            Intent("ACTION_EDIT_TEXT_TRANSLATE_ERROR")
                .putExtra("source_text", sourceText)
                .putExtra("target_language", targetLanguage)
                .putExtra("package_name", packageName)
                .putExtra("error", message)
        )
        // The error stays visible for 1200 ms before the overlay is removed.
        scheduleRemoval(tvStatus)
        val loadingBar = contentView.findViewById<ProgressBar>(R.id.loading_progress_bar)
        if (loadingBar != null) {
            loadingBar.visibility = View.GONE
        }
        handler?.sendEmptyMessage(400)
    }

    fun scheduleRemoval(tvStatus: TextView?) {
        // The delayed removeOverlay checks attachment itself, so it does nothing if the overlay
        // was already removed.
        tvStatus!!.postDelayed({ removeOverlay() }, 1200)
    }
}
