/*
 * Builds default window insets and returns a copy with display cutout, stable and system window
 * insets all consumed.
 */
package com.cylerex.inner.overlay.view

import androidx.core.view.WindowInsetsCompat

object WindowInsetsProvider : ()->Any {
    override fun invoke(): Any {
        val insets = WindowInsetsCompat.Builder().build()
        val consumeDisplayCutout = insets.consumeDisplayCutout()
        val consumeStableInsets = consumeDisplayCutout.consumeStableInsets()
        return consumeStableInsets.consumeSystemWindowInsets()
    }
}
