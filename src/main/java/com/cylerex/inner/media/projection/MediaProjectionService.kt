/*
 * Captures the screen into a one-image ImageReader through a MediaProjection virtual display, and
 * runs text recognition on the captured frames. ACTION_START makes the service foreground and
 * posts startProjection to the projection thread. That thread tears down any earlier capture,
 * builds the reader and display, and schedules onNewImage for the first frame. A bound client uses
 * MediaProjectionBinder to recognize the latest frame synchronously and then hit-test its text
 * blocks by coordinates. Failures are posted to the main thread to hide the overlay and end the
 * translation state. Delayed MSG_* messages go to timeTickHandler, and each is queued only if one
 * is not already pending.
 */
package com.cylerex.inner.media.projection

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import androidx.annotation.Keep
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.debuglog.DebugLog
import app.floating.FloatingOverlay
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.ocr.Block
import com.cylerex.inner.overlay.ocr.VisionRecognizeResult
import com.cylerex.open.global.GlobalTranslateApi
import cyvitec.OverlayWindowHelper
import app.melbevia.ScreenTranslator
import java.util.Locale

class MediaProjectionService : Service() {

    companion object {
        private const val TAGS = "Service"
        private const val PACKAGE_CHANGE = "com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED"
        private const val ACTION_START = "action_start_media_projection"
        private const val ACTION_DETECT_START = "action_detect_text_start"
        private const val ACTION_DETECT_STOP = "action_detect_text_stop"
        private const val ACTION_CAPTURE_SNAPSHOT = "action_capture_snapshot"
        private const val ACTION_REMOVE_OVERLAY = "action_remove_overlay"
        private const val MEDIA_PROJECTION_CHANNEL_ID = "media_projection_channel_id"
        private const val MEDIA_PROJECTION_CHANNEL_NAME = "media_projection_channel_name"
        private const val MEDIA_PROJECTION_NOTIFY_ID = 100
        internal const val MSG_TIME_STOP_WORK = 11
        internal const val MSG_STOP_WORK = 12
        internal const val MSG_TIME_SCREEN_STOP_CONTINUE = 13
        internal const val DELAY_TIME_RELEASE = 3000L
        private const val DELAY_TIME_STOP = 3000L

        @Keep
        @JvmField
        var isRecording = false

        /**
         * Runs on the projection thread. If the "data" extra is missing it returns before
         * releasing anything, so an existing capture stays active. It resets the frame-scheduling
         * flag and sets the 200 ms first-frame delay for the new session.
         */
        fun startProjection(intent: Intent, service: MediaProjectionService) {
            val resultCode = intent.getIntExtra("result_code", 0)
            service.isPermissionRequest = intent.getBooleanExtra("isRequestPermission", false)
            val data = intent.getParcelableExtra<Intent>("data") ?: return
            service.isCaptureScheduled = false
            service.captureDelayMs = 200L
            DebugLog.debug(TAGS, "startProjection:$resultCode")
            // Releases the previous display, projection and reader first, so a repeated
            // ACTION_START replaces the capture instead of leaking it.
            releaseProjection(service)
            val projection = service.projectionManager.getMediaProjection(resultCode, data)
            service.mediaProjection = projection
            // The callback runs on projectionHandler, so onStop is serialized with frame handling
            // and release.
            projection?.registerCallback(service.projectionCallback, service.projectionHandler)
            val metrics = DisplayMetrics()
            val windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getRealMetrics(metrics)
            val screenWidth = metrics.widthPixels
            val screenHeight = metrics.heightPixels
            // Real metrics include the system bars, so buffers match the full panel, for example
            // 1080x2400. With maxImages 1, each acquired Image must be closed before another can
            // be acquired.
            service.imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1)
            val dispName = "record_screen"
            val displayMetrics = Resources.getSystem().displayMetrics
            val screenDensity = displayMetrics.densityDpi
            val projFlag = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY

            val surface = service.imageReader?.surface
            val handler = service.projectionHandler
            service.virtualDisplay = service.mediaProjection?.createVirtualDisplay(
                dispName, screenWidth, screenHeight, screenDensity,
                projFlag,
                surface, null, handler
            )
            // Frames are delivered on the same projection thread that created the display.
            service.imageReader?.setOnImageAvailableListener(service.imageListener, handler)
            isRecording = true



            // Debounces the message: a second start within the 3000 ms window does not queue
            // another MSG_TIME_STOP_WORK.
            if (service.timeTickHandler.hasMessages(MSG_TIME_STOP_WORK)) {
                return
            }
            service.timeTickHandler.sendEmptyMessageDelayed(MSG_TIME_STOP_WORK, DELAY_TIME_RELEASE)
        }

