package app.melbevia

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.IBinder
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager
import app.debuglog.DebugLog
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object ScreenCapture {
    /**
     * 提取系统 API
     */
    @JvmStatic
    fun findMethod(
            clazz: Class<*>?, name: String?, vararg parameterTypes: Class<*>
    ): Method? {
        if (clazz == null) return null

        for (method in clazz.methods) {
            if (TextUtils.equals(method.name, name)) {
                try {
                    val m: Method = clazz.getMethod(name, *parameterTypes)
                    m.isAccessible = true
                    return m
                } catch (e: NoSuchMethodException) {
                    e.printStackTrace()
                }
            }
        }
        for (method in clazz.declaredMethods) {
            if (TextUtils.equals(method.name, name)) {
                try {
                    val m: Method = clazz.getDeclaredMethod(name, *parameterTypes)
                    m.isAccessible = true
                    return m
                } catch (e: NoSuchMethodException) {
                    e.printStackTrace()
                }
            }
        }

        return null
    }

    /**
     * 截图(Android Q以上, 可能会失败)
     */
    @JvmStatic
    fun captureDisplay(width: Int, height: Int): Bitmap? {
        // step1: 获取DisplayToken
        var cls: Class<*>? = null
        try {
            cls = Class.forName("android.view.SurfaceControl")
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        DebugLog.logScreen("screenshotQ, cls:" + (cls != null))

        // step1.1: 尝试1
        var displayToken: IBinder? = null
        var invokeResult: Any? = null

        var method = findMethod(cls, "getPhysicalDisplayIds")
        invokeResult = try {
            if (method != null) method.invoke(null) else null
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            null
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            null
        }
        var displayId: Long = 0
        if (invokeResult is LongArray && invokeResult.size > 0) displayId = invokeResult[0]

        // 参数类型为包装类 Long
        method = findMethod(cls, "getPhysicalDisplayToken", java.lang.Long::class.java)
        invokeResult = try {
            if (method != null) method.invoke(null, cls, displayId) else null
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            null
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            null
        }
        if (invokeResult is IBinder) {
            displayToken = invokeResult
        }
        DebugLog.logScreen("getDisplayToken, getPhysicalDisplayToken:" + (displayToken != null))
        if (displayToken == null) {
            // step1.2: 尝试2
            val createDisplayMethod = findMethod(cls, "createDisplay", String::class.java, java.lang.Boolean.TYPE)
            try {
                invokeResult = if (createDisplayMethod != null) createDisplayMethod.invoke(null, "scrcpy", Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) else null
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
                invokeResult = null
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
                invokeResult = null
            }
            if (invokeResult is IBinder) {
                displayToken = invokeResult
            }
            DebugLog.logScreen("getDisplayToken, createDisplay:" + (displayToken != null))
            if (displayToken == null) {
                val getInternalDisplayTokenMethod = findMethod(cls, "getInternalDisplayToken")
                invokeResult = null
                var e: ReflectiveOperationException? = null
                try {
                    if (getInternalDisplayTokenMethod != null) invokeResult = getInternalDisplayTokenMethod.invoke(null)
                } catch (e1: IllegalAccessException) {
                    e = e1
                } catch (e1: InvocationTargetException) {
                    e = e1
                }

                if (e != null) {
                    e.printStackTrace()
                } else {
                    if (invokeResult is IBinder) {
                        displayToken = invokeResult
                    }
                }

                DebugLog.logScreen("getDisplayToken, getInternalDisplayToken:" + (displayToken != null))
            }
        }
        DebugLog.logScreen("screenshotQ, getDisplayToken:" + (displayToken != null))
        if (displayToken == null) {
            return null
        }

        // step2: 创建DisplayCaptureArgs.Builder
        var displayCaptureArgs: Any? = null
        try {
            @SuppressLint("PrivateApi")
            val displayCaptureArgsBuilderClass = Class.forName("android.view.SurfaceControl\$DisplayCaptureArgs\$Builder")
            val displayCaptureArgsBuilderConstructor = displayCaptureArgsBuilderClass.getConstructor(IBinder::class.java)
            val displayCaptureArgsBuilderObj = displayCaptureArgsBuilderConstructor.newInstance(displayToken)

            // step2.1: 设置截图宽度和高度
            val setSize = findMethod(displayCaptureArgsBuilderClass, "setSize", Integer.TYPE, Integer.TYPE)
            if (setSize != null) {
                setSize.invoke(displayCaptureArgsBuilderObj, width, height)
            }

            // step2.2: 设置转换方式
            val setUseIdentityTransform = findMethod(displayCaptureArgsBuilderClass, "setUseIdentityTransform", java.lang.Boolean.TYPE)
            if (setUseIdentityTransform != null) {
                setUseIdentityTransform.invoke(displayCaptureArgsBuilderObj, true)
            }

            // step2.3: 构建DisplayCaptureArgs
            val buildMethod = findMethod(displayCaptureArgsBuilderClass, "build")
            displayCaptureArgs = if (buildMethod != null) buildMethod.invoke(displayCaptureArgsBuilderObj) else null
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            displayCaptureArgs = null
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
            displayCaptureArgs = null
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            displayCaptureArgs = null
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            displayCaptureArgs = null
        } catch (e: InstantiationException) {
            e.printStackTrace()
            displayCaptureArgs = null
        }
        DebugLog.logScreen("screenshotQ, createBuilder:" + (displayCaptureArgs != null))
        if (displayCaptureArgs == null) {
            return null
        }

        // step3: 进行截图
        val captureDisplayMethod = findMethod(cls, "captureDisplay", displayCaptureArgs.javaClass)
        var screenshotBuffer: Any? = null
        var e: ReflectiveOperationException? = null
        try {
            if (captureDisplayMethod != null) screenshotBuffer = captureDisplayMethod.invoke(null, displayCaptureArgs)
        } catch (e1: IllegalAccessException) {
            e1.printStackTrace()
            screenshotBuffer = null
        } catch (e1: InvocationTargetException) {
            e1.printStackTrace()
            screenshotBuffer = null
        }
        DebugLog.logScreen("screenshotQ, captureDisplay:" + (screenshotBuffer != null))
        if (screenshotBuffer == null) {
            return null
        }

        // step4: 获取Bitmap
        val asBitmapMethod = findMethod(screenshotBuffer.javaClass, "asBitmap")
        var obj: Any? = null
        try {
            if (asBitmapMethod != null) obj = asBitmapMethod.invoke(screenshotBuffer)
        } catch (e1: IllegalAccessException) {
            e = e1
        } catch (e1: InvocationTargetException) {
            e = e1
        }

        var bitmap: Bitmap? = null
        if (e != null) {
            e.printStackTrace()
        } else {
            if (obj is Bitmap) {
                bitmap = obj
            }
        }
        DebugLog.logScreen("screenshotQ, asBitmap:" + (bitmap != null))
        return bitmap
    }

    /**
     * 截图(Android Q以下, 可能会失败)
     */
    @JvmStatic
    fun captureLow(width: Int, height: Int): Bitmap? {
        // step1: 获取(隐藏)SurfaceControl类
        var cls: Class<*>? = null
        try {
            cls = Class.forName("android.view.SurfaceControl")
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        DebugLog.logScreen("screenshotLow, cls:" + (cls != null))

        // step2: 获取(隐藏)screenshot方法
        val method = findMethod(cls, "screenshot", Integer.TYPE, Integer.TYPE)
        DebugLog.logScreen("screenshotLow, method:" + (method != null))
        if (method == null) return null
        method.isAccessible = true

        // step3: 调用screenshot方法进行截图
        try {
            val bmObj = method.invoke(null, width, height)
            DebugLog.logScreen("screenshotLow, bmObj:" + (bmObj != null))
            return if (bmObj is Bitmap) bmObj else null
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            return null
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * 获取屏幕尺寸
     */
    @JvmStatic
    fun getScreenRect(context: Context): Rect {
        // 获取屏幕宽度、高度
        val width = context.resources.displayMetrics.widthPixels
        var height: Int
        try {
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val point = Point()
            wm.defaultDisplay.getRealSize(point)
            height = point.y
        } catch (e: Exception) {
            Log.w("Hi-GT_SkyCar", "getHeight", e)
            height = context.resources.displayMetrics.heightPixels
        }

        return Rect(0, 0, width, height)
    }
}
