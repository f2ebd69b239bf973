/*
 * Wraps the container's layout rect in a new single-element mutable list.
 */
package com.cylerex.inner.overlay.view

import kotlin.collections.arrayListOf

class LayoutRectListProvider(val container : FloatingContainer) : ()->Any {
    override fun invoke(): Any {
        return arrayListOf(container.layoutRect)
    }
}