        /**
         * Called 200 ms after ACTION_CAPTURE_SNAPSHOT, on the projection thread. A result code of
         * 1, or a missing impl (which defaults to 1), counts as failure. If no image can be
         * acquired, the translation state is ended without hiding the overlay.
         */
        fun recognizeLatestScreen(service: MediaProjectionService) {
            acquireImage(service.imageReader)?.let { img ->
                try {
                    // use closes the Image even when recognition throws, which frees the reader's
                    // single slot.
                    img.use { image ->
                        val code = GlobalTranslateApi.impl?.extractTextFromImage(
                            service.applicationContext, image.toBitmap()
                        ) ?: 1
                        if (code == 1) {
                            service.onRecognitionFailed()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    service.onRecognitionFailed()
                }
            } ?: GlobalTranslateApi.translateDoneState()

            // Keeps one MSG_TIME_SCREEN_STOP_CONTINUE pending, 3000 ms after the latest snapshot
            // that found none queued.
            if (service.timeTickHandler.hasMessages(MSG_TIME_SCREEN_STOP_CONTINUE)) {
                return
            }

            service.timeTickHandler.sendEmptyMessageDelayed(MSG_TIME_SCREEN_STOP_CONTINUE, DELAY_TIME_RELEASE)


        }

        /**
         * Handles a frame scheduled by the image listener. It does nothing while the start intent
         * carried isRequestPermission=true, and it only logs when no image is available.
         */
        private fun onNewImage(service: MediaProjectionService, reader: ImageReader) {
            if(service.isPermissionRequest)return
            acquireImage(reader)?.let { img ->
                DebugLog.debug(TAGS, "acquireLatestImage:success")
                try {
                    img.use { image ->
                        val code = GlobalTranslateApi.impl?.extractTextFromImage(
                            service.applicationContext, image.toBitmap()
                        ) ?: 1
                        if (code == 1) {
                            service.onRecognitionFailed()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    service.onRecognitionFailed()
                }
            } ?: run {
                Log.e("Hi-GT_$TAGS", "acquireLatestImage:null", null)
            }
        }


        /**
         * Releases in order: display first, then projection, then reader, so the display stops
         * writing before the reader's surface is closed. Nulling the fields turns a repeated call
         * into a no-op through the safe calls.
         */
        private fun releaseProjection(service: MediaProjectionService) {
            service.virtualDisplay?.release()
            service.mediaProjection?.unregisterCallback(service.projectionCallback)
            service.mediaProjection?.stop()
            service.imageReader?.close()

            service.virtualDisplay = null
            service.mediaProjection = null
            service.imageReader = null
        }


        /**
         * isCaptureScheduled is cleared only in startProjection. So in each capture session only
         * the first frame posts onNewImage, delayed by captureDelayMs (200 ms).
         */
        private fun scheduleImageProcessing(service: MediaProjectionService, reader: ImageReader) {
            if (service.isCaptureScheduled) return
            service.isCaptureScheduled = true
            val task = Runnable { onNewImage(service, reader) }
            service.projectionHandler.postDelayed(task, service.captureDelayMs)
        }


        /**
         * 识别失败时的统一处理，并结束当前翻译状态。
         */
        private fun handleRecognitionFailure(service: MediaProjectionService) {
            // Reached only through onRecognitionFailed, so the overlay is hidden on the main
            // thread.
            OverlayWindowHelper.hideOverlay(service)
            GlobalTranslateApi.translateDoneState()
        }

        /**
         * 获取最新的屏幕图像，避免由于 reader 为空而抛出异常。
         */
        private fun acquireImage(reader: ImageReader?): Image? {
            // acquireLatestImage throws when the reader's one image is still held or the reader is
            // closed; that case returns null like a missing frame.
            reader ?: return null
            return try {
                reader.acquireLatestImage()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

    }

    /**
     * The binder's methods run on the caller's thread, not on the projection thread, and they
     * share requestTime, cancelTime and recognitionResult with the service.
     */
    @Keep
    inner class MediaProjectionBinder(val intent: Intent) : Binder() {

        /**
         * Recognition is synchronous. If cancelScreenshotParse ran after this request started, the
         * result is dropped. For example, a request at 1000 ms and a cancel at 1500 ms give 1500 >
         * 1000, so recognitionResult becomes null.
         */
        fun startScreenshotParse() {
            val now = SystemClock.elapsedRealtime().also {
                requestTime = it
            }
            DebugLog.v("Sky", "screenshot:$now")
            // The empty branch means the keep-alive message is queued only when none is pending.
            if (timeTickHandler.hasMessages(MSG_TIME_SCREEN_STOP_CONTINUE)) {
            } else {
                timeTickHandler.sendEmptyMessageDelayed(MSG_TIME_SCREEN_STOP_CONTINUE, DELAY_TIME_RELEASE)
            }
            val img = acquireImage(imageReader)
            // result is null when no frame could be acquired; use closes the image afterwards.
            val result = img?.use { recognizeImage(it) }
            if (cancelTime > requestTime) {
                recognitionResult = null
            } else {
                recognitionResult = result
            }
        }

        /**
         * Clears the result at once and stamps the cancel time, so a startScreenshotParse already
         * in progress discards what it finds.
         */
        fun cancelScreenshotParse() {
            recognitionResult = null
            cancelTime = SystemClock.elapsedRealtime().also {
                //取消的时间
                DebugLog.v("Sky", "cancelScreenshot:$it")
            }
        }

        /**
         * Scans the stored blocks from last to first and returns the first one
         * ProjectionUtils.isNearRect accepts, so later blocks win over earlier overlapping ones.
         * It returns null when nothing has been recognized or cancelled.
         */
        fun detectText(x: Int, y: Int): Block? {
            DebugLog.verbose("Sky", "detectText, text:${recognitionResult != null} x:$x, y:$y")
            if (timeTickHandler.hasMessages(MSG_TIME_SCREEN_STOP_CONTINUE)) {
            } else {
                timeTickHandler.sendEmptyMessageDelayed(MSG_TIME_SCREEN_STOP_CONTINUE, DELAY_TIME_RELEASE)
            }
            val blocks = recognitionResult?.blocks ?: return null
            for (block in blocks.asReversed()) {
                if (ProjectionUtils.isNearRect(block.rect, x, y)) return block
            }
            return null
        }
    }


    /**
     * Local broadcast only. When the reported package is not in FloatingOverlay's projection
     * package list, the service leaves the foreground and stops capturing.
     */
    private val packageChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                PACKAGE_CHANGE -> {
                    val pkgName = intent?.getStringExtra("extra_package_name")
                    val packageNames = FloatingOverlay.projectionPackagesLazy.value
                    val needStop = !packageNames.contains(pkgName)
                    if (needStop) {
                        stopForeground(true)
                        stopProjection()
                    }
                }
            }
        }
    }

    private val projectionManager by lazy {
        getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }
    /**
     * A dedicated thread serializes projection setup, frame callbacks, recognition snapshots and
     * release.
     */
    private val projectionHandler by lazy {
        HandlerThread("projection_handler").run {
            start()
            Handler(looper)
        }
    }
    /**
     * A separate thread carries the delayed MSG_* messages, so the timers are not blocked behind
     * recognition on the projection thread.
     */
    val timeTickHandler: ProjectionHandler by lazy {
        HandlerThread("time_tick").run {
            start()
            ProjectionHandler(this@MediaProjectionService, looper)
        }
    }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var mediaProjection: MediaProjection? = null
    private var recognitionResult: VisionRecognizeResult? = null
    private var isPermissionRequest=false
    internal var countDownTimer: ProjectionCountDownTimer? = null

    private var requestTime: Long = 0
    private var cancelTime: Long = 0

    /**
     * Each bind gets a new binder wrapping that bind's intent.
     */
    override fun onBind(intent: Intent): IBinder {
        DebugLog.debug(TAGS, "onBind")
        return MediaProjectionBinder(intent)
    }

    override fun onCreate() {
        super.onCreate()
        LocalBroadcastManager.getInstance(this).registerReceiver(packageChangeReceiver, IntentFilter(PACKAGE_CHANGE))
        ProjectionUtils.getStatusBarHeight(this)
    }


    /**
     * START_NOT_STICKY: after the process is killed, the service is not restarted without a new
     * start intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        DebugLog.debug(TAGS, "onStartCommand, flags:$flags, startId:$startId, action:$action")
        when (action) {
            ACTION_START -> {
                // startForeground is called before startProjection is posted, because recent
                // Android versions need a running foreground service before a media projection is
                // obtained.
                val notification = NotificationCompat.Builder(applicationContext, MEDIA_PROJECTION_CHANNEL_ID)
                        .setSmallIcon(R.drawable.float_state_static_light)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                        .setNumber(0)
                        .build()

                // IMPORTANCE_NONE together with no badge, lights or vibration keeps the required
                // notification out of sight.
                val channelCompat = NotificationChannelCompat.Builder(MEDIA_PROJECTION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_NONE)
                        .setName(MEDIA_PROJECTION_CHANNEL_NAME)
                        .setDescription("media projection")
                        .setShowBadge(false)
                        .setLightsEnabled(false)
                        .setVibrationEnabled(false)
                        .build()

                val manager = NotificationManagerCompat.from(applicationContext)
                manager.createNotificationChannel(channelCompat)
                startForeground(MEDIA_PROJECTION_NOTIFY_ID, notification)
                // intent!! holds here because a non-null action implies a non-null intent.
                projectionHandler.post { startProjection(intent!!, this) }
            }
            ACTION_DETECT_START -> {
            }
            ACTION_DETECT_STOP -> {
                // After this, detectText returns null until a new screenshot is parsed.
                recognitionResult = null
            }
            ACTION_CAPTURE_SNAPSHOT -> {
                // Gives 200 ms before grabbing the frame; recognition then runs on the projection
                // thread.
                projectionHandler.postDelayed({ recognizeLatestScreen(this) }, 200L)
            }
            ACTION_REMOVE_OVERLAY -> {
            }
        }

        return START_NOT_STICKY
    }

    /**
     * stopProjection posts the release with no delay. quitSafely still runs messages already due,
     * so the release executes, while the delayed MSG_STOP_WORK is dropped.
     */
    override fun onDestroy() {
        stopProjection()
        projectionHandler.looper.quitSafely()
        timeTickHandler.looper.quitSafely()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(packageChangeReceiver)
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        notificationManager.cancel(MEDIA_PROJECTION_NOTIFY_ID)
        super.onDestroy()
    }


    /**
     * Fires when the system or user ends the projection; it ends the translation state and cleans
     * up as a normal stop does.
     */
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            super.onStop()
            GlobalTranslateApi.translateDoneState()
            stopProjection()
        }
    }

