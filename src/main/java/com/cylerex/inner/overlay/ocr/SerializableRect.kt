package com.cylerex.inner.overlay.ocr

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

/**
 * 文本块的外接矩形（屏幕像素），可随识别结果一起序列化/传递
 */
@Parcelize
@Keep
data class SerializableRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int
) : Parcelable
