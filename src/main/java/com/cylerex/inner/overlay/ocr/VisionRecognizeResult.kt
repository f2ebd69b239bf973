/*
 * Parcelable OCR result carrying a status code, a message and the recognized text blocks.
 */
package com.cylerex.inner.overlay.ocr

import android.os.Parcelable
import androidx.annotation.Keep
import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Contextual

@Keep
@Parcelize
@StabilityInferred(parameters = 0)
data class VisionRecognizeResult(var code: Int, var msg: String, var blocks: List<Block>) : Parcelable {
    /**
     * Declared outside the constructor, so Parcelize and data-class equality leave it out, and it
     * resets to its default after unparceling.
     */
    var isSuccess: Boolean = true

    @Contextual
    var throws: Exception? = null
}
