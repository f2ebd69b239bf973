/*
 * Builds a full-screen overlay holding a round tool menu, adds it to the window manager with a
 * grow-and-fade-in animation, and removes it after a shrink-and-fade-out. The overlay view is
 * created lazily and kept in floatingView between show and hide, so show reuses it until
 * removeFloatingView clears it. Button taps go through onMenuClick, which logs an event, sends a
 * local broadcast for the chosen action and then forwards the tap to the optional clickListener.
 * Both show and the broadcasts need context to be assigned first.
 */
package floating

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.LayoutDirection
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.floating.createOverlayLayoutParamsNoCutout
import app.log.EventTracker
import app.system.PermissionHelper
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.RxRelay
import com.cylerex.inner.overlay.view.menu.MenuView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.Locale

internal class FloatingMenu(private val clickListener: View.OnClickListener?) {

    /**
     * Both menu sizes come from lazy initializer objects that are given this instance, so they are
     * worked out on first use in show and then cached.
     */
    private val menuWidth by lazy(Dp276Supplier(this))
    private val menuHeight by lazy(Dp276Getter(this))

    /**
     * The primary constructor leaves this unset, so a caller using it must assign context before
     * calling show or tapping a button, or the first read throws.
     */
    internal lateinit var context: Context

    constructor(context: Context) : this(null) { this.context = context }

    private val localBroadcastManager by lazy { LocalBroadcastManager.getInstance(context) }

    /**
     * Holds the overlay only while it is in use; it is null before the first show and again after
     * the hide animation removes the view.
     */
    private var floatingView: ViewGroup? = null

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * The main-thread scope runs the accessibility check launched by the trans-all button.
     */
    private val coroutineScope by lazy { MainScope() }

    /**
     * The tool buttons are placed on a circle by splitting 360 degrees evenly among the visible
     * ones; for example, with search hidden the four views get angles 0, 90, 180 and 270 in list
     * order.
     */
    @SuppressLint("InflateParams")
    private fun createFloatingView(): ViewGroup {
        val themeWrapper = ContextThemeWrapper(context, android.R.style.Theme_Material)

        val floatingView = LayoutInflater.from(themeWrapper).inflate(R.layout.gt_layout_floating_menu, null) as ViewGroup

        val transAll = floatingView.findViewById<View>(R.id.tv_trans_all)

        val textViewMove = floatingView.findViewById<View>(R.id.tv_move)
        val textViewClose = floatingView.findViewById<View>(R.id.tv_close)

        val textViewSearching = floatingView.findViewById<View>(R.id.tv_search)
        val setting = floatingView.findViewById<View>(R.id.tv_setting)

        val ibDict = floatingView.findViewById<View>(R.id.ib_dict)

        textViewMove.setOnClickListener { onMenuClick(it) }
        textViewClose.setOnClickListener { onMenuClick(it) }
        textViewSearching.setOnClickListener { onMenuClick(it) }

        setting.setOnClickListener(::onMenuClick)
        transAll.setOnClickListener { onMenuClick(it) }
        ibDict.setOnClickListener { onMenuClick(it) }

        // The root's touch listener calls performClick on ACTION_UP, which reaches the background
        // click listener that show sets.
        floatingView.setOnTouchListener(::onOutsideTouch)

        if (floatingView is MenuView) {
            floatingView.setOnBackClickListener(View.OnClickListener { true })
        }

        //ignore search button
        textViewSearching.visibility = View.GONE

        // The list order fixes each button's place on the circle, so changing the order or hiding
        // a view moves the other buttons.
        val visibleList = mutableListOf<View>()

        visibleList.add(transAll)
        visibleList.add(textViewMove)

        if (textViewSearching.visibility == View.VISIBLE) {
            visibleList.add(textViewSearching)
        }

        visibleList.add(textViewClose)
        visibleList.add(setting)

        val visibleCount = visibleList.size

        // If search were visible there would be five views and a step of 72 degrees.
        val angleOffset = 360f / visibleCount

        for (index in 0 until visibleCount) {
            val toolView = visibleList[index]
            val layoutParams = toolView.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.circleAngle = index * angleOffset
        }

        return floatingView
    }

    fun show() {
        // The view is reused between calls and is only inflated again after removeFloatingView has
        // set the field back to null.
        val floatingView = this.floatingView ?: createFloatingView().also { this.floatingView = it }

        // Nothing to do if the menu is already attached to a window.
        if (floatingView.isAttachedToWindow) {
            return
        }

        // The overlay fills the whole screen, so background taps and outside touches land on
        // floatingView, while the menu itself is moved inside it.
        createOverlayLayoutParamsNoCutout().apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
            x = 0
            y = 0
            val windowManager = floatingView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            try {
                if (!floatingView.isAttachedToWindow) {
                    windowManager.addView(floatingView, this)
                } else {
                    windowManager.updateViewLayout(floatingView, this)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }

            // This listener is set on every successful show, after the view has been added to the
            // window.
            floatingView.setOnClickListener(::onBackgroundClick)

            val menu = floatingView.findViewById<View>(R.id.floating_menu)
            val isLandscape = isLandscape(floatingView.context)
            val width = getScreenWidth(floatingView.context).toFloat()
            val height = getScreenHeight(floatingView.context).toFloat()
            val widthMenu = menuWidth.toFloat()
            val heightMenu = menuHeight.toFloat()
            // The menu is centred horizontally and placed one third of the way down; for example,
            // on a 1080 by 2200 px screen with a 600 by 600 px menu, newX is 240 and newY is about
            // 533.
            var newX = (width - widthMenu) / 2
            var newY = (height - heightMenu) / 3
            // On API 30 and up in landscape, the computed width and height are used in swapped
            // roles for the two offsets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isLandscape) {
                newX = (height - widthMenu) / 2
                newY = (width - heightMenu) / 3
            }
            // In right-to-left locales the horizontal offset is negated.
            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == LayoutDirection.LTR) {
                menu.x = newX
            } else {
                menu.x = -newX
            }
            menu.y = newY

