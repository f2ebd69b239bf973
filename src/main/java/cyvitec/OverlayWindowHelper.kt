/*
 * Manages one loading overlay window shared by the whole process. showOverlay adds the cached
 * loading view through the WindowManager and starts an endlessly repeating vertical animation on
 * it. markOverlayDone only sets a tag on that view, and the animator's repeat listener removes the
 * overlay at the next cycle once the tag is present. hideOverlay clears the tag, cancels the
 * animator and detaches the view; it is also reached from the back key or from a failure while
 * showing. showNetworkError reports connectivity by toast.
 */
package cyvitec

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.net.ConnectivityManager
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnticipateInterpolator
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Toast
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.view.overlay.WrapConstraintLayout
import com.cylerex.open.global.GlobalTranslateApi

object OverlayWindowHelper {
    /**
     * Cached view, so that show, mark and hide all act on the same view; its tag under
     * R.id.mp_animation_view serves as the done flag.
     */
    @SuppressLint("StaticFieldLeak")
    private var cacheLoadView: View? = null
    /**
     * Running animator, kept so hideOverlay can cancel it; replaced each time showOverlay attaches
     * the view.
     */
    private var loadAnimator: Animator? = null

    /**
     * Returns the cached view and inflates it only on the first call; the themed context is built
     * on every call but is used only when inflating.
     */
    private fun getLoadView(context: Context): View {
        val themedContext = ContextThemeWrapper(context, R.style.Theme_MaterialComponents)
        cacheLoadView?.let { return it }
        return LayoutInflater.from(themedContext).inflate(R.layout.gt_mp_layout_loading, null)
                .also { cacheLoadView = it }
    }

    internal fun showOverlay(context: Context) {
        val wm: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases fall
        // back to TYPE_PHONE.
        var overlayType: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        val params = WindowManager.LayoutParams(
                overlayType,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM // 键盘焦点，输入法接收焦点，优先级高于FLAG_NOT_FOCUSABLE
                        or WindowManager.LayoutParams.FLAG_DIM_BEHIND
                        or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                PixelFormat.TRANSLUCENT
        )
        // 背景黑暗 0.0f 完全透明; 1.0f 完全不透明
        params.dimAmount = 0f
        // 窗口 左 上坐标
        params.x = 0
        params.y = 0

        try {
            // The view is added and a new animator started only when the view is not attached yet,
            // so a repeated call while showing adds nothing twice; the back-key listener below is
            // still set each time.
            if (getLoadView(context).parent == null) {
                wm.addView(getLoadView(context), params)
                val targetView = getLoadView(context).findViewById<View>(R.id.mp_animation_view)
                val displayMetrics = context.applicationContext.resources.displayMetrics
                val height = displayMetrics.heightPixels.toFloat()
                // Moves the animation view from 400 px above its place down by the screen height
                // and restarts every 2000 ms; on a 2000 px tall screen it travels 2400 px per
                // cycle.
                ObjectAnimator.ofFloat(targetView, "translationY", -400f, height).apply {
                    repeatMode = ValueAnimator.RESTART
                    repeatCount = ValueAnimator.INFINITE
                    duration = 2000
                    interpolator = createInterpolator()
                }.run {
                    loadAnimator = this
                    start()
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator?) {
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        override fun onAnimationRepeat(animation: Animator?) {
                            // 已标记翻译结束时，移除Loading弹框
                            if (getLoadView(context).getTag(R.id.mp_animation_view) != null) {
                                hideOverlay(context)
                            }
                        }
                    })
                }
            }
            val loadView = getLoadView(context)
            // Only WrapConstraintLayout offers setOnKeyCustomListener; returning true consumes the
            // back key, and other keys pass on.
            if (loadView is WrapConstraintLayout) {
                // 返回键时，关闭翻译loading Overlay界面
                loadView.setOnKeyCustomListener(object : View.OnKeyListener {
                    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            hideOverlay(context)
                            return true
                        }
                        return false
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure while adding or animating removes whatever was already attached.
            hideOverlay(context)
        } finally {
            // Runs whether the view was newly added, already showing or failed to show.
            GlobalTranslateApi.translateDoneState()
        }
    }

    private fun createInterpolator(): TimeInterpolator {
        // The remainder picks one of eight interpolators; 13 gives 5, a bounce. A negative type
        // gives a negative remainder, which falls to the linear else branch.
        return when (GlobalTranslateApi.animationType % 8) {
            0 -> LinearInterpolator()
            1 -> AccelerateDecelerateInterpolator()
            2 -> AccelerateInterpolator()
            3 -> AnticipateInterpolator()
            4 -> AnticipateOvershootInterpolator()
            5 -> BounceInterpolator()
            6 -> DecelerateInterpolator()
            7 -> OvershootInterpolator()
            else -> LinearInterpolator()
        }
    }

    internal fun showNetworkError(context: Context, isShowNetworkErrorDialog: Boolean) {
        // When the flag is true this returns at once, with no toast and no translateDoneState
        // call.
        if (isShowNetworkErrorDialog) return
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // A connected network gets the gt_network_unavailable text; an available but unconnected
        // network, or no active network, gets gt_network_error.
        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable) {
            if (activeNetworkInfo.isConnected) {
                Toast.makeText(context, R.string.gt_network_unavailable, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, R.string.gt_network_error, Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(context, R.string.gt_network_error, Toast.LENGTH_LONG).show()
        }
        GlobalTranslateApi.translateDoneState()
    }

    internal fun hideOverlay(context: Context) {
        try {
            // The done mark is cleared first, so that a later showOverlay does not remove itself
            // at its first repeat.
            getLoadView(context).setTag(R.id.mp_animation_view, null)
            // Cancelling stops further repeats, so the repeat listener cannot call back into this
            // method again.
            loadAnimator?.cancel()
            loadAnimator = null
            val wm: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // The parent check skips removal when the view is not attached; removeViewImmediate
            // detaches it at once.
            if (getLoadView(context).parent != null) {
                wm.removeViewImmediate(getLoadView(context))
            }
            val loadView = getLoadView(context)
            if (loadView is WrapConstraintLayout) {
                // Drops the key listener, which captured the context given to showOverlay.
                loadView.setOnKeyCustomListener(null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only sets the mark. If the overlay is not showing, the mark stays until hideOverlay clears
     * it, and a later showOverlay would hide itself at its first repeat.
     */
    internal fun markOverlayDone(context: Context) {
        try {
            // 标记翻译已结束，动画下次重复时移除Loading弹框
            getLoadView(context).setTag(R.id.mp_animation_view, "mark")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
