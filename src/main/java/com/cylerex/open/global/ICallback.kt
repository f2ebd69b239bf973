package com.cylerex.open.global

import androidx.annotation.Keep

/**
 * The embedding app's listener for GlobalTranslateApi's result codes.
 */
@Keep
interface ICallback {
    fun callback(code: Int, msg: String?)
}
