package com.cylerex.inner.overlay.view.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Root of the loading overlay (gt_mp_layout_loading): hands key events to the listener set by
 * OverlayWindowHelper (the back key closes the overlay); the listener's answer says whether the
 * key was consumed.
 */
class WrapConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private var onKeyCustomListener: View.OnKeyListener? = null

    fun setOnKeyCustomListener(listener: View.OnKeyListener?) {
        onKeyCustomListener = listener
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val listener = onKeyCustomListener
        if (listener != null && event.action == KeyEvent.ACTION_UP && listener.onKey(this, event.keyCode, event)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
