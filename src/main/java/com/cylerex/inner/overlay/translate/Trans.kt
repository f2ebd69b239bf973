/*
 * Data holder for one translation request: the text, a target language and an optional source
 * language. Its mutable result is declared outside the constructor, so equals, hashCode and copy
 * ignore it.
 */
package com.cylerex.inner.overlay.translate

import androidx.annotation.Keep

@Keep
data class Trans(val from: String? = null, val to: String, val text: String) {
    var result: TransResult? = null

    data class TransResult(
        @JvmField val code: Int = FAILURE,
        @JvmField val text: String? = null,
        @JvmField val detail: String? = null,
        @JvmField val phonetic: String? = null,
        @JvmField val success: Boolean = false,
        @JvmField val extra: String? = null,
    ) {
        /**
         * Calls Any.toString, so the output shows the class name and hash instead of the field
         * values.
         */
        override fun toString(): String = super.toString()
    }

    companion object {
        const val SUCCESS = 0
        const val FAILURE = -1
    }
}
