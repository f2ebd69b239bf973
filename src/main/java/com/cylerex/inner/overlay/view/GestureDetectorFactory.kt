/*
 * Builds a gesture detector that reports the container's touches to its touch helper.
 */
package com.cylerex.inner.overlay.view

import android.view.GestureDetector

class GestureDetectorFactory(val container : FloatingContainer) : ()->Any {
    override fun invoke(): Any {
        return  GestureDetector(container.context,container.touchHelper)
    }
}
