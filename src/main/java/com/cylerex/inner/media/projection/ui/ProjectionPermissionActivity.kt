/*
 * Shows a transparent activity without transitions that asks for screen-capture permission and
 * hands the result to MediaProjectionService. When launched for the keyboard, it finishes at once
 * and starts global translation instead. Every launch, first or repeated, goes through
 * handleIntent, which reads the extras and opens the system capture prompt through the registered
 * result launcher. The launcher callback forwards a granted result with the stored
 * requestPermission flag and reports a denial to GlobalTranslateApi. Either way, it finishes the
 * activity shortly after.
 */
package com.cylerex.inner.media.projection.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import app.debuglog.DebugLog
import com.cylerex.inner.media.projection.startMediaProjection
import com.cylerex.open.global.GlobalTranslateApi

class ProjectionPermissionActivity : AppCompatActivity() {

    companion object {
        @Keep
        const val KEY_JUST_REQUEST_PERMISSION = "requestPermission"

        @Keep
        const val KEY_JUST_FINISH_FOR_KEYBOARD = "keyboard"

        // 先拉起本页收起键盘，随即结束并开始整屏翻译
        @JvmStatic
        fun launchKeyboard(context: Context) {
            val intent = Intent(context, ProjectionPermissionActivity::class.java)
            intent.putExtra(KEY_JUST_FINISH_FOR_KEYBOARD, true)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private var requestPermission = false//是否请求权限

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the result API requires.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val resultCode = result.resultCode
        val data = result.data
        if (resultCode == Activity.RESULT_OK) {
            startMediaProjection(resultCode, data, requestPermission)
            DebugLog.logDebug("Permission", "startMediaProjectionService:$requestPermission")
        } else {
            Log.e("Hi-GT_Permission", "onActivityResult, resultCode is $resultCode", null)
            GlobalTranslateApi.translateDoneState()
        }
        // Finishes 300 ms after the result on both paths, posted to the main looper.
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 300)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and again in onPause and finish, so the activity opens and
        // closes without transition animation.
        overridePendingTransition(0, 0)
        window?.apply {
            statusBarColor = Color.TRANSPARENT
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.TRANSPARENT
        }
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }


    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    fun handleIntent(intent: Intent?) {
        val keyboard = intent?.getBooleanExtra(KEY_JUST_FINISH_FOR_KEYBOARD, false) ?: false
        DebugLog.logInfo("SkyTest", "impl:$keyboard")
        if (keyboard) {
            // Finishes before starting translation, and no permission prompt is shown on this
            // path.
            finish()
            GlobalTranslateApi.startGlobalTranslate(applicationContext)
            return
        }
        // Falls back to the current value when the extra is absent or the intent is null, so the
        // flag carries over from earlier intents.
        requestPermission = intent?.getBooleanExtra(KEY_JUST_REQUEST_PERMISSION, requestPermission) ?: requestPermission
        (getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).apply {
            // Each call opens a new system prompt, including repeat launches arriving through
            // onNewIntent.
            launcher.launch(createScreenCaptureIntent())
        }
        DebugLog.logDebug("Permission", "request screen capture permission")
    }


}
