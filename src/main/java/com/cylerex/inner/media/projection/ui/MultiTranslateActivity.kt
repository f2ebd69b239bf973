/*
 * Shows translated text boxes laid over the spots where the source text sat on screen, using a
 * list of MultiViewItem entries taken from the intent or from saved state. onCreate nudges
 * overlapping rects apart and checks that the orientation still matches. It then waits for the
 * first global layout to measure the window offsets, the screenshot background and any keyboard
 * area, and only after that calls showResults to build one auto-sized text view per item.
 * onLanguageSelected re-translates on the IO dispatcher, either from the stored texts or by
 * re-reading the last screenshot, and hands the outcome to requestTranslate. finish and onDestroy
 * both dismiss the panel, clear results and report through GlobalTranslateApi, and a local
 * broadcast receiver lets other components close the screen.
 */
package com.cylerex.inner.media.projection.ui

import accessibility.AccessUtils
import android.Manifest
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.get
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.media.projection.ProjectionUtils
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.lib.float_.MyViewOutlineProvider
import com.cylerex.overlay.lib.float_.outline
import app.debuglog.DebugLog
import floating.getScreenWidth
import floating.isLandscape
import cyvitec.OverlayWindowHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import language.LanguageSettings
import app.melbevia.BitmapUtils
import app.melbevia.PaletteUtil
import ui.LanguageChangeListener
import ui.LanguageOverlay
import app.translate.ui.LoadLanguageCoroutine
import app.translate.ui.MultiViewItem
import app.translate.ui.TranslateTextsLambda
import translate.isDarkMode
import translate.setLightStatusBar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Acts as the LanguageChangeListener through onLanguageSelected and openCyviTec. Most of its state
 * is read and written from the static showResults in the companion object, which takes the
 * activity as an explicit argument.
 */
class MultiTranslateActivity : ComponentActivity(), LanguageChangeListener {
    /**
     * Receives one text view per item in showResults, and a tap on it toggles every child. Like
     * the other lazy views it resolves through findViewById, so it must not be touched before
     * setContentView in onCreate.
     */
    internal val resultGroupLayout by lazy { findViewById<FrameLayout>(R.id.result_layout) }
    internal val bottomBarLayout by lazy { findViewById<FrameLayout>(R.id.bottom_bar_layout) }
    /**
     * Shown by showProgress while a re-translation runs, and hidden again at the start of
     * showResults.
     */
    private val progressBar by lazy { findViewById<ProgressBar>(R.id.progress_bar) }
    /**
     * Shows the cropped screenshot behind the boxes in screenshot mode, and is set to GONE in
     * accessibility mode.
     */
    private val imageBg by lazy { findViewById<ImageView>(R.id.image_bg) }
    /**
     * Compared with the wallpaper bitmap size in showResults to choose between a direct crop and a
     * proportional crop.
     */
    private val screenWidth by lazy {
        getScreenWidth(this)
    }
    private val screenHeight by lazy { ProjectionUtils.getScreenHeight(this) }
    /**
     * Horizontal text padding of every box, converted to whole pixels. Vertical padding is always
     * 0 so that auto-size can use the full box height.
     */
    private val paddingStart by lazy {
        getDimensionPx(R.dimen.gt_item_txt_padding_left).toInt()
    }
    private val paddingEnd by lazy {
        getDimensionPx(R.dimen.gt_item_txt_padding_right).toInt()
    }
    /**
     * Window top offset measured in onGlobalLayout and subtracted from each item's rect.top, which
     * turns screen coordinates into coordinates inside resultGroupLayout. It is 0 when
     * isNeedTopMargin is false, and a null value, before layout, counts as 0.
     */
    private var topMargin: Int? = null
    /**
     * Window left offset measured in onGlobalLayout and subtracted from each rect.left in the same
     * way as topMargin.
     */
    private var startMargin: Int? = null
    /**
     * Language panel whose menu is closed by onBackPressed, whose codes are compared in
     * onLanguageSelected, and which is dismissed and nulled in both finish and onDestroy.
     */
    internal var resultPanel: LanguageOverlay? = null
    /**
     * The last full item list given to showResults. It is saved across recreation and read by
     * onLanguageSelected and openCyviTec, and finish and onDestroy reset it to null.
     */
    internal var results: ArrayList<MultiViewItem>? = null
    /**
     * True unless the intent reports that the status bar was cropped. It decides whether the
     * measured window top is subtracted from item positions.
     */
    private var isNeedTopMargin: Boolean = false
    /**
     * True when the items come from the accessibility path rather than a screenshot. It changes
     * box padding, gravity, corner radius, background source, launcher handling and the
     * re-translate path.
     */
    private var isFromAccessibility = false
    /**
     * Area below the visible window frame when the window is clearly shorter than the content
     * height. Items lying wholly inside it get no box.
     */
    private var keyboardRect: Rect? = null

    // Whether the current locale lays out right-to-left
    private val isRtl by lazy {
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }

