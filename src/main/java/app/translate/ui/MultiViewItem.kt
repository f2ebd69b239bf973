/*
 * Parcelable record pairing one source text and its screen rectangle with a translation that is
 * filled in afterwards.
 */
package app.translate.ui

import android.graphics.Rect
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MultiViewItem(
    val text: String,
    var translation: String?,
    val translateStatus: Int,
    val rect: Rect,
    val pkg: String?,
) : Parcelable
