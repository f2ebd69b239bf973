package ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cylerex.inner.overlay.R
import translate.isDarkMode
import java.util.Locale

/**
 * Language panel at the bottom of the result screen ([MultiTranslateActivity]'s bottom bar):
 * [overlayView] shows the source and the target language and an "open in app" control;
 * tapping a language opens [menuView], the list of [LanguageLists] codes to pick from. A pick
 * goes to [LanguageChangeListener.onLanguageSelected] (the listener then calls
 * [setSrcLanguage] / [setDstLanguage]); "open in app" goes to [LanguageChangeListener.openCyviTec].
 */
class LanguageOverlay {
    var srcCode: String? = null
        private set
    var dstCode: String? = null
        private set

    /** The list of languages to pick from; shown instead of [overlayView] while picking. */
    var menuView: View? = null
        private set

    /** The bar with the two languages and the "open in app" control. */
    var overlayView: View? = null
        private set

    private var listener: LanguageChangeListener? = null
    private var srcView: TextView? = null
    private var dstView: TextView? = null
    private var menuList: LinearLayout? = null
    private var textColor: Int = Color.BLACK

    fun show(
        activity: Activity,
        container: ViewGroup?,
        srcLanguage: String,
        dstLanguage: String,
        listener: LanguageChangeListener
    ) {
        this.listener = listener
        if (overlayView == null) createViews(activity)
        setSrcLanguage(srcLanguage)
        setDstLanguage(dstLanguage)
        if (container != null) {
            menuView?.let { if (it.parent == null) container.addView(it) }
            overlayView?.let { if (it.parent == null) container.addView(it) }
        }
        menuView?.visibility = View.GONE
        overlayView?.visibility = View.VISIBLE
    }

    fun dismiss() {
        listOf(menuView, overlayView).forEach { view ->
            (view?.parent as? ViewGroup)?.removeView(view)
        }
        menuView = null
        overlayView = null
        srcView = null
        dstView = null
        menuList = null
        listener = null
    }

    fun setSrcLanguage(code: String) {
        srcCode = code
        srcView?.let { it.text = displayName(it.context, code) }
    }

    fun setDstLanguage(code: String) {
        dstCode = code
        dstView?.let { it.text = displayName(it.context, code) }
    }

    private fun createViews(activity: Activity) {
        textColor = ContextCompat.getColor(activity, R.color.gt_txt_color)
        val bgColor = ContextCompat.getColor(
            activity,
            if (isDarkMode(activity)) R.color.gt_general_bg_dark_color else R.color.gt_general_bg_color
        )
        val margin = dp(activity, 16)

        val src = label(activity).apply { setOnClickListener { openMenu(true) } }
        val dst = label(activity).apply { setOnClickListener { openMenu(false) } }
        val arrow = label(activity).apply { text = "→" }
        val open = label(activity).apply {
            setText(R.string.gt_open_in_app)
            setTypeface(typeface, Typeface.BOLD)
            setOnClickListener { v -> listener?.openCyviTec(v.context, srcCode, dstCode) }
        }
        val bar = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = roundRect(bgColor, dp(activity, 16).toFloat())
            isClickable = true
            addView(src, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(arrow)
            addView(dst, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(open)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
            ).apply { setMargins(margin, margin, margin, margin) }
        }

        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val menu = ScrollView(activity).apply {
            background = roundRect(bgColor, dp(activity, 16).toFloat())
            addView(list)
            visibility = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                activity.resources.displayMetrics.heightPixels / 2,
                Gravity.BOTTOM
            ).apply { setMargins(margin, margin, margin, margin) }
        }

        srcView = src
        dstView = dst
        menuList = list
        overlayView = bar
        menuView = menu
    }

    /** Fills [menuView] with the source (or target) languages and shows it instead of the bar. */
    private fun openMenu(forSource: Boolean) {
        val list = menuList ?: return
        val current = if (forSource) srcCode else dstCode
        val codes = if (forSource) LanguageLists.sourceLanguageCodes else LanguageLists.targetLanguageCodes
        list.removeAllViews()
        codes.forEach { code ->
            list.addView(label(list.context).apply {
                text = displayName(context, code)
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                if (code == current) setTypeface(typeface, Typeface.BOLD)
                setOnClickListener { onPicked(forSource, code) }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        overlayView?.visibility = View.GONE
        menuView?.visibility = View.VISIBLE
    }

    private fun onPicked(forSource: Boolean, code: String) {
        menuView?.visibility = View.GONE
        overlayView?.visibility = View.VISIBLE
        val from = if (forSource) code else srcCode
        val to = if (forSource) dstCode else code
        if (from != null && to != null) {
            listener?.onLanguageSelected(from, to)
        }
    }

    private fun label(context: Context) = TextView(context).apply {
        val padding = dp(context, 12)
        setPadding(padding, padding, padding, padding)
        gravity = Gravity.CENTER
        setTextColor(textColor)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        maxLines = 1
    }

    private fun roundRect(color: Int, radius: Float) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius
        setColor(color)
    }

    private fun dp(context: Context, value: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), context.resources.displayMetrics
    ).toInt()

    private fun displayName(context: Context, code: String): String =
        if (code == LanguageLists.AUTO) {
            context.getString(R.string.gt_language_auto)
        } else {
            Locale(code).getDisplayLanguage(Locale.getDefault())
                .replaceFirstChar { it.titlecase(Locale.getDefault()) }
        }
}