            // The pivot is put at the middle of the menu's size, which is the centre for scaling
            // and rotating the menu view.
            menu.pivotX = widthMenu / 2
            menu.pivotY = heightMenu / 2

            // The whole overlay grows from 30% to full size and fades in over 200 ms, and then the
            // show action is broadcast.
            val animatorX = ObjectAnimator.ofFloat(floatingView, "scaleX", 0.3f, 1.0f)
            val animatorY = ObjectAnimator.ofFloat(floatingView, "scaleY", 0.3f, 1.0f)
            val animatorAlpha = ObjectAnimator.ofFloat(floatingView, "alpha", 0.3f, 1.0f)
            val animator = AnimatorSet().apply {
                playTogether(animatorX, animatorY, animatorAlpha)
                duration = 200L
            }
            animator.start()

            localBroadcastManager.sendAction("ACTION_MENU_SHOW")
        }
    }

    fun hide() {
        // Calling hide before any show, or after the view has been removed, does nothing.
        val floatingView = this.floatingView ?: return

        val animatorX = ObjectAnimator.ofFloat(floatingView, "scaleX", 1.0f, 0.3f)
        val animatorY = ObjectAnimator.ofFloat(floatingView, "scaleY", 1.0f, 0.3f)
        // Alpha goes all the way to 0 here, unlike the 0.3 start used in show, so the overlay is
        // invisible before it is removed.
        val animatorAlpha = ObjectAnimator.ofFloat(floatingView, "alpha", 1.0f, 0.0f)
        val animator = AnimatorSet().apply {
            playTogether(animatorX, animatorY, animatorAlpha)
            duration = 200L
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // The view is removed only when the animation ends; the cancel callback does
                    // nothing, so a cancelled hide leaves the overlay in the window.
                    removeFloatingView(this@FloatingMenu)
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
        }

        animator.start()
    }

    /**
     * Each button id is mapped to an event log and a local broadcast action, and the outside
     * listener is always called after the switch, for every id.
     */
    private fun onMenuClick(view: View) {
        when (view.id) {
            R.id.tv_move -> {
                EventTracker.logger.log(RxRelay.EVENT_LIGHT_ENTER)
                localBroadcastManager.sendAction("ACTION_MENU_CLICK_PHOTO")
            }
            R.id.tv_close -> {
                EventTracker.logger.log(RxRelay.EVENT_FIND_LOCATION_ENTER)
                localBroadcastManager.sendAction("ACTION_MENU_CLICK_MOVE")
            }
            R.id.tv_search -> {
                // The search button is hidden and has no action of its own.
            }
            R.id.tv_setting -> {
                EventTracker.logger.log(RxRelay.EVENT_LIGHT_ENTER)
                openMainApp(view.context)
                localBroadcastManager.sendAction("ACTION_MENU_CLICK_SETTING")
            }
            R.id.tv_trans_all -> {
                // The synchronous broadcast is delivered to its receivers before this call
                // returns, so they run before the trans-all action is sent.
                localBroadcastManager.sendBroadcastSync(
                    Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_OPEN")
                )
                localBroadcastManager.sendAction("ACTION_MENU_CLICK_TRANS_ALL")
                // When the accessibility service is not running, a request is broadcast through
                // the application context; when it is running, the event is logged on the main
                // thread after 600 ms.
                coroutineScope.launch {
                    val ctx = context
                    if (!PermissionHelper.isAccessibilityServiceRunning(ctx)) {
                        LocalBroadcastManager.getInstance(ctx.applicationContext)
                            .sendBroadcast(Intent("action_broadcast_request_accessibility"))
                    } else {
                        mainHandler.postDelayed({
                            EventTracker.logger.log(RxRelay.EVENT_HIGHLIGHT_ENTER)
                        }, 600)
                    }
                }
            }
            R.id.ib_dict -> {
                localBroadcastManager.sendAction("ACTION_MENU_CLICK_DICT")
                EventTracker.logger.log(RxRelay.EVENT_LIGHT_ENTER)
            }
        }
        clickListener?.onClick(view)
    }

    companion object {
        private fun onBackgroundClick(view: View) {
            EventTracker.logger.log(RxRelay.EVENT_LIGHT_ENTER)
        }

        /**
         * Returning false leaves the touch unconsumed, so the view's own touch handling goes on
         * after this listener.
         */
        private fun onOutsideTouch(view: View, event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_OUTSIDE) {
                EventTracker.logger.log(RxRelay.EVENT_LIGHT_ENTER)
            }
            if (event.action == MotionEvent.ACTION_UP) {
                view.performClick()
            }

            return false
        }

        /**
         * The view is only removed and the field only cleared while the view is attached; a failed
         * removal is printed and the field is still set to null.
         */
        private fun removeFloatingView(floatingMenu: FloatingMenu) {
            val floatingView = floatingMenu.floatingView ?: return
            if (floatingView.isAttachedToWindow) {
                val windowManager = floatingView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                try {
                    windowManager.removeViewImmediate(floatingView)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                floatingMenu.floatingView = null
            }
        }
    }
}
