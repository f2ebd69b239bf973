package app.floating

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Message
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.media.projection.ProjectionUtils
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.RxRelay
import com.cylerex.inner.overlay.view.FloatingContainer
import databinding.FloatingBinding
import floating.FloatingMenu
import floating.getScreenWidth
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.log.EventTracker
import core.AppContextHolder

class FloatingOverlay {

    companion object {

        val mApplication: Application get() = AppContextHolder.instance.mApplication

        //-----  界面UI
        private val floatingBinding by lazy {
            val ctw = ContextThemeWrapper(mApplication, R.style.Theme_MaterialComponents)
            FloatingBinding.inflate(LayoutInflater.from(ctw))
        }
        private val container: FloatingContainer by lazy { floatingBinding.root }
        private val handleImage by lazy { container.findViewById<ImageView>(R.id.floating_handle) }
        private val floatingImage by lazy { container.findViewById<ImageView>(R.id.floating) }
        private val windowManager by lazy { mApplication.getSystemService(Context.WINDOW_SERVICE) as WindowManager }

        //-----  状态
        val instanceLazy = lazy { OverlayFactory.create() }
        private val floatingMenu by lazy { FloatingMenu(mApplication) }
        private val overlayState by lazy { OverlayState(mApplication) }
        val projectionPackagesLazy = lazy { Collections.synchronizedSet(mutableSetOf<Any?>()) }
        // the packages whose screen is captured (MediaProjectionService keeps capturing while one is in front)
        val projectionPackages get() = projectionPackagesLazy.value
        private val mainScope by lazy { MainScope() }

        private fun playScaleAnimation() {
            val scaleXAnimator = ObjectAnimator.ofFloat(container, "scaleX", 0f, 1f)
            val scaleYAnimator = ObjectAnimator.ofFloat(container, "scaleY", 0f, 1f)
            AnimatorSet().apply {
                duration = 200
                playTogether(scaleXAnimator, scaleYAnimator)
                start()
            }
        }

        private fun showClipboardState() {
            handleImage.setImageResource(R.drawable.float_state_static_clipboard)
            handleImage.postDelayed({
                EventTracker.reset()
                if (EventTracker.stateHolder.detail.value == null) {
                    EventTracker.track(RxRelay.EVENT_LIGHT_ENTER)
                }
            }, 5000)
        }
    }

    fun show() {
        RxRelay.registerByEventBus(this)
        EventTracker.track(RxRelay.EVENT_DARK_ENTER)
    }

    fun hide() {
        EventTracker.track(RxRelay.EVENT_INVISIBLE_ENTER)
        RxRelay.unregisterByEventBus(this)
    }

    @Synchronized
    fun addWindowAsync() {
        Flowable.fromCallable {
            mApplication.createFloatingLayoutParams()
        }.subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            { params ->
                if (container.parent == null) {
                    try {
                        windowManager.addView(container, params)
                        playScaleAnimation()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }, { e -> e.printStackTrace() }
        )
    }

    fun showIdle() {
        handleImage.alpha = 0.5f

        container.run {
            if (parent == null) {
                addWindowAsync()
            }
        }
        handleImage.postDelayed({
            if (EventTracker.stateHolder.detail.value == RxRelay.EVENT_DARK_ENTER) {
                EventTracker.track(RxRelay.EVENT_IDLE_ENTER)
            }
        }, 3000)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    internal fun onNext(message: Message) {
        when (message.what) {
            RxRelay.EVENT_IDLE_ENTER -> {
                getScreenWidth(mApplication)
            }
            RxRelay.EVENT_LIGHT_ENTER -> {
                handleImage.setImageResource(R.drawable.float_state_static_light)
                handleImage.scaleType = ImageView.ScaleType.CENTER
                mApplication.resetFloatingState()
            }
            RxRelay.EVENT_DARK_ENTER -> {
                showIdle()
            }
            RxRelay.EVENT_DARK_EXIT -> {
                handleImage.alpha = 1.0f
            }
            RxRelay.EVENT_DETECT_ENTER -> {
                floatingImage.visibility = View.VISIBLE
                floatingImage.setImageResource(R.drawable.float_state_working_detecting)
                handleImage.visibility = View.INVISIBLE
                ProjectionUtils.requestCaptureScreen(mApplication)
            }
            RxRelay.EVENT_DETECT_EXIT -> {
                floatingImage.visibility = View.INVISIBLE
                handleImage.visibility = View.VISIBLE
                ProjectionUtils.release(mApplication)
            }
            RxRelay.EVENT_FIND_LOCATION_ENTER -> {
                handleImage.setImageResource(R.drawable.float_state_working_find_location)
            }
            RxRelay.EVENT_MENU_ENTER -> {
                mainScope.launch(Dispatchers.Main) {
                    floatingBinding.loading.visibility = View.VISIBLE
                }
                floatingMenu.show()
            }
            RxRelay.EVENT_MENU_EXIT -> {
                mainScope.launch(Dispatchers.Main) {
                    floatingBinding.loading.visibility = View.GONE
                }
                floatingMenu.hide()
            }
            RxRelay.EVENT_HIGHLIGHT_ENTER -> {
                handleImage.setImageResource(R.drawable.float_state_highlight)
                handleImage.alpha = 0.3f
                overlayState.startSetupMultiTranslate()
            }
            RxRelay.EVENT_HIGHLIGHT_EXIT -> {
                handleImage.alpha = 1.0f
                LocalBroadcastManager.getInstance(mApplication)
                    .sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
            }
            RxRelay.EVENT_INVISIBLE_ENTER -> {
                synchronized(this) {
                    if (EventTracker.stateHolder.window.state.value == null) {
                        if (container.isAttachedToWindow) {
                            windowManager.removeView(container)
                        }
                    } else if (container.isAttachedToWindow) {
                        // Shrinks from the current alpha value down to zero before removing the view
                        val scaleX = ObjectAnimator.ofFloat(container, "scaleX", container.alpha, 0f)
                        val scaleY = ObjectAnimator.ofFloat(container, "scaleY", container.alpha, 0f)
                        val listener = object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                if (container.isAttachedToWindow) {
                                    windowManager.removeView(container)
                                }
                            }
                        }
                        AnimatorSet().apply {
                            duration = 200
                            playTogether(scaleX, scaleY)
                            addListener(listener)
                            start()
                        }
                    }
                }
                mApplication.setFloatingVisible(false)
            }
            RxRelay.EVENT_COPY_ENTER -> {
                showClipboardState()
            }
        }
    }

}
