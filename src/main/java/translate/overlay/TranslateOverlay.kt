/*
 * Shows a floating card over other apps with a piece of selected text and its translation, placed
 * next to the text's on-screen rectangle. translate attaches the view if needed and drops repeat
 * requests. It detects the languages on an IO coroutine, then on the main thread shows a loading
 * state, broadcasts the start, calls showTranslation with result and error callbacks, and
 * positions the card. showTranslationResult fills in the result and reveals the menu, whose
 * buttons are handled in onClick through local broadcasts. State is shared through targetLanguage
 * and through view tags that hold the dedup key and the copy text.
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
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.language.LanguageDetector
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.view.overlay.BaseOverlayView
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TranslateOverlay(context: Context) : TranslateOverlayBase(context), View.OnClickListener {
  /**
   * Set by the coroutine in translate once a target language is matched, and null until then; the
   * voice button only speaks while it is non-null.
   */
  var targetLanguage:String? = null;
  /**
   * Takes the current window params through resetLayoutParams, moves them and hides the card, then
   * updates the window if the view is attached or adds it if not; window manager errors are
   * printed and ignored, so a failed add leaves the view detached.
   */
  fun moveTo(x:Int, y:Int){
    val params = resetLayoutParams(contentView.layoutParams as? WindowManager.LayoutParams)
    params.x = x
    params.y = y
    // Hidden here, and shown again by translate on the next request.
    contentView.visibility = View.GONE
    try {
      if (contentView.isAttachedToWindow){
        windowManager.updateViewLayout(contentView,params)
      }else{
        windowManager.addView(contentView,params)
      }
    }catch (e:Exception){
      e.printStackTrace()
    }
  }
  fun translate(text: CharSequence, packageName: String, rectInScreen: Rect) {
    // Attaches first so that the isAttachedToWindow check made before broadcasting sees the view
    // in the window.
    if (!contentView.isAttachedToWindow) {
      val params = resetLayoutParams(contentView.layoutParams as? WindowManager.LayoutParams)
      try {
        windowManager.addView(contentView, params)
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
    // The dedup key joins text, rect and package, e.g. "Hello" + "[0,100][500,150]" + "com.app"; a
    // repeat returns early only while the card is visible, so a hidden card runs the same request
    // again.
    val tag = text.toString() + rectInScreen.toShortString() + packageName
    if (contentView.getTag(R.id.gt_id_content_view_node_info) == tag && contentView.visibility == View.VISIBLE) {
      return
    }
    contentView.setTag(R.id.gt_id_content_view_node_info, tag)
    if (contentView.visibility != View.VISIBLE) {
      contentView.visibility = View.VISIBLE
    }
    // Changes the params object the view already holds; the window only picks this up at
    // updateViewLayout at the end of the coroutine.
    val layoutParams = (contentView.layoutParams as WindowManager.LayoutParams).apply {
      width = WindowManager.LayoutParams.MATCH_PARENT
      height = WindowManager.LayoutParams.WRAP_CONTENT
      gravity = Gravity.TOP or Gravity.START
    }
    val tvContent = contentView.findViewById<TextView>(R.id.tv_content)
    val volumeView = contentView.findViewById<View>(R.id.btn_voice)
    val contentText = text.toString()
    tvContent.text = contentText
    // Language detection runs off the main thread; every view change happens inside the
    // withContext(Main) block.
    MainScope().launch(Dispatchers.IO) {
      val sourceLanguage = LanguageDetector.detectLanguage(contentText);
      val targetLanguageTag = LanguageDetector.matchTargetLanguage(context, contentText, null, null);
      targetLanguage = targetLanguageTag;
      withContext(Dispatchers.Main) {
        val targetLocale = Locale.forLanguageTag(targetLanguageTag)
        // The voice button is hidden when text-to-speech has no voice for the target locale.
        val voiceAvailable = textSpeech.isLanguageAvailable(targetLocale)
        volumeView.visibility = if (voiceAvailable) View.VISIBLE else View.GONE
        // Empty text skips the loading state, the broadcast and the translation request, but the
        // card is still positioned.
        if (!TextUtils.isEmpty(contentText)) {
          contentView.findViewById<TextView>(R.id.tv_translation).also {
            contentView.findViewById<View>(R.id.ll_menu).visibility = View.GONE
            it.text = ""
            contentView.findViewById<ProgressBar>(R.id.loading_progress_bar)?.visibility = View.VISIBLE
          }
          // If dismiss removed the view while detection ran, no translation is requested.
          if (contentView.isAttachedToWindow) {
            contentView.findViewById<TextView>(R.id.tv_translation).text = ""
            localBroadcastManager.sendBroadcast(Intent("ACTION_OVERLAY_TRANSLATE_START").apply {
              putExtra("source_text",contentText)
              putExtra("target_language",targetLanguageTag)
              putExtra("package_name",packageName)
            })
            // Both callbacks get the text, target language and package, so either outcome can
            // report the same request.
            showTranslation( contentView.findViewById(R.id.tv_translation),
              contentText,
              sourceLanguage,
              targetLanguageTag,
              TranslateResultCallback(this@TranslateOverlay,targetLanguageTag,contentText,sourceLanguage,packageName),
              TranslateErrorCallback(this@TranslateOverlay,contentText,targetLanguageTag,packageName))
          }
        }
        // Zero measure specs mean UNSPECIFIED, which gives the card's natural height for the
        // placement below.
        contentView.measure(0, 0)
        val top = rectInScreen.top
        val barHeight = rectInScreen.height()
        val dimen = context.resources.getDimension(R.dimen.gt_dp30).toInt()
        val barHeightPlus = barHeight + dimen
        val topPlus = top + barHeightPlus
        // Place the view above the selected text, or below it when there is no room above.
        var y = top - (dimen + contentView.getMeasuredHeight());
        // Example with dimen resolving to 90 px, rect height 50 and card height 200: top 400 gives
        // y = 400 - 290 = 110, above the text; top 200 gives -90, so y becomes 200 + 50 + 90 =
        // 340, below the text plus the gap.
        if (y <= 0) {
          y = topPlus
        }
        layoutParams.y = y
        try {
          windowManager.updateViewLayout(contentView, layoutParams)
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
    }
  }


  /**
   * Removes the view immediately, stops speech and broadcasts ACTION_REMOVE_VIEW, and the
   * broadcast is sent even when the view was not attached.
   */
  fun dismiss() {
    if (contentView.isAttachedToWindow) {
      try {
        windowManager.removeViewImmediate(contentView)
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
    textSpeech.stopSpeaking()
    localBroadcastManager.sendBroadcast(Intent("ACTION_REMOVE_VIEW"))
    if (textSpeech.isSpeaking) {
      textSpeech.stopSpeaking()
    }
  }

  override fun createContentView(): View {
    // The Material light theme wrapper supplies theme attributes to the inflated layout.
    val view =
      LayoutInflater.from(ContextThemeWrapper(context, R.style.Theme_MaterialComponents_Light))
        .inflate(R.layout.gt_layout_content_view, null)
    // Back handling is wired only when the root is a BaseOverlayView, and it consumes the back
    // event.
    if (view is BaseOverlayView) {
      view.setOnBackClickListener {
        dismiss()
        return@setOnBackClickListener true
      }
    }
    // Returning false leaves the event to child views; a touch reported outside the window
    // dismisses the card.
    view.setOnTouchListener { v, event ->
      when (event.action) {
        MotionEvent.ACTION_OUTSIDE -> {
          dismiss()
        }

        MotionEvent.ACTION_UP -> {
          v.performClick()
        }

        else -> {

        }
      }
      return@setOnTouchListener false
    }
    // All five buttons route to onClick, which branches on the view id.
    val btnCopy = view.findViewById<View>(R.id.btn_copy)
    val btnVoice = view.findViewById<View>(R.id.btn_voice)
    val btnStar = view.findViewById<View>(R.id.btn_star)
    val btnShared = view.findViewById<View>(R.id.btn_shared)
    val btnSettingLanguage = view.findViewById<View>(R.id.btn_setting_language)
    btnCopy.setOnClickListener(this)
    btnVoice.setOnClickListener(this)
    btnStar.setOnClickListener(this)
    btnShared.setOnClickListener(this)
    btnSettingLanguage.setOnClickListener(this)
    return view
  }

  /**
   * Each branch reads texts from the views at click time and reports the click with a local
   * broadcast.
   */
  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.btn_copy -> {
        // The copy text comes from the tag set in showTranslationResult, not from the TextView.
        val trimmedString = v?.getTag(R.id.gt_id_translation_view_trans_result) as String;
        val clipboardIntent = Intent("BROADCAST_ACTION_CLIPBOARD_TEXT").apply {
          putExtra("label","floating")
          putExtra("text",trimmedString)
        }
        Toast.makeText(context.applicationContext, R.string.gt_text_copy_success, Toast.LENGTH_SHORT).show()
        localBroadcastManager.sendBroadcast(clipboardIntent)
        localBroadcastManager.sendBroadcast(Intent("ACTION_CLICK_COPY"))
      }

      R.id.btn_voice -> {
        val translation = contentView.findViewById<TextView>(R.id.tv_translation).text.toString()
        // Pressing while speech is playing, or before a target language exists, stops speech
        // instead, so the button acts as a toggle.
        val canSpeak = targetLanguage != null && !textSpeech.getTts.isSpeaking
        if (canSpeak) {
          if (!textSpeech.speak(translation, Locale.forLanguageTag(targetLanguage))) {
            Toast.makeText(context.applicationContext, R.string.gt_playback_error, Toast.LENGTH_SHORT).show()
          }
        } else {
          textSpeech.stopSpeaking()
        }
        localBroadcastManager.sendBroadcast(Intent("ACTION_CLICK_PLAY"))
      }

      R.id.btn_star -> {
        // btn_star is a CheckBox, which toggles before the click listener runs, so this is the new
        // state.
        val isChecked = (v as Checkable).isChecked
        val originContent =
          contentView.findViewById<TextView>(R.id.tv_content).text.toString().trim()
        val translation: String =
          contentView.findViewById<TextView>(R.id.tv_translation).text.toString().trim()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("BROADCAST_ACTION_UPDATE_TRANSLATE_RECORD").apply {
          putExtra("isChecked",isChecked)
          putExtra("text",originContent)
          putExtra("translation",translation)
          // The source language is always sent as "AUTO" with scene 1.
          putExtra("source_language","AUTO")
          putExtra("scene",1)
        })
        localBroadcastManager.sendBroadcast(Intent("ACTION_CLICK_FAVOR"))
      }

      R.id.btn_setting_language -> {
        val translation: String =
          contentView.findViewById<TextView>(R.id.tv_translation).text.toString()
      }

      R.id.btn_shared -> {
        val translation: String = contentView.findViewById<TextView>(R.id.tv_translation).text.toString()
        ShareHelper.share(v!!.context, translation)
        localBroadcastManager.sendBroadcast(Intent("ACTION_CLICK_SHARE"))
        // Dismissal is posted 400 ms after the share call instead of running at once.
        v.postDelayed({
          dismiss()
        }, 400)
      }
    }
  }

  private val rect = Rect()

  /**
   * Reveals the menu, shows voice only for an available locale and copy only for a non-empty
   * translation, and resets the star to unchecked; a null or empty translation leaves the copy
   * button and its tag as they were.
   */
  fun showTranslationResult(targetLanguageTag: String, translation: String?) {
    val btnVoice = contentView.findViewById<View>(R.id.btn_voice)
    val btnCopy = contentView.findViewById<View>(R.id.btn_copy)
    val btnStar = contentView.findViewById<CheckBox>(R.id.btn_star)
    val tvTranslation = contentView.findViewById<TextView>(R.id.tv_translation)
    contentView.findViewById<View>(R.id.ll_menu).visibility = View.VISIBLE
    if (textSpeech.isLanguageAvailable(Locale.forLanguageTag(targetLanguageTag))) {
      btnVoice.visibility = View.VISIBLE
    }
    if (!TextUtils.isEmpty(translation)) {
      btnCopy.setTag(R.id.gt_id_translation_view_trans_result, translation)
      btnCopy.visibility = View.VISIBLE
    }
    btnStar.visibility = View.VISIBLE
    btnStar.isChecked = false
    tvTranslation.text = translation
    tvTranslation.setTextColor(tvTranslation.context.resources.getColor(R.color.gt_color_floating_translation))
    // The tag holds the TextView's text after it was set above.
    tvTranslation.setTag(R.id.gt_id_translation_view_trans_result, tvTranslation.text)
    hideLoading(contentView)
  }

  /**
   * A null view, or a layout without the progress bar, does nothing.
   */
  fun hideLoading(contentView:View?){
    val loadingProgressBar = contentView?.findViewById<ProgressBar>(R.id.loading_progress_bar);
    loadingProgressBar?.visibility = View.GONE
  }

}
