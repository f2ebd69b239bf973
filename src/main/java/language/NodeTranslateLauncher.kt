/*
 * Shows the overlay, gathers text from the given accessibility nodes, and then either reports
 * failure or opens MultiTranslateActivity with the gathered items. The class is itself a
 * suspending function of CoroutineScope, so invoke runs execute in the caller's scope. A child
 * coroutine waits until it is cancelled and then clears the overlay and
 * LanguageSettings.translationJob. That cleanup still runs if the scope is cancelled during
 * collection. On normal completion the same cleanup runs directly, and cancelling children ends
 * the waiter.
 */
package language

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.system.NetworkChecker
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.overlay.R
import cyvitec.OverlayWindowHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 显示浮层并收集节点文本，然后跳转至 MultiTranslateActivity 展示翻译结果。
 * 完成或取消时会标记浮层完成并清空任务引用。
 */
internal class NodeTranslateLauncher(
    private val context: Context,
    private val nodes: Set<AccessibilityNodeInfo>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = scope.execute()

    /**
     * 收集文本为空时提示错误并通知结束，否则跳转翻译界面
     */
    suspend fun CoroutineScope.execute() {
        // 显示浮层
        withContext(Dispatchers.Main) {
            OverlayWindowHelper.showOverlay(context)
        }
        async {
            // The continuation is never resumed, so this child ends only by cancellation, which is
            // when its handler runs.
            suspendCancellableCoroutine<Any> { cont -> cont.invokeOnCancellation { // 取消时标记浮层完成并清空任务引用
                OverlayWindowHelper.markOverlayDone(context)
                LanguageSettings.translationJob = null
            } }
        }.start()

        val translatedItems = LanguageSettings.collectNodeTexts(context, nodes)

        // With no network the toast shows the network error; otherwise it shows the translation
        // error.
        if (translatedItems.isEmpty()) {
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    context.applicationContext,
                    if (NetworkChecker.isNetworkConnected(context)) R.string.gt_text_translating_error else R.string.gt_network_error,
                    Toast.LENGTH_SHORT
                ).show()
                // Cancels the stored job and broadcasts the finish action, so the floating UI
                // closes.
                LanguageSettings.translationJob?.cancel("cancel multi translate")
                LocalBroadcastManager.getInstance(context.applicationContext)
                    .sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"))
            }
        } else if (isActive) {
            // 跳转翻译界面，并携带收集到的节点
            Intent(context, MultiTranslateActivity::class.java).run {
                putExtra("nodes", translatedItems)
                putExtra("isCropStatusBar", false)
                putExtra("is_accessibility_from", true)
                putExtra(
                    "orientation_portrait",
                    context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                )
                // Needed because starting an activity from a non-Activity context requires a new
                // task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(this)
            }
        }
        OverlayWindowHelper.markOverlayDone(context)
        LanguageSettings.translationJob = null
        // Ends the waiting child so the scope can complete; its handler then repeats the overlay
        // and job cleanup.
        coroutineContext.cancelChildren()
    }
}
