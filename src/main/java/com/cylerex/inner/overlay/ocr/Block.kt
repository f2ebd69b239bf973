package com.cylerex.inner.overlay.ocr

import android.graphics.Point
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.android.parcel.Parcelize

/**
 * 一个文本或一组相关文本
 * 包括整个文本块
 * 和每个Line的Lines列表
 */

@Parcelize
@Keep
@StabilityInferred(parameters = 0)
data class Block(val text: String,
                 val rect: SerializableRect,
                 var blockCorners: List<Point>,
                 var lines: List<Line>
) : Parcelable
