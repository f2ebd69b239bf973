package com.cylerex.inner.overlay.ocr

import android.graphics.Point
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.android.parcel.Parcelize

/**
 * 文本中的一行
 * 包括该行的角点列表
 */

@Parcelize
@Keep
@StabilityInferred(parameters = 0)
data class Line(var linePoint: List<Point>) : Parcelable