    /**
     * Invoked on the projection thread for each new frame; scheduleImageProcessing filters
     * repeats.
     */
    private val imageListener = ImageReader.OnImageAvailableListener { reader ->
        scheduleImageProcessing(this, reader)
    }

    /**
     * Both are reset by startProjection and read on the projection thread.
     */
    private var isCaptureScheduled = false
    private var captureDelayMs = 200L

    /**
     * Release runs asynchronously on the projection thread, while isRecording and the stored
     * result are cleared at once on the caller's thread. MSG_STOP_WORK follows 3000 ms later
     * unless already queued.
     */
    internal fun stopProjection() {
        DebugLog.debug(TAGS, "stopMediaProjection.")
        projectionHandler.post { releaseProjection(this) }
        isRecording = false
        recognitionResult = null
        if (timeTickHandler.hasMessages(MSG_STOP_WORK)) {
            return
        }
        timeTickHandler.sendEmptyMessageDelayed(MSG_STOP_WORK, DELAY_TIME_STOP)
    }

    /**
     * Creates the ScreenTranslator on the shared impl lazily, the first time it is needed. Each
     * recognized frame is saved as "image_last_2.jpg" before text recognition. The source language
     * falls back to "en" when none is set.
     */
    private fun recognizeImage(image: Image): VisionRecognizeResult? {
        val impl = GlobalTranslateApi.impl ?: return null
        val bitmap = image.toBitmap()
        if (impl.screenshotHelper == null) {
            impl.screenshotHelper = ScreenTranslator(applicationContext)
        }
        val helper = impl.screenshotHelper ?: return null
        helper.saveBitmap(applicationContext, bitmap, "image_last_2.jpg", false)
        val language = GlobalTranslateApi.partTranslateSourceLanguage ?: Locale.ENGLISH.language
        return helper.recognizeText(bitmap, language)
    }

    /**
     * Hops to the main thread, because hiding the overlay touches window state.
     */
    private fun onRecognitionFailed() {
        mainHandler.post { handleRecognitionFailure(this) }
    }
}
