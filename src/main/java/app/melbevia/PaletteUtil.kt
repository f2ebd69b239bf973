package app.melbevia

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette

object PaletteUtil {
    // 根据 Bitmap 主色亮度返回对比色
    @JvmStatic
    fun contrastColor(bitmap: Bitmap): Int {
        val palette = Palette.from(bitmap)
            .clearFilters()
            .generate()


        val dominantColor = palette.getDominantColor(Color.GRAY)

        Log.i("SkyFull", "dominantColor:$dominantColor")
        Log.i("SkyFull", "calculateLuminance:${ColorUtils.calculateLuminance(dominantColor)}")

        return if(ColorUtils.calculateLuminance(dominantColor) >= 0.5)
            Color.BLACK
        else
            Color.WHITE
    }

}
