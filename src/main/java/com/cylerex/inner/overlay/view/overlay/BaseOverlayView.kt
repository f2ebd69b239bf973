package com.cylerex.inner.overlay.view.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout

/**
 * Root of the point-translation card (gt_layout_content_view): hands the back key to the
 * listener set by the overlay; the listener's answer says whether the key was consumed.
 */
class BaseOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var onBackClickListener: (() -> Boolean)? = null

    fun setOnBackClickListener(listener: () -> Boolean) {
        onBackClickListener = listener
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val listener = onBackClickListener
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && listener != null) {
            return listener()
        }
        return super.dispatchKeyEvent(event)
    }
}
