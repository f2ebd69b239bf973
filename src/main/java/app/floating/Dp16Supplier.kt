/*
 * Reads the gt_dp16 dimension, in pixels, from the state's context resources.
 */
package app.floating

import com.cylerex.inner.overlay.R

class Dp16Supplier(private val outer: OverlayState) : () -> Float {
    override fun invoke(): Float = outer.context.resources.getDimension(R.dimen.gt_dp16)
}
