package com.cylerex.overlay.lib.float_

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Rounded-rectangle outline of [radius] px over the whole view (result boxes' corners and shadow).
 */
class MyViewOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}

/** Gives [view] the outline of [provider] and clips its content to it. */
fun outline(provider: ViewOutlineProvider, view: View) {
    view.outlineProvider = provider
    view.clipToOutline = true
}
