/*
 * Reports, as a callable object, whether the default locale lays text out right to left.
 */
package com.cylerex.inner.media.projection.ui

import android.text.TextUtils
import android.view.View
import java.util.Locale

object IsRtlLayout : () -> Boolean {
    override fun invoke(): Boolean =
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
}
