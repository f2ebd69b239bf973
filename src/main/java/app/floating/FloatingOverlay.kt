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
        val bindingLazy = lazy { OverlayFactory.create() }
        private val floatMenuRelayLazy by lazy { FloatingMenu(mApplication) }
        private val overlayRelayLazy by lazy { OverlayState(mApplication) }
        val listenerSetLazy = lazy { Collections.synchronizedSet(mutableSetOf<Any?>()) }
        // the packages whose screen is captured (MediaProjectionService keeps capturing while one is in front)
        val projectionPackages get() = listenerSetLazy.value
        private val mainScopeLazy by lazy { MainScope() }

        private fun playScaleAnimation() {
            val containerImgZero = ObjectAnimator.ofFloat(container, "scaleX", 0f, 1f)
            val containerImgOne = ObjectAnimator.ofFloat(container, "scaleY", 0f, 1f)
            AnimatorSet().apply {
                duration = 200
                playTogether(containerImgZero, containerImgOne)
                start()
            }
        }

        private fun showClipboardState() {
            handleImage.setImageResource(R.drawable.float_state_static_clipboard)
            handleImage.postDelayed({
                EventTracker.reset()
                if (EventTracker.stateHolder.detail.value == null) {
                    EventTracker.track(110)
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
                EventTracker.track(100)
            }
        }, 3000)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    internal fun onNext(message: Message) {
        when (message.what) {
            100 -> {
                getScreenWidth(mApplication)
            }
            110 -> {
                handleImage.setImageResource(R.drawable.float_state_static_light)
                handleImage.scaleType = ImageView.ScaleType.CENTER
                mApplication.resetFloatingState()
            }
            120 -> {
                showIdle()
            }
            121 -> {
                handleImage.alpha = 1.0f
            }
            130 -> {
                floatingImage.visibility = View.VISIBLE
                floatingImage.setImageResource(R.drawable.float_state_working_detecting)
                handleImage.visibility = View.INVISIBLE
                ProjectionUtils.requestCaptureScreen(mApplication)
            }
            131 -> {
                floatingImage.visibility = View.INVISIBLE
                handleImage.visibility = View.VISIBLE
                ProjectionUtils.release(mApplication)
            }
            140 -> {
                handleImage.setImageResource(R.drawable.float_state_working_find_location)
            }
            150 -> {
                mainScopeLazy.launch(Dispatchers.Main) {
                    floatingBinding.loading.visibility = View.VISIBLE
                }
                floatMenuRelayLazy.show()
            }
            151 -> {
                mainScopeLazy.launch(Dispatchers.Main) {
                    floatingBinding.loading.visibility = View.GONE
                }
                floatMenuRelayLazy.hide()
            }
            160 -> {
                handleImage.setImageResource(R.drawable.float_state_highlight)
                handleImage.alpha = 0.3f
                overlayRelayLazy.startSetupMultiTranslate()
            }
            161 -> {
                handleImage.alpha = 1.0f
                LocalBroadcastManager.getInstance(mApplication)
                    .sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"))
            }
            170 -> {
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
            180 -> {
                showClipboardState()
            }
        }
    }

}
