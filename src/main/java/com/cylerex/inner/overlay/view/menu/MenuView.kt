package com.cylerex.inner.overlay.view.menu

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Root of the floating menu (gt_layout_floating_menu): hands the back key to the listener set by
 * FloatingMenu.
 */
class MenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private var onBackClickListener: View.OnClickListener? = null

    fun setOnBackClickListener(listener: View.OnClickListener) {
        onBackClickListener = listener
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val listener = onBackClickListener
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && listener != null) {
            listener.onClick(this)
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
