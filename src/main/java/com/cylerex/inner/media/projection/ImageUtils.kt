/*
 * Turns the first plane of a captured Image into an ARGB_8888 Bitmap, widened by the row padding
 * so the padded buffer copies in whole.
 */
package com.cylerex.inner.media.projection

import android.graphics.Bitmap
import android.media.Image
import app.debuglog.DebugLog

fun Image.toBitmap(): Bitmap {
    val plane = planes[0]
    val buffer = plane.buffer
    val pixelStride = plane.pixelStride
    val rowPadding = plane.rowStride - pixelStride * width
    // rowStride 含行填充，按像素换算后补到宽度上
    val newWidth = width + rowPadding / pixelStride
    DebugLog.logMessage(
        "toBitmap: newWidth = $newWidth, width = ${width}, height = ${height}"
    )
    return Bitmap.createBitmap(newWidth, height, Bitmap.Config.ARGB_8888).apply {
        copyPixelsFromBuffer(buffer)
    }
}
