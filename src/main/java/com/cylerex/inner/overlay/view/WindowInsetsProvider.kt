package com.cylerex.inner.overlay.view

import androidx.core.view.WindowInsetsCompat

object WindowInsetsProvider : ()->Any {
    override fun invoke(): Any {
        val build = WindowInsetsCompat.Builder().build()
        val consumeDisplayCutout = build.consumeDisplayCutout()
        val consumeStableInsets = consumeDisplayCutout.consumeStableInsets()
        val consumeSystemWindowInsets = consumeStableInsets.consumeSystemWindowInsets()
        return consumeSystemWindowInsets
    }
}