    /**
     * Holds the layout entry point and its helpers as static functions, so they reach the
     * activity's private members only through the instance they are passed.
     */
    companion object {
        /**
         * Rebuilds every result box. It clears the old views, filters off-screen items, detects a
         * launcher screen, and for each kept item picks the text, colors and background, sizes and
         * positions the box, and adds it. At the end it stores the original list in results and
         * starts LoadLanguageCoroutine.
         */
        internal fun showResults(
            activity: MultiTranslateActivity,
            layout: FrameLayout?,
            nodes: ArrayList<MultiViewItem>?
        ) {
            // A null layout returns before the progress bar, results or language loading are
            // touched.
            if (layout == null) return
            if (activity.progressBar.visibility != View.GONE) activity.progressBar.visibility = View.GONE
            // Children from an earlier call are detached from the shared click listener and
            // removed, so repeated calls do not stack boxes.
            if (layout.childCount > 0) {
                (0 until layout.childCount).forEach {
                    layout[it].setOnClickListener(null)
                }
                layout.removeAllViews()
            }
            // Extra pixels added to both the width and the height of every box. The accessibility
            // and screenshot paths use different dimens.
            val itemExtendSize =
                if (activity.isFromAccessibility) {
                    activity.getDimensionPx(R.dimen.gt_item_access_extend_width_height).toInt()
                } else {
                    activity.getDimensionPx(R.dimen.gt_item_ocr_extend_width_height).toInt()
                }
            // A local float used only to pick the corner radius. It is separate from the cached
            // field activity.minItemHeight used in launcher layout.
            val minItemHeight = activity.getDimensionPx(R.dimen.gt_launcher_item_min_height)
            // In screenshot mode the last screenshot file is decoded once per call to supply
            // per-box crops. It stays null in accessibility mode, when no path exists or when
            // decoding fails, and it is recycled at the end of this method.
            val blurBitmap = if (activity.isFromAccessibility) {
                null
            } else GlobalTranslateApi.impl?.screenshotHelper?.lastImagePath?.let {
                BitmapFactory.decodeFile(
                    it
                )
            }
            // Drops items whose rect lies wholly left of or above the origin. A rect with right -3
            // is dropped, while one with right 0 is kept. Null nodes stay null, and then no boxes
            // are added.
            val list = when (nodes) {
                null -> null
                else -> {
                    ArrayList(nodes.filter { it.rect.right >= 0 && it.rect.bottom >= 0 })
                }
            }
            // Added back to each box top when cropping the wallpaper, because the wallpaper covers
            // the whole screen while box margins are window-relative.
            val statusBarH = ProjectionUtils.getStatusBarHeight(activity)
            // Stays null unless this is an accessibility launcher screen in portrait with a
            // readable static wallpaper.
            var appBg: Bitmap? = null
            //其它App和桌面区别:也避免误判为桌面
            //适配样式: 是否系统桌面，则转换为百分比更准确。
            if (activity.isFromAccessibility) {
                // Counts a screen as the launcher only when more than half the items carry the
                // default launcher package. For example, 3 of 5 gives 0.6 and counts, while 2 of 4
                // gives exactly 0.5 and does not. Items with a null pkg count as other apps, and
                // an empty or null list is never a launcher.
                val isFromLauncher = if (list != null && list.isNotEmpty()) {
                    // Prefers the value cached on AccessService and falls back to AccessUtils when
                    // that is null.
                    val defaultLauncher = AccessService.defaultLauncherPackageName
                        ?: AccessUtils.getDefaultLauncherPackageName(activity)
                    val countEquals = list.filter { item ->
                        item.pkg?.let {
                            defaultLauncher == it
                        } ?: false
                    }.size
                    countEquals.toFloat() / list.size > 0.5
                } else false

                if (isFromLauncher) {
                    //获取App Name，取样比例会准确些
                    if (activity.appNames.isNullOrEmpty()) {
                        activity.appNames = try {
                            val pm = activity.applicationContext.packageManager
                            val availableActivities = ArrayList<String>()
                            val mainIntent = Intent(Intent.ACTION_MAIN, null)
                            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                            val packs = pm.queryIntentActivities(mainIntent, 0)
                            // The counter only numbers the log lines.
                            var i = 0
                            for (p in packs) {
                                val name = p.loadLabel(pm).toString()
                                DebugLog.verbose("AppName", "$name:${i++}")
                                availableActivities.add(name)
                            }
                            availableActivities
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                    }
                    // The first item whose text equals a known app label and whose width/height
                    // ratio is not exactly 1 sets aspectRatio, and the loop stops there. For
                    // example, a 120x140 label gives about 0.857. That ratio later serves as the
                    // reference shape for launcher icons.
                    if (list != null) {
                        for (item in list) {
                            val appName = item.text
                            if (activity.appNames?.contains(appName) == true) {
                                val height = item.rect.height().toFloat()
                                val width = item.rect.width().toFloat()
                                // The height check avoids dividing by zero, and exactly square
                                // rects are skipped in favor of a later item.
                                if (height > 0 && width / height != 1.0f) {
                                    activity.aspectRatio = width / height
                                    break
                                }
                            }
                        }
                    }
                }

                //竖版模式才获取墙纸，横版为了避免歧义
                if (isFromLauncher && !isLandscape(activity)) {
                    // The wallpaper is read only when READ_EXTERNAL_STORAGE is granted and only
                    // when wallpaperInfo is null, meaning no live wallpaper is set. Otherwise no
                    // wallpaper backgrounds are used.
                    val wallpaper =
                        if (ActivityCompat.checkSelfPermission(
                                activity,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            val wallpaperManager = WallpaperManager.getInstance(activity)
                            if (wallpaperManager.wallpaperInfo == null) wallpaperManager.drawable else null
                        } else null

                    if (wallpaper != null) {
                        // Renders the wallpaper drawable into an ARGB_8888 bitmap of its intrinsic
                        // size. Setting its bounds to the canvas size makes it fill the bitmap
                        // exactly.
                        val bitmap = Bitmap.createBitmap(
                            wallpaper.intrinsicWidth,
                            wallpaper.intrinsicHeight, Bitmap.Config.ARGB_8888
                        )
                        val canvas = Canvas(bitmap)
                        wallpaper.setBounds(0, 0, canvas.width, canvas.height)
                        wallpaper.draw(canvas)
                        appBg = bitmap
                    }
                }
            }
            // Skips an item only when keyboardRect exists and fully contains it. With no keyboard
            // rect, every filtered item gets a box.
            list?.forEach { item ->
                if (activity.keyboardRect?.let {
                        isRectInside(item, it)
                    } != true) {
                    val textView = AppCompatTextView(activity).apply {
                        setPadding(
                            activity.paddingStart,
                            0,
                            activity.paddingEnd,
                            0
                        )
                        elevation = activity.getDimensionPx(R.dimen.gt_item_elevation)
                        setOnClickListener(activity.itemClickListener)
                        // The text scales uniformly between 5 and 14 sp in 1 sp steps to fit the
                        // fixed box size set by the layout params.
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                            this,
                            5.sp.value.toInt(),
                            14.sp.value.toInt(),
                            1.sp.value.toInt(),
                            TypedValue.COMPLEX_UNIT_SP
                        )
                        // Accessibility boxes center their text, while screenshot boxes
                        // start-align it and center it vertically.
                        gravity = if (activity.isFromAccessibility) {
                            Gravity.CENTER
                        } else Gravity.START or Gravity.CENTER_VERTICAL
                        // Shows the translation when translateStatus is 1 and either the source
                        // text is empty or the translation is non-empty. Anything else shows the
                        // error string. For example, status 1 with text "Hi" and an empty
                        // translation shows the error string.
                        text = item.run {
                            when {
                                translateStatus == 1 && (text.isEmpty() || !translation.isNullOrEmpty()) -> translation
                                else -> {
                                    resources.getString(R.string.gt_text_translating_error)
                                }
                            }
                        }
                    }
                    // Crops the screenshot 5 dp beyond each edge of the item, with the left and
                    // top clamped at 0, so the crop is 10 dp wider and taller than the rect. For
                    // example, at 2.625 density 5 dp is 13 px, so left 3 becomes 0. The contrast
                    // text color is taken from the crop, or from the whole screenshot if cropping
                    // fails.
                    if (blurBitmap != null) {
                        val cropOffsetX = activity.dpToPx(5)
                        val cropOffsetY = activity.dpToPx(5)
                        val cropped = BitmapUtils.cropBitmap(
                            blurBitmap,
                            max(0, item.rect.left - cropOffsetX),
                            max(0, item.rect.top - cropOffsetY),
                            activity.dpToPx(10) + item.rect.width(),
                            activity.dpToPx(10) + item.rect.height()
                        )
                        val bitmap = cropped ?: blurBitmap
                        val contrastColor = PaletteUtil.contrastColor(bitmap)
                        val blurImage =
                            BitmapUtils.blurBitmap(
                                activity.applicationContext,
                                cropped
                            )
                        // Uses the blurred crop as the box background when blurring succeeds.
                        // Otherwise the contrast color is kept and the plain shape background is
                        // used.
                        if (blurImage != null) {
                            textView.background = BitmapDrawable(
                                textView.resources, blurImage
                            )
                            textView.setTextColor(contrastColor)
                        } else {
                            textView.setTextColor(contrastColor)
                            activity.applyItemBackground(textView)
                        }
                    } else {
                        // With no screenshot, the box gets the fixed text color resource and the
                        // themed shape background.
                        textView.setTextColor(
                            ContextCompat.getColor(
                                activity.applicationContext,
                                R.color.gt_txt_color
                            )
                        )
                        activity.applyItemBackground(textView)
                    }

                    val defaultLauncher = AccessService.defaultLauncherPackageName
                        ?: AccessUtils.getDefaultLauncherPackageName(activity)
                    // Launcher-package items are shrunk by fixed offsets further down, whether or
                    // not they are judged to be icons.
                    val isLauncherApp = item.pkg == defaultLauncher
                    // Decides whether a launcher item is an icon with a label. A text that is not
                    // a known app name counts when its width/height ratio is within 0.05 of
                    // aspectRatio, or of 1.2 in landscape and 0.85 in portrait. For example,
                    // 90x100 gives 0.9, which fits 0.85. A known app name counts unless its
                    // short/long side ratio is 0.87 or more. For example, 100x80 gives 0.8 and
                    // counts, while 100x95 gives 0.95 and does not.
                    val isLauncherItem = if (item.pkg == defaultLauncher) {
                        var appName = item.text
                        // Removes one bullet marker before the name lookup, so a label that
                        // carries that marker still matches the app label list.
                        if (appName.contains("●")) {
                            appName = appName.replaceFirst("●", "").trim()
                        }
                        val itemRatio = item.rect.width() * 1.0f / (item.rect.height() * 1.0f)
                        if (activity.appNames?.contains(appName) != true) {
                            val defaultRatio =
                                if (isLandscape(activity)) 1.2f
                                else 0.85f
                            val ratio = activity.aspectRatio ?: defaultRatio
                            itemRatio <= ratio + 0.05f && ratio - 0.05f <= itemRatio
                        } else {
                            val width = item.rect.width()
                            val height = item.rect.height()
                            val d = (if (width > height) height.toFloat() / width
                            else width.toFloat() / height).toDouble()
                            !(0.87 <= d && d <= 1.12)
                        }
                    } else false
                    // Box size starts as the item rect plus the extend size on each axis.
                    var w =
                        item.rect.width() + itemExtendSize
                    var h =
                        item.rect.height() + itemExtendSize
                    val offset =
                        activity.getDimensionPx(R.dimen.gt_launcher_fix_start_width).toInt()
                    val offsetHeight =
                        activity.getDimensionPx(R.dimen.gt_launcher_fix_start_height).toInt()
                    var offsetX = 0
                    var offsetTop = 0
                    // Launcher items move right and down by the fixed offsets and shrink by twice
                    // each, so they stay centered on the rect. For example, width 200 with offset
                    // 10 becomes 180 starting 10 px later.
                    if (isLauncherApp) {
                        offsetX = offset
                        offsetTop = offsetHeight
                        w -= offset * 2
                        h -= offsetHeight * 2
                    }
                    // Fits an icon, a margin and a label row into the box and keeps only the label
                    // part. For example, with h 300, logo 150, min height 40 and margin 10:
                    // logoTop is (300-200)/2 = 50 and logoHeight is 210, so restHeight is 90 and
                    // textHeight is 40. The box then moves down by 210 and becomes 40 tall. This
                    // replaces the launcher offsetTop set above.
                    if (isLauncherItem) {
                        val logoSize = activity.getDimensionPx(R.dimen.gt_launcher_logo_wh).toInt()
                        val itemMinHeight = activity.minItemHeight
                            ?: activity.getDimensionPx(R.dimen.gt_item_min_height).toInt().also {
                                activity.minItemHeight = it
                            }
                        val logoMargin =
                            activity.getDimensionPx(R.dimen.gt_launcher_logo_margin_app_name)
                                .toInt()
                        val logoTop =
                            ((h - (logoSize + itemMinHeight + logoMargin)) / 2).coerceAtLeast(0)
                        // Stored on the activity and read back a few steps later. After the loop
                        // the field holds the value for the last icon item.
                        activity.launcherLogoTop = logoTop
                        var logoHeight = logoSize + logoTop + logoMargin
                        // When the computed logo block fills the whole box, a dp-based logo height
                        // is tried instead. One specific default launcher package gets its own dp
                        // additions.
                        if (h <= logoHeight) {
                            logoHeight =
                                if (isLandscape(activity)) activity.dpToPx(logoSize + 16)
                                else activity.dpToPx(logoSize + 20)
                            if ("com.transsion.itel.launcher" == AccessUtils.getDefaultLauncherPackageName(activity)) {
                                logoHeight =
                                    if (isLandscape(activity)) activity.dpToPx(logoSize + 10)
                                    else activity.dpToPx(logoSize + 30)
                            }
                        }
                        // If even the fallback block fills the box, no space is reserved for the
                        // logo and the label takes the full height.
                        if (h <= logoHeight) {
                            logoHeight = 0
                        }
                        var restHeight = h - logoHeight
                        var textHeight = restHeight - (activity.launcherLogoTop ?: 0)
                        // Lifts the label height to at least the cached minimum and takes the
                        // reserved top from h minus that minimum. For example, h 100 with a min
                        // height of 40 gives restHeight 60 and a box 40 tall that starts 60 px
                        // down.
                        if (textHeight < (activity.minItemHeight ?: activity.getDimensionPx(
                                R.dimen.gt_item_min_height
                            ).toInt().also { activity.minItemHeight = it })
                        ) {
                            restHeight = h - (activity.minItemHeight ?: activity.getDimensionPx(
                                R.dimen.gt_item_min_height
                            ).toInt().also { activity.minItemHeight = it })
                            textHeight = activity.minItemHeight ?: activity.getDimensionPx(
                                R.dimen.gt_item_min_height
                            ).toInt().also { activity.minItemHeight = it }
                        }
                        offsetTop = h - restHeight
                        h = textHeight
                    }

                    val params = FrameLayout.LayoutParams(w, h)

                    // Converts the screen left edge into a window margin, shifted 1 dp toward the
                    // start and then moved by offsetX. In RTL the same value becomes marginEnd and
                    // the gravity becomes END.
                    if (activity.isRtl) params.marginEnd =
                        item.rect.left - (activity.startMargin ?: 0) - activity.dpToPx(1) + offsetX
                    else params.marginStart =
                        item.rect.left - (activity.startMargin ?: 0) - activity.dpToPx(1) + offsetX

                    // Window-relative top margin, which includes the launcher or logo offsetTop
                    // computed above.
                    params.topMargin =
                        item.rect.top - (activity.topMargin ?: 0) + offsetTop
                    params.gravity =
                        if (activity.isRtl) Gravity.END or Gravity.TOP
                        else Gravity.START or Gravity.TOP

                    // Accessibility boxes without a wallpaper get the 8 corner radius when at
                    // least the launcher min item height tall, and the 4 radius otherwise. Every
                    // other box gets the 2 radius.
                    val outlineProvider = when {
                        activity.isFromAccessibility && params.height >= minItemHeight && appBg == null -> MyViewOutlineProvider(
                            activity.getDimensionPx(
                                R.dimen.gt_item_bg_corner_8
                            )
                        )
                        activity.isFromAccessibility && appBg == null -> MyViewOutlineProvider(
                            activity.getDimensionPx(
                                R.dimen.gt_item_bg_corner_4
                            )
                        )
                        else -> MyViewOutlineProvider(activity.getDimensionPx(R.dimen.gt_item_bg_corner_2))
                    }
                    outline(outlineProvider, textView)
                    // Crops the wallpaper under the box in screen coordinates, with the status bar
                    // added back to the top. A wallpaper exactly the size of the screen is cropped
                    // directly.
                    if (appBg != null) {
                        val leftOrStart =
                            if (activity.isRtl) params.marginEnd else params.marginStart
                        val topWithStatusBar = params.topMargin + statusBarH
                        val width = params.width
                        val height = params.height
                        val bmW = appBg.width
                        val bmH = appBg.height
                        //裁剪壁纸
                        val newBg =
                            appBg.run {
                                when {
                                    //裁剪通用壁纸
                                    bmW == activity.screenWidth && bmH == activity.screenHeight -> {
                                        BitmapUtils.cropBitmap(
                                            this@run,
                                            leftOrStart,
                                            topWithStatusBar,
                                            width,
                                            height
                                        )
                                    }
                                    //裁剪双态壁纸
                                    bmW < (activity.screenWidth) -> {
                                        abs(bmW.toFloat() / bmH.toFloat() - activity.screenWidth.toFloat() / activity.screenHeight.toFloat())
                                            .let {
                                                if (it < 0.1f) {
                                                    null
                                                } else
                                                    (leftOrStart.toFloat() / activity.screenWidth)
                                                        .let { left: Float ->
                                                            (topWithStatusBar.toFloat() / activity.screenHeight)
                                                                .let { top: Float ->
                                                                    (width.toFloat() / activity.screenWidth)
                                                                        .let { widthF: Float ->
                                                                            (height.toFloat() / activity.screenHeight)
                                                                                .let { heightF: Float ->
                                                                                    if (bmH < activity.screenHeight) BitmapUtils.cropBitmap(
                                                                                        this@run,
                                                                                        (left * bmW).toInt(),
                                                                                        (top * bmH).toInt(),
                                                                                        (widthF * bmW).toInt(),
                                                                                        (heightF * bmH).toInt()
                                                                                    ) else null

                                                                                }
                                                                        }
                                                                }
                                                        }
                                            }
                                    }
                                    else -> null
                                }
                            }
                        // A wallpaper crop replaces any earlier background and removes the shadow
                        // by setting elevation to 0 and a transparent spot shadow on P and above,
                        // so the box blends into the wallpaper. The text takes the crop's contrast
                        // color.
                        if (newBg != null) {
                            textView.background = BitmapDrawable(activity.resources, newBg)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                textView.outlineSpotShadowColor = Color.TRANSPARENT
                            }
                            val contrastColor = PaletteUtil.contrastColor(newBg)
                            textView.elevation = 0.0f
                            textView.setTextColor(contrastColor)
                        }
                    }
                    layout.addView(textView, params)
                }
            }
            // Recycled only after every crop and blur has been made from it, since all of them
            // read from this bitmap during the loop.
            if (blurBitmap != null) {
                try {
                    if (!blurBitmap.isRecycled) blurBitmap.recycle()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Stores the unfiltered nodes, so saved state and re-translation keep the off-screen
            // and keyboard-covered items as well.
            activity.results = nodes
            // launchWhenResumed holds LoadLanguageCoroutine until the activity is at least
            // RESUMED, and lifecycleScope cancels it on destroy.
            activity.lifecycleScope.launchWhenResumed {
                LoadLanguageCoroutine(activity).run()
            }
        }

        /**
         * Runs TranslateTextsLambda with the given flag, list and language on the Main dispatcher
         * of the activity's lifecycleScope, so it is cancelled when the activity is destroyed.
         * Callers on IO use this to get back to the main thread.
         */
        private fun requestTranslate(
            instance: MultiTranslateActivity,
            forAccess: Boolean,
            list: ArrayList<MultiViewItem>?,
            language: String
        ) {
            instance.lifecycleScope.launch(Dispatchers.Main) {
                TranslateTextsLambda(forAccess, instance, list, language)
            }
        }

        /**
         * in在out的内部时返回true
         */
        private fun isRectInside(item: MultiViewItem, out: Rect): Boolean {
            // All four edges are compared inclusively. For example, with out (0,1500,1080,2400) an
            // item (10,1500,200,1560) touching the top edge counts as inside, while one that
            // crosses that edge does not and is kept.
            val inside =
                (item.rect.left >= out.left && item.rect.left <= out.right
                        && item.rect.top >= out.top && item.rect.top <= out.bottom
                        && item.rect.right >= out.left && item.rect.right <= out.right
                        && item.rect.bottom >= out.top && item.rect.bottom <= out.bottom)
            DebugLog.verbose(
                "SkyTest",
                "in:${item.rect}, out:${out}, contains:$inside, ${item.text}"
            )
            return inside
        }
    }

    /**
     * Flips each child between VISIBLE and GONE on its own. Tapping a box hides them all, and
     * since GONE boxes take no taps, a tap on the container brings them back.
     */
    private fun toggleChildVisibility(view: View?) {
        val group = resultGroupLayout
        (0 until group.childCount).forEach { index ->
            group.getChildAt(index)?.let { child ->
                child.apply {
                    visibility =
                        if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
                }
            }
        }
    }

    /**
     * getDimensionPixelOffset truncates to whole pixels before the float conversion, so fractional
     * pixels are lost.
     */
    private fun getDimensionPx(id: Int) =
        resources.getDimensionPixelOffset(id).toFloat()

    /**
     * Takes a color resource id. The alpha is clamped to 0..1 and scaled to 0..255, so 0.95 gives
     * 242.25, which becomes 242 before it replaces the color's alpha.
     */
    private fun getColorWithAlpha(color: Int, alpha: Float): Int {
        val baseColor = ContextCompat.getColor(this, color)
        val a = min(1f, max(0f, alpha)) * 255.0f
        if (a in 0.0f..255.0f) {
            return ColorUtils.setAlphaComponent(baseColor, a.toInt())
        }
        return color
    }

    /**
     * Dark mode uses the dark background at 0.95 alpha with a light spot shadow. Light mode uses
     * the light background at 0.95 with a dark shadow at 0.26. The shadow color needs API level P
     * or higher.
     */
    private fun applyItemBackground(view: AppCompatTextView) {
        val shapeDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
        }
        if (isDarkMode(this)) {
            shapeDrawable.setColor(getColorWithAlpha(R.color.gt_general_bg_dark_color, 0.95f))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                view.outlineSpotShadowColor =
                    getColorWithAlpha(R.color.gt_general_bg_color, 0.95f)
            }
        } else {
            shapeDrawable.setColor(getColorWithAlpha(R.color.gt_general_bg_color, 0.95f))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                view.outlineSpotShadowColor =
                    getColorWithAlpha(R.color.gt_general_bg_dark_color, 0.26f)
            }
        }
        view.background = shapeDrawable
    }

    /**
     * Uses the system display metrics rather than the activity resources and truncates the result.
     * For example, 5 dp at 2.625 density gives 13.
     */
    private fun dpToPx(dp: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), Resources.getSystem().displayMetrics
    ).toInt()

    /**
     * Logs a warning and finishes. The overridden finish then dismisses the panel and reports
     * completion.
     */
    internal fun finishWithError() {
        Log.w("Hi-GT_SkyCar", "reTranslateFailed.", null)
        finish()
    }

    /**
     * Posts to the Main dispatcher because onLanguageSelected calls it from an IO coroutine.
     */
    private fun showProgress() {
        lifecycleScope.launch(Dispatchers.Main) {
            if (progressBar.visibility != View.VISIBLE) progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * The overlay is hidden and the exit receiver registered before the content is set. The
     * receiver is registered even if the orientation check below ends the activity, and onDestroy
     * unregisters it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OverlayWindowHelper.hideOverlay(this)
        setLightStatusBar(this, !isDarkMode(this))
        LocalBroadcastManager.getInstance(applicationContext)
            .registerReceiver(
                exitReceiver,
                IntentFilter("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI")
            )
        setContentView(R.layout.gt_activity_translate_result)
        // Saved state takes priority over the intent, so after recreation the stored results are
        // shown again.
        val list = if (savedInstanceState == null) {
            intent.getParcelableArrayListExtra<MultiViewItem>("nodes")
        } else {
            savedInstanceState.getParcelableArrayList<MultiViewItem>("nodes")
        }
        System.currentTimeMillis()
        // Checks every pair i<j and pushes the later rect's left or top out until the gaps reach
        // the minimum margins. The rects are changed in place, so later pairs and showResults see
        // the moved values. Only left or top moves, so a rect narrows or gets shorter rather than
        // shifting whole.
        list?.let {
            val minMarginV = getDimensionPx(R.dimen.gt_min_margin_v).toInt()
            val minMarginH = getDimensionPx(R.dimen.gt_min_margin_h).toInt()
            (0 until it.size - 1).forEach { index ->
                val item = it[index]
                val rect = item.rect
                (index + 1 until it.size).forEach { i ->
                    val itemNext = it[i]
                    val nextRect = itemNext.rect
                    // Intersection of the two rects. A missing overlap becomes (-1,-1,-1,-1),
                    // which has zero width and height, so the overlap tests below fail.
                    val commonRect = Rect().let { rect1 ->
                        val left = max(rect.left, nextRect.left)
                        val top = Math.max(rect.top, nextRect.top)
                        val right = Math.min(rect.right, nextRect.right)
                        val bottom = Math.min(rect.bottom, nextRect.bottom)
                        // 如果交集区域为空，则表示没有交集
                        if (left <= right && top <= bottom) {
                            rect1.set(left, top, right, bottom)
                        } else {
                            rect1.set(-1, -1, -1, -1)
                        }
                        rect1
                    }
                    //是否横向
                    val isHorizontal: Boolean = when {
                        commonRect.width() > 0 && commonRect.height() > 0 -> commonRect.height() > commonRect.width()
                        rect.left > nextRect.left -> false
                        rect.top >= nextRect.top && rect.top <= nextRect.bottom -> true
                        nextRect.top >= rect.top && nextRect.top < rect.bottom -> true
                        else -> false
                    }
                    // A horizontal pair uses its real gap, while any other pair uses minMarginH,
                    // which causes no shift. For example, right 500, next left 505 and a min of 10
                    // give a gap of 5, so next left becomes 510. An overlap of -20 pushes it by
                    // 30.
                    val offsetX = if (isHorizontal) nextRect.left - rect.right else minMarginH
                    //是否竖向
                    val isVertical: Boolean = when {
                        commonRect.width() > 0 && commonRect.height() > 0 -> commonRect.width() > commonRect.height()
                        rect.top > nextRect.top -> false
                        rect.left >= nextRect.left && rect.left <= nextRect.right -> true
                        rect.right > nextRect.left && rect.right <= nextRect.right -> true
                        else -> false
                    }
                    // The vertical gap counts only for pairs that are stacked and not side by
                    // side, so a pair is never pushed on both axes for one overlap.
                    val offsetY = if (!isHorizontal && isVertical) nextRect.top - rect.bottom else minMarginV
                    if (offsetX < minMarginH) {
                        nextRect.left += minMarginH - offsetX
                    }
                    if (offsetY < minMarginV) {
                        nextRect.top += minMarginV - offsetY
                    }
                }
            }
        }
        // The intent defaults to false, so a missing extra in portrait also counts as a change. On
        // a mismatch the activity finishes, reports ERROR_CODE_ORIENTATION_CHANGE with the old
        // value, and returns before any layout listener is added.
        val wasPortrait = intent.getBooleanExtra("orientation_portrait", false)
        if (wasPortrait != (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            finishWithError()
            GlobalTranslateApi.callback(GlobalTranslateApi.ERROR_CODE_ORIENTATION_CHANGE, wasPortrait.toString())
            return
        }

        // A saved value wins. Otherwise the top offset is needed unless the intent says the status
        // bar was cropped.
        isNeedTopMargin =
            savedInstanceState?.getBoolean(
                "isNeedTopMargin",
                isNeedTopMargin
            )
                ?: !intent.getBooleanExtra("isCropStatusBar", false)

        isFromAccessibility =
            savedInstanceState?.getBoolean(
                "isAccessibilityFrom",
                isFromAccessibility
            )
                ?: intent.getBooleanExtra("is_accessibility_from", isFromAccessibility)

        // One-shot listener, removed on its first call. The window frame can be measured only
        // after the first layout pass.
        resultGroupLayout.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val activity = this@MultiTranslateActivity
                activity.resultGroupLayout.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                val rect = Rect()
                // 获取窗口可见内容区域的矩形
                activity.resultGroupLayout.getWindowVisibleDisplayFrame(rect)
                // A visible frame with both top and left at 0 is treated as unmeasured, and the
                // view's global visible rect is used instead.
                if (rect.top == 0 && rect.left == 0) {
                    activity.resultGroupLayout.getGlobalVisibleRect(rect)
                }
                activity.startMargin = rect.left
                activity.topMargin =
                    if (activity.isNeedTopMargin) rect.top else 0
                DebugLog.info(
                    "onGlobalLayout", "top:${activity.topMargin}, " +
                            "statusBar:${ProjectionUtils.getStatusBarHeight(activity)}, " +
                            "start:${activity.startMargin}, " +
                            "isFromAccessibility:${activity.isFromAccessibility}",
                    null
                )
                if (activity.isFromAccessibility) {
                    activity.imageBg.visibility = View.GONE
                } else {
                    activity.imageBg.visibility = View.VISIBLE
                    GlobalTranslateApi.impl?.let { impl ->
                        impl.screenshotHelper?.let { helper ->
                            helper.lastImagePath?.let { BitmapFactory.decodeFile(it) }
                                ?.let { bitmap ->
                                    DebugLog.info(
                                        "SkyTest",
                                        "get bitmap:${bitmap.width}x${bitmap.height}",
                                        null
                                    )
                                    DebugLog.info("SkyTest", "rect:$rect", null)
                                    // Content height is the screen height without the status and
                                    // navigation bars, and it is the reference both for the
                                    // keyboard test and for the background crop.
                                    val statusBarH =
                                        ProjectionUtils.getStatusBarHeight(activity)
                                    val navigationBarHeight =
                                        ProjectionUtils.getNavigationBarHeight(activity)
                                    val screenHeight = ProjectionUtils.getScreenHeight(activity)
                                    val contentHeight =
                                        screenHeight - statusBarH - navigationBarHeight
                                    val bmHeight =
                                        if (contentHeight == screenHeight) contentHeight - navigationBarHeight
                                        else contentHeight
                                    // A keyboard area is kept only when the visible window is
                                    // shorter than the content height by more than 200 px. It then
                                    // runs from the window bottom to the content height. For
                                    // example, content 2200 and a window 1400 tall give a rect
                                    // starting at the window bottom. It is only computed here,
                                    // when the screenshot decodes.
                                    activity.keyboardRect =
                                        if (activity.isFromAccessibility || rect.height() >= contentHeight
                                            || (contentHeight - rect.height()) <= 200
                                        ) null else Rect(
                                            rect.left,
                                            rect.bottom,
                                            rect.right,
                                            contentHeight
                                        )
                                    DebugLog.info(
                                        "SkyTest",
                                        "keyboard:${activity.keyboardRect}",
                                        null
                                    )
                                    DebugLog.info(
                                        "SkyTest",
                                        "NavigationBarHeight:${navigationBarHeight}, " +
                                                "screenHeight:$screenHeight, " +
                                                "contentHeight:$contentHeight, " +
                                                "width:${rect.width()}, " +
                                                "height:${rect.height()}, " +
                                                "bmHeight:$bmHeight",
                                        null
                                    )
                                    // Crops the screenshot to the window's horizontal range from
                                    // the top. If the crop fails, the full screenshot is shown.
                                    val bm =
                                        BitmapUtils.cropBitmap(
                                            bitmap,
                                            rect.left, 0,
                                            rect.width(), bmHeight
                                        )
                                    DebugLog.info("SkyTest", "bm is null:${bm == null}", null)
                                    if (bm != null) {
                                        activity.imageBg.setImageBitmap(bm)
                                    } else activity.imageBg.setImageBitmap(bitmap)
                                }
                        }
                    }
                }
                // Called last because box positions depend on startMargin, topMargin and
                // keyboardRect set above. The list passed in carries the rects already moved by
                // the spacing pass.
                showResults(activity, activity.resultGroupLayout, list)
            }
        })
        resultGroupLayout.setOnClickListener {
            toggleChildVisibility(it)
        }
    }

    /**
     * Nodes are saved only once showResults has set results. An earlier recreation falls back to
     * the intent extra.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isNeedTopMargin", isNeedTopMargin)
        outState.putBoolean("isAccessibilityFrom", isFromAccessibility)
        results?.let {
            outState.putParcelableArrayList("nodes", it)
        }
    }

    /**
     * Runs after onCreate, so the flags read there are set again from the same bundle and results
     * is replaced by the saved list.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        isNeedTopMargin = savedInstanceState.getBoolean(
            "isNeedTopMargin",
            isNeedTopMargin
        )
        isFromAccessibility = savedInstanceState.getBoolean(
            "isAccessibilityFrom",
            isFromAccessibility
        )
        results =
            savedInstanceState.getParcelableArrayList<MultiViewItem>("nodes")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }

    /**
     * When the panel's menu is visible, Back swaps the menu for the overlay and is consumed.
     * Otherwise, including when there is no panel, the default Back runs.
     */
    override fun onBackPressed() {
        if (resultPanel?.run {
                if (menuView?.visibility == View.VISIBLE) {
                    overlayView?.visibility = View.VISIBLE
                    menuView?.visibility = View.GONE
                    true
                } else false
            } == true) {
        } else super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Turns off the transition animation when the activity leaves the foreground.
        overridePendingTransition(0, 0)
    }

    /**
     * The cleanup also runs in onDestroy, so the panel is dismissed at most once and
     * translateDoneState can be reported on both paths.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
        resultPanel?.dismiss()
        resultPanel = null
        results = null
        isFinishingTranslate = false
        GlobalTranslateApi.translateDoneState()
    }

    /**
     * Tells other components through a local broadcast that this screen is finishing, after its
     * own receiver has been removed.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(exitReceiver)
        LocalBroadcastManager.getInstance(applicationContext)
            .sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"))
        super.onDestroy()
        resultPanel?.dismiss()
        resultPanel = null
        results = null
        isFinishingTranslate = false
        GlobalTranslateApi.translateDoneState()
    }

    /**
     * Returns early only when both codes equal the panel's. With no panel both comparisons are
     * false, so the work goes ahead. The language tags and panel codes are updated before the
     * background work starts.
     */
    override fun onLanguageSelected(fromLanguageCode: String, toLanguageCode: String) {
        val srcCodeIsSame = resultPanel?.srcCode == fromLanguageCode
        val dstCodeIsSame = resultPanel?.dstCode == toLanguageCode
        DebugLog.logSkyCar("onSelected, $fromLanguageCode->$toLanguageCode :$isFromAccessibility, srcSame:$srcCodeIsSame, dstSame:$dstCodeIsSame")
        if (srcCodeIsSame && dstCodeIsSame) {
            return
        }
        GlobalTranslateApi.setLanguageTag(fromLanguageCode, toLanguageCode)

        resultPanel?.setDstLanguage(toLanguageCode)
        resultPanel?.setSrcLanguage(fromLanguageCode)
        // Runs on the IO dispatcher so the translation calls stay off the main thread. UI steps go
        // back through showProgress and requestTranslate.
        lifecycleScope.launch(Dispatchers.IO) {
            val activity = this@MultiTranslateActivity
            // The accessibility path re-translates the stored texts. With no helper, or no stored
            // nodes and no last result, it hands an empty request to requestTranslate. With no
            // nodes it translates the last result's blocks instead.
            if (activity.isFromAccessibility) {
                //显示加载
                if (activity.results != null) activity.showProgress()
                val impl = GlobalTranslateApi.impl
                if (impl == null) {
                    activity.finishWithError()
                    return@launch
                }
                val nodes = activity.results
                //显示加载
                activity.showProgress()
                val helper = impl.screenshotHelper
                if (helper == null) {
                    requestTranslate(activity, false, null, toLanguageCode)
                    return@launch
                }
                if (nodes == null || nodes.isEmpty()) {
                    val lastResult = helper.lastResult
                    if (lastResult == null) {
                        requestTranslate(activity, false, null, toLanguageCode)
                        return@launch
                    }
                    // Any destroyed-helper branch logs and falls through to finish, since there is
                    // nothing left to translate with.
                    if (helper.isDestroyed) {
                        Log.w("Hi-GT_SkyCar", "reTranslate, start, isDestroy.", null)
                    } else {
                        val blocks = helper.translateBlocks(
                            lastResult,
                            LanguageSettings.getTargetLanguageOrEnglish()
                        )
                        if (!helper.isDestroyed) {
                            requestTranslate(activity, !blocks.isNullOrEmpty(), blocks, toLanguageCode)
                            return@launch
                        }
                        Log.w("Hi-GT_SkyCar", "reTranslate, translates, isDestroy.", null)
                    }
                } else if (helper.isDestroyed) {
                    Log.w("Hi-GT_SkyCar", "reTranslate, start, isDestroy.", null)
                } else {
                    // Splits the stored nodes into parallel lists of rects, texts and packages so
                    // the translations can be matched back by index. The target comes from
                    // LanguageSettings.
                    val targetLanguage = LanguageSettings.getTargetLanguageOrEnglish()
                    val all = ArrayList<Rect>()
                    val srcArray = ArrayList<String>()
                    val appArray = ArrayList<String?>()
                    nodes.forEach {
                        all.add(it.rect)
                        srcArray.add(it.text)
                        appArray.add(it.pkg)
                    }
                    val size = srcArray.size
                    DebugLog.verbose(
                        "translate",
                        "translate start.language:, $targetLanguage"
                    )
                    DebugLog.verbose(
                        "translate",
                        "translate start.request:${srcArray}"
                    )
                    val translations = helper.translateTexts(
                        srcArray,
                        targetLanguage
                    )
                    val translateResultSize = translations?.size
                    val items: ArrayList<MultiViewItem>? = if (helper.isDestroyed) {
                        Log.w("Hi-GT_SkyCar", "translates, isDestroy.", null)
                        null
                    } else if (translations == null || translateResultSize == null || size != translateResultSize) {
                        DebugLog.error("translate", "translate failed.request:${srcArray}", null)
                        DebugLog.error("translate", "translate failed.response:${translations?.toList()}", null)
                        null
                    } else {
                        ArrayList<MultiViewItem>().apply {
                            DebugLog.verbose(
                                "translate",
                                "translate success.request:${srcArray}"
                            )
                            DebugLog.verbose(
                                "translate",
                                "translate success.response:${translations.toList()}"
                            )
                            (0 until size).forEach { index ->
                                val src = srcArray[index]
                                val translation = translations[index]
                                val isSuccess = !TextUtils.isEmpty(translation)
                                if (DebugLog.enabled) {
                                    Log.i("Hi-GT_SkyCar", "response, $src:$translation", null)
                                }
                                add(
                                    MultiViewItem(
                                        src,
                                        translation,
                                        if (isSuccess) 1 else -1,
                                        all[index],
                                        appArray[index]
                                    )
                                )
                            }
                        }
                    }
                    // The helper is checked again after the translate call because it may have
                    // been destroyed in the meantime.
                    if (!helper.isDestroyed) {
                        requestTranslate(activity, !items.isNullOrEmpty(), items, toLanguageCode)
                        return@launch
                    }
                    Log.w("Hi-GT_SkyCar", "reTranslate, translates, isDestroy.", null)
                }
                // Reached only when the helper was destroyed. The isFinishing check avoids a
                // second finish.
                if (!activity.isFinishing) activity.finish()
            } else {
                val impl = GlobalTranslateApi.impl
                if (impl == null) {
                    activity.finishWithError()
                    return@launch
                }
                //显示加载
                activity.showProgress()
                val helper = impl.screenshotHelper
                if (helper != null) {
                    val bitmap = helper.lastImagePath?.let { BitmapFactory.decodeFile(it) }
                    if (bitmap != null) {
                        val from = GlobalTranslateApi.getSourceLanguage()
                            ?: Locale.ENGLISH.language
                        val recognizeResult = helper.recognizeText(bitmap, from)
                        if (recognizeResult != null) {
                            if (helper.isDestroyed) {
                                Log.w("Hi-GT_SkyCar", "reTranslate, start, isDestroy.", null)
                            } else {
                                val blocks = helper.translateBlocks(
                                    recognizeResult,
                                    LanguageSettings.getTargetLanguageOrEnglish()
                                )
                                if (!helper.isDestroyed) {
                                    requestTranslate(
                                        activity,
                                        !blocks.isNullOrEmpty(),
                                        blocks,
                                        GlobalTranslateApi.getTargetLanguage() ?: "en"
                                    )
                                    return@launch
                                }
                                Log.w("Hi-GT_SkyCar", "reTranslate, translates, isDestroy.", null)
                            }
                            // A recognition result with a destroyed helper ends the activity
                            // instead of falling through to the empty request.
                            if (!activity.isFinishing) activity.finish()
                            return@launch
                        }
                    }
                }
                val language = GlobalTranslateApi.getTargetLanguage() ?: "en"
                requestTranslate(activity, false, null, language)
            }
        }
    }

    /**
     * Joins every source text and every translation with newlines, builds a deep link carrying
     * both, and passes it to GlobalTranslateApi.callback with code 101. If that throws, it opens
     * an app store details page instead. The activity finishes in every case.
     */
    override fun openCyviTec(context: Context, sourceLanguage: String?, targetLanguage: String?) {
        val from = sourceLanguage
            ?: GlobalTranslateApi.getSourceLanguage() ?: Locale.ENGLISH.language
        val to = targetLanguage
            ?: LanguageSettings.getTargetLanguageOrEnglish()
        DebugLog.verbose("Sky", "toCyviTec, f1:$sourceLanguage,t1:$targetLanguage, from:$from,to:$to")
        // allSource and allTranslate are only logged. A null translation logs as "null", while
        // targetTxt uses an empty string.
        val allSource = StringBuilder().apply {
            results?.forEach {
                if (isNotEmpty()) append("\n")
                append(it.text)
            }
        }.toString()
        DebugLog.verbose("Sky", "allSource:$allSource")
        val allTranslate = StringBuilder().apply {
            results?.forEach {
                if (isNotEmpty()) append("\n")
                append(it.translation)
            }
        }.toString()
        DebugLog.verbose("Sky", "allTranslate:$allTranslate")

        val srcTxt = StringBuilder().apply {
            results?.forEach {
                if (isNotEmpty()) append("\n")
                append(it.text)
            }
        }.toString()
        val targetTxt = StringBuilder().apply {
            results?.forEach {
                if (isNotEmpty()) append("\n")
                append(it.translation.orEmpty())
            }
        }.toString()
        try {
            // Both texts go through Uri.encode so that newlines and reserved characters survive in
            // the query. The from and to codes are appended as they are.
            val str = StringBuilder("cyvitec://com.zaz.translate/dictionaryv2?text=")
                .append(Uri.encode(srcTxt)).append("&from=").append(from)
                .append("&to=").append(to).append("&translate=").append(Uri.encode(targetTxt))
            GlobalTranslateApi.callback(101, str.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                val launchIntent = Intent()
                launchIntent.action = Intent.ACTION_VIEW
                launchIntent.data = Uri.parse("market://details?id=com.zaz.translate")
                startActivity(launchIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        finish()
    }

    /**
     * Cached app labels used to spot launcher icons and fix aspectRatio. A failed query leaves it
     * null, so it is tried again.
     */
    private var appNames: List<String>? = null
    /**
     * Reference width/height ratio of a launcher icon with its label, set once per activity from
     * the first matching item.
     */
    private var aspectRatio: Float? = null
    /**
     * Minimum label height in pixels, loaded lazily inside showResults and then reused.
     */
    private var minItemHeight: Int? = null
    internal var isFinishingTranslate = false

    /**
     * Shared by every result box, and cleared from old boxes before showResults removes them.
     */
    private val itemClickListener = View.OnClickListener {
        toggleChildVisibility(it)
    }

    /**
     * Top gap above the icon for the launcher item being laid out. Each icon item overwrites it.
     */
    private var launcherLogoTop: Int? = null

    /**
     * Registered with LocalBroadcastManager in onCreate and removed in onDestroy. It finishes the
     * activity on the exit action and ignores any other action.
     */
    private val exitReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI" -> {
                    finish()
                }
            }
        }
    }
}
