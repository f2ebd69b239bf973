/*
 * Returns the window manager system service obtained from the container's context, cast to
 * WindowManager.
 */
package com.cylerex.inner.overlay.view

import android.content.Context.WINDOW_SERVICE
import android.view.WindowManager

class WindowManagerProvider(val container: FloatingContainer) : ()->Any {
    override fun invoke(): Any {
        return container.context.getSystemService(WINDOW_SERVICE) as WindowManager
    }
}
