/*
 * Two stateless bitmap helpers: one crops a rectangle clamped to the source bounds and returns a
 * new bitmap or null, and the other shrinks a bitmap to a tenth of its size and blurs that small
 * copy with a RenderScript intrinsic.
 */
package app.melbevia

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.Log
import app.debuglog.DebugLog

object BitmapUtils {

    private val TAG: String = "SkyCar"

    /**
     * The requested size is clamped to what fits right of x and below y. For example, a 1080x2400
     * bitmap cropped at y = 80 with height 2400 gets height 2320. The method returns null when the
     * clamped width or height is zero or negative, for instance when x is at or past the right
     * edge.
     */
    fun cropBitmap(bitmap: Bitmap, x: Int, y: Int, wantedWidth: Int, wantedHeight: Int): Bitmap? {
        val w = bitmap.width
        val h = bitmap.height
        var width = wantedWidth
        var height = wantedHeight
        if (w - x < width) {
            width = w - x
        }
        if (h - y < height) {
            height = h - y
        }

        // After the clamping above, the first two checks always hold, so only the positive-size
        // checks can fail.
        if (w - x >= width && h - y >= height && width > 0 && height > 0) {
            if (DebugLog.enabled) {
                Log.i("Hi-GT_$TAG", "cropBitmap, x = $x, y = $y, width = $width, height = $height", null)
            }
            // A null matrix with filtering off copies the pixels unscaled.
            val cropBitmap =
                Bitmap.createBitmap(bitmap, x, y, width, height, null, false)
            bitmap.isRecycled
            return cropBitmap
        } else {
            val error =
                "cropBitmap failed!!! w = $w, h = $h, w-x=${w - x}, width = $width; h-y=${h - y}," +
                        " height = $height"
            Log.e("Hi-GT_$TAG", error, null)
            return null
        }
    }

    const val SCALE_FACTOR = 0.1f // 缩放比例
    const val BLUR_RADIUS = 25F // 模糊半径

    /**
     * The method returns null if either argument is null. The blur runs on a 10% copy, so a
     * 1080x2400 input gives a 108x240 result that stays at that reduced size. Shrinking first
     * makes the 25-pixel radius, the largest ScriptIntrinsicBlur accepts, cover ten times as much
     * of the original image.
     */
    fun blurBitmap(context: Context?, bitmap: Bitmap?): Bitmap? {
        if (bitmap == null || context == null) {
            return null
        }
        // 计算缩小后的尺寸
        val scaledWidth = Math.round(bitmap.width * SCALE_FACTOR)
        val scaledHeight = Math.round(bitmap.height * SCALE_FACTOR)

        // 创建一个缩小的 bitmap
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false)

        // 创建一个 Bitmap 用于存储模糊后的结果
        val result = Bitmap.createBitmap(scaledBitmap)

        // 初始化 RenderScript
        val rs = RenderScript.create(context)
        // 创建 ScriptIntrinsicBlur 实例
        val  blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))

        // 创建输入和输出 Allocation 对象
        val  inputAllocation = Allocation.createFromBitmap(rs, scaledBitmap)
        val outputAllocation = Allocation.createFromBitmap(rs, result)

        // 设置模糊半径
        blurScript.setRadius(BLUR_RADIUS)

        // 设置输入 Allocation
        blurScript.setInput(inputAllocation)

        // 执行模糊操作
        blurScript.forEach(outputAllocation)

        // 将结果复制到输出Bitmap
        outputAllocation.copyTo(result)
        // These release the native RenderScript objects. The result bitmap keeps its pixels
        // because copyTo has already run.
        inputAllocation.destroy()
        outputAllocation.destroy()
        blurScript.destroy()
        rs.destroy()

        bitmap.isRecycled

        return result
    }
}
