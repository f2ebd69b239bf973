// Stand-in for the host's screen (com.transsion.smartpanel.utils.ScreenshotHelper, looked up by
// reflection in screenshot/ScreenshotCapture.kt): the screen image is the PNG file named by the
// system property "gt.screen.png" (else env GT_SCREEN_PNG); no file -> null.
package com.transsion.smartpanel.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.util.Log
import java.io.File

class ScreenshotHelper private constructor() {

    fun takeScreenshot(context: Context, rect: Rect?): Bitmap? {
        val path = System.getProperty("gt.screen.png") ?: System.getenv("GT_SCREEN_PNG")
        if (path.isNullOrEmpty() || !File(path).isFile) {
            Log.w("Hi-GT_Stub", "takeScreenshot, no screen image: $path")
            return null
        }
        return BitmapFactory.decodeFile(path)
    }

    companion object {
        private val shared by lazy { ScreenshotHelper() }

        @JvmStatic
        fun getInstance(): ScreenshotHelper = shared
    }
}
