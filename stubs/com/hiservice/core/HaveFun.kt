// Stand-in for the maker's cloud OCR + translation client (com.hiservice): the client handle.
// Its work (OCR, translation) is in com.hiservice.textrecognize / com.hiservice.translate,
// which hand on to Debian's tesseract and apertium.
package com.hiservice.core

import android.content.Context
import android.util.Log

class HaveFun private constructor(
    val context: Context,
    val appKey: String,
    val appSecret: String,
) {
    companion object {
        @JvmStatic
        fun initialization(context: Context, appKey: String, appSecret: String): HaveFun? {
            Log.i("Hi-GT_Stub", "HaveFun.initialization, appKey given: ${appKey.isNotEmpty()}")
            return HaveFun(context.applicationContext ?: context, appKey, appSecret)
        }
    }
}
