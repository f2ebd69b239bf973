// Stand-in for the translator app's logger (com.zaz.translate.log): a plain android.util.Log line.
package com.zaz.translate.log

import android.util.Log

fun log(isError: Boolean = false, tag: String, message: String) {
    if (isError) Log.e("Hi-GT_$tag", message) else Log.d("Hi-GT_$tag", message)
}
