/*
 * Creates a new TranslateOverlay for the container's context on each call.
 */
package com.cylerex.inner.overlay.view

import translate.overlay.TranslateOverlay

class TranslateOverlayFactory(val container:FloatingContainer):()->Any {
    override fun invoke(): Any {
        return TranslateOverlay(container.context)
    }
}
