/*
 * Looks up the view with id floating inside the container.
 */
package com.cylerex.inner.overlay.view

import android.view.View
import com.cylerex.inner.overlay.R

class FloatingViewProvider(val container:FloatingContainer) : ()->Any {
    override fun invoke(): Any {
        return container.findViewById<View>(R.id.floating)
    }
}
