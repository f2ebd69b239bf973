/*
 * Moves the floating container by how far the finger travelled since the last recorded raw touch
 * point.
 */
package com.cylerex.inner.overlay.view

import android.view.MotionEvent

class DragMoveAction(val event:MotionEvent, val container:FloatingContainer) : ()->Unit {
    override fun invoke() {
        val rawX = event.rawX
        val rawY = event.rawY
        val movedX = rawX - container.rawDownX
        val movedY = rawY - container.rawDownY
        container.floatX = container.floatX + movedX
        container.floatY = container.floatY + movedY
        // Resetting the anchor keeps each step incremental: raw X 100, then 110, then 125 adds 10,
        // then 15.
        container.rawDownX = rawX
        container.rawDownY = rawY
        container.updateLayoutPosition()
    }
}
