package com.cylerex.inner.overlay.view.wheel

import android.content.Context
import android.util.AttributeSet
import android.view.View
import kotlinx.coroutines.channels.Channel

/**
 * Wheel picker view of [T] items; events for it are sent through [eventChannel], which is
 * closed once the view leaves its window.
 */
open class GTWheelView<T> @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    val eventChannel = Channel<Int>(Channel.UNLIMITED)

    override fun onDetachedFromWindow() {
        eventChannel.close()
        super.onDetachedFromWindow()
    }
}
