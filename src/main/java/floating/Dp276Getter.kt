/*
 * Reads the gt_dp276 dimension, in pixels, from the menu's context resources.
 */
package floating

import com.cylerex.inner.overlay.R

internal class Dp276Getter(val outer: FloatingMenu) : () -> Float {
    override fun invoke(): Float = outer.context.resources.getDimension(R.dimen.gt_dp276)
}
