/*
 * Inflates a fresh rect layout with the application context and no parent, so the caller has to
 * attach it.
 */
package com.cylerex.inner.overlay.view

import android.view.LayoutInflater
import com.cylerex.inner.overlay.R

class RectViewInflater(val container : FloatingContainer) : ()->Any {
    override fun invoke(): Any  {
        return LayoutInflater.from(container.context.applicationContext).inflate(R.layout.gt_layout_rect_view,null)
    }
}
