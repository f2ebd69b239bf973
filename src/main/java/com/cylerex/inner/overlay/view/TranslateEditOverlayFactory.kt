/*
 * Creates a new TranslateEditOverlay from the container's context and local handler on each call.
 */
package com.cylerex.inner.overlay.view

import translate.overlay.TranslateEditOverlay

class TranslateEditOverlayFactory(val container : FloatingContainer) : ()->Any {
    override fun invoke(): Any {
        return TranslateEditOverlay(
            container.context,
            container.localHandler
        )
    }
}
