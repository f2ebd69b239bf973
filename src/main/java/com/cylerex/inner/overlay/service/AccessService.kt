package com.cylerex.inner.overlay.service

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.VideoView

import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import io.reactivex.disposables.Disposable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.debuglog.DebugLog
import app.overlay.OverlayPrefs
import accessibility.AccessUtils
import accessibility.AccessState
import language.LanguageSettings
import language.NodeTranslateLauncher

@Keep
@RequiresApi(Build.VERSION_CODES.DONUT)
open class AccessService : AccessibilityService(), Runnable {
    companion object Launcher {
        const val TAG = "AccessService"
        const val ACTION_DOWN = "com.cylerex.overlay.core.AccessService#ACTION_DOWN"

        const val ACTION_POINT = "com.cylerex.overlay.core.AccessService#ACTION_POINT"
        const val ACTION_NODES_START = "com.cylerex.overlay.core.AccessService#ACTION_NODES_START"
        const val ACTION_NODES_STOP = "com.cylerex.overlay.core.AccessService#ACTION_NODES_STOP"
        const val EXTRA_POINT_X = "point_x"
        const val EXTRA_POINT_Y = "point_y"

        const val BROADCAST_ACTION_SERVICE_CONNECTED = "com.cylerex.overlay.service#BROADCAST_ACTION_CONNECTED"
        const val BROADCAST_ACTION_UN_BIND = "com.cylerex.overlay.service#BROADCAST_ACTION_UN_BIND"
        const val BROADCAST_ACTION_RE_BIND = "com.cylerex.overlay.service#BROADCAST_ACTION_RE_BIND"
        const val BROADCAST_ACTION_DESTROY = "com.cylerex.overlay.service#BROADCAST_ACTION_DESTROY"
        const val BROADCAST_ACTION_PACKAGE_CHANGED = "com.cylerex.overlay.service#BROADCAST_ACTION_PACKAGE_CHANGED"
        const val EXTRA_PACKAGE_NAME = "extra_package_name"

        const val MILLIS_DELAY = 1000L
        @JvmField
        var accessibilityCanonicalName: String =
                AccessService::class.java.canonicalName ?: "com.cylerex.inner.overlay.service.AccessService"

        @JvmField
        var isAccessibilityServiceRun = false
        @JvmField
        var currentPackageName: CharSequence? = null
        internal var defaultLauncherPackageName: String? = null

        @JvmStatic
        fun startNodes(context: Context) {
            val intent = Intent().apply {
                component = ComponentName(context.packageName, accessibilityCanonicalName)
                action = ACTION_NODES_START
            }
            context.startService(intent)
        }

        @JvmStatic
        fun startServiceForStartMultiNodes(context: Context) {
            startNodes(context)
        }

        @JvmStatic
        fun startServiceForStopMultiNodes(context: Context) {
            val intent = Intent().apply {
                component = ComponentName(context.packageName, accessibilityCanonicalName)
                action = ACTION_NODES_STOP
            }
            context.startService(intent)
        }

        @JvmStatic
        fun startServiceForDown(context: Context) {
            val intent = Intent().apply {
                component = ComponentName(context.packageName, accessibilityCanonicalName)
                action = ACTION_DOWN
            }
            context.startService(intent)
        }

        const val BROADCAST_ACTION_FLOATING_OPEN = "BROADCAST_ACTION_FLOATING_OPEN"
        const val BROADCAST_ACTION_FLOATING_CLOSE = "BROADCAST_ACTION_FLOATING_CLOSE"
    }

    internal fun log(message: String) {
        val tag = "NodeTrace"
        if (DebugLog.enabled) {
            Log.i("Hi-GT_$tag", message, null)
        }
    }

    private val localBroadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(applicationContext)
    }
    private val mainScope: CoroutineScope by lazy { MainScope() }

    private val pointNodeBound: Rect = Rect()
    private var currentAction: String? = null
    private var multiDisposable: Disposable? = null
    internal var isAccessibilityEvent = false

    internal var currentWindowId: Int? = null
    internal var rootNodeInfo: AccessibilityNodeInfo? = null
    private var lastPackageName: CharSequence? = null
    private val nodeRectSet: HashSet<String> by lazy { HashSet<String>() }

    internal suspend fun handleActionPoint(intent: Intent) {
        val x = intent.getIntExtra(EXTRA_POINT_X, -1)
        val y = intent.getIntExtra(EXTRA_POINT_Y, -1)
        val rootNode = rootInActiveWindow
        if (x != -1 && y != -1 && rootNode != null) {
            val nodeInfoList = ArrayList<AccessibilityNodeInfo>()
            findNodeByPoint(rootNode, x, y, nodeInfoList)
        }
    }

    internal suspend fun handleActionStartSingleMultiNode() {
        handleActionStopMultiNode()
        withContext(Dispatchers.IO) {
            val nodeInfo = rootNodeInfo() ?: return@withContext
            val nodesContainer = LinkedHashSet<AccessibilityNodeInfo>()
            try {
                findNodes(nodeInfo, nodesContainer)
            } catch (e: Throwable) {
                e.printStackTrace()
                log("findNodes exception:${e.message}")
            }
            withContext(Dispatchers.Main, InitApplicationLambda(this@AccessService))
            log("handleActionStartSingleMultiNode:nodes:${nodesContainer.size}")
            LanguageSettings.translationJob = CoroutineScope(Dispatchers.IO).launch(
                    block = NodeTranslateLauncher(this@AccessService, nodesContainer)
            )
        }
    }

    internal fun handleActionStopMultiNode() {
        multiDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        rootNodeInfo?.recycle()
        rootNodeInfo = null
        log("handleActionStopMultiNode, this.rootNodeInfo = null")
        nodeRectSet.clear()
        lastPackageName = null
    }

    internal suspend fun handleActionDown() {
        val nodes = withContext(Dispatchers.Default) {
            val linkedSet = LinkedHashSet<AccessibilityNodeInfo>()
            try {
                val nodeInfo = rootNodeInfo()
                findNodes(nodeInfo, linkedSet)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            linkedSet
        }
        withContext(Dispatchers.Main, PostNodesLambda(nodes))
    }

    private fun rootNodeInfo(): AccessibilityNodeInfo? {
        log("rootNodeInfo, this.rootNodeInfo is null:(${rootNodeInfo})")
        val nodeInfo = rootNodeInfo ?: rootInActiveWindow
        val nodePackage = nodeInfo?.packageName
        log("rootNodeInfo, nodeInfo is :(${nodeInfo}), nodePackage is ${nodePackage}, currentPackageName is $currentPackageName")
        if (nodePackage != null && nodePackage != currentPackageName) {
            localBroadcastManager.sendBroadcast(
                    Intent(BROADCAST_ACTION_PACKAGE_CHANGED)
                            .putExtra(EXTRA_PACKAGE_NAME, nodePackage)
            )
            currentPackageName = nodePackage
        }
        return nodeInfo
    }

    private fun findNodes(rootNode: AccessibilityNodeInfo?, nodesContainer: LinkedHashSet<AccessibilityNodeInfo>): LinkedHashSet<AccessibilityNodeInfo> {
        this.rootNodeInfo = rootNode
        this.lastPackageName = rootNode?.packageName
        if (rootNode != null) {
            collectTranslatableNodes(AccessibilityNodeInfo.obtain(rootNode), nodesContainer)
        }
        return nodesContainer
    }

    private fun findNodeByPoint(nodeInfo: AccessibilityNodeInfo, x: Int, y: Int, nodeInfoList: ArrayList<AccessibilityNodeInfo>) {
        val count = nodeInfo.childCount
        for (i in 0 until count) {
            val child = nodeInfo.getChild(i) ?: continue
            findNodeByPoint(child, x, y, nodeInfoList)
        }
        nodeInfo.getBoundsInScreen(pointNodeBound)
        if (pointNodeBound.contains(x, y)) {
            nodeInfoList.add(nodeInfo)
        }
    }

    private fun collectTranslatableNodes(nodeInfo: AccessibilityNodeInfo, nodeSet: LinkedHashSet<AccessibilityNodeInfo>) {
        val childCount: Int = nodeInfo.childCount
        val nodeTxt: String? = nodeInfo.text?.toString()?.trim()
        val nodePackage: CharSequence? = nodeInfo.packageName
        val nodeCD: CharSequence? = if (isLauncher(nodePackage)) {
            null
        } else {
            nodeInfo.contentDescription?.trim()
        }
        val nodeClassName: CharSequence? = nodeInfo.className
        var nodeIsVisibleToUser: Boolean = nodeInfo.isVisibleToUser
        val nodeIsContentInvalid: Boolean = nodeInfo.isContentInvalid
        val nodeViewIdResourceName: String? = nodeInfo.viewIdResourceName
        fun isBrowserPackage(): Boolean {
            if (nodePackage == null) {
                return false
            }
            try {
                val pm = packageManager
                val uri = Uri.parse("http://www.bb-sz.com")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setPackage(nodePackage.toString())
                val appInfos = pm.queryIntentActivities(intent, 0)
                return appInfos.isNotEmpty()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }
        fun isWebUrl(): Boolean {
            if (nodeTxt == null) {
                return false
            }
            if (URLUtil.isValidUrl(nodeTxt)) {
                return true
            }
            val matcher = Patterns.WEB_URL.matcher(nodeTxt)
            if (matcher.find()) {
                return matcher.start() == 0 && matcher.end() == nodeTxt.length
            }
            return false
        }
        if (isBrowserPackage() && isWebUrl()) {
            nodeIsVisibleToUser = false
        }
        if (!nodeIsVisibleToUser
                || nodeClassName == ImageView::class.java.name
                || nodeClassName == ImageButton::class.java.name
                || nodeClassName == WebView::class.java.name
                || nodeClassName == SeekBar::class.java.name
                || nodeClassName == ProgressBar::class.java.name
                || nodeClassName == VideoView::class.java.name) {
            // don't add, move to next, it's invisible or must't to translate at here.
        } else {
            if (nodeClassName == ViewGroup::class.java.name) {
                if (!TextUtils.isEmpty(nodeCD) && !nodeIsContentInvalid || !TextUtils.isEmpty(nodeTxt)) {
                    nodeSet.add(nodeInfo)
                    log("add noInfo.....1, txt:${nodeTxt}:::${nodeSet.size}")
                }
            } else if (!TextUtils.isEmpty(nodeTxt)) {
                nodeSet.add(nodeInfo)
                log("add noInfo.....2, txt:${nodeTxt}:::${nodeSet.size}")
            } else if (!TextUtils.isEmpty(nodeCD) && !nodeIsContentInvalid) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (nodeInfo.drawingOrder > 0) {
                        nodeSet.add(nodeInfo)
                        log("add noInfo.....3, txt:${nodeTxt}:::${nodeSet.size}")
                    }
                } else {
                    nodeSet.add(nodeInfo)
                    log("add noInfo.....4, txt:${nodeTxt}:::${nodeSet.size}")
                }
            }
        }
        val drawingOrder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) nodeInfo.drawingOrder else 0

        log(
            "nodeInfo#" +
                    "className=$nodeClassName\t" +
                    "text=$nodeTxt\t" +
                    "packageName=$nodePackage\t" +
                    "contentDescription=$nodeCD\t" +
                    "isVisibleToUser=$nodeIsVisibleToUser\t" +
                    "isContentInvalid=$nodeIsContentInvalid\t" +
                    "viewIdResourceName=$nodeViewIdResourceName\t" +
                    "childCount=${childCount}\t" +
                    "drawingOrder=${drawingOrder}"
        )

        for (i in 0 until childCount) {
            val child = nodeInfo.getChild(i) ?: continue
            collectTranslatableNodes(child, nodeSet)
        }
    }

    private fun isLauncher(packageName: CharSequence?): Boolean {
        if (packageName == null) return false
        if (defaultLauncherPackageName == null) {
            defaultLauncherPackageName = AccessUtils.getDefaultLauncherPackageName(applicationContext)
            return defaultLauncherPackageName == packageName
        }
        return packageName == defaultLauncherPackageName
    }

    private fun shouldRefresh(nodeSet: LinkedHashSet<AccessibilityNodeInfo>): Boolean {
        val size = nodeSet.size
        var progress = 0f
        val set = HashSet<String>()
        for (item in nodeSet) {
            val rect = Rect()
            item.getBoundsInScreen(rect)
            val describe = AccessUtils.describeNode(item, rect)
            if (nodeRectSet.contains(describe)) {
                progress++
            }
            set.add(describe)
        }
        nodeRectSet.clear()
        nodeRectSet.addAll(set)
        set.clear()
        log(
            "progress====$progress" +
                    "   nodeRectSet.size=${nodeRectSet.size}" +
                    "  ${progress / nodeRectSet.size}"
        )
        if (size == 0) {
            return true
        }
        return progress / nodeRectSet.size < 0.5f
    }

    override fun onCreate() {
        super.onCreate()
        if (DebugLog.enabled) {
            Log.i("Hi-GT_$TAG", "onCreate", null)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        currentAction = intent?.action

        if (DebugLog.enabled) {
            Log.i("Hi-GT_$TAG", "onStartCommand:flags = $flags, startId = $startId, action = $currentAction", null)
        }

        mainScope.launch(Dispatchers.IO, block = ActionDispatchLambda(this, intent))

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGesture(gestureId: Int): Boolean {
        log("gestureId=$gestureId")
        return super.onGesture(gestureId)
    }

    override fun onInterrupt() {
        log("onInterrupt")
    }

    @RequiresApi(Build.VERSION_CODES.DONUT)
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        mainScope.launch(Dispatchers.IO, block = WindowChangeLambda(event, this))
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        if (DebugLog.enabled) {
            Log.i("Hi-GT_$TAG", "onServiceConnected", null)
        }
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_SERVICE_CONNECTED))
        isAccessibilityServiceRun = true
        OverlayPrefs.incrementSetupCount(this)
        AccessState.runningLiveData.value.postValue(true)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        log("onUnbind")
        isAccessibilityServiceRun = false
        if (DebugLog.enabled) {
            Log.i("Hi-GT_$TAG", "onUnbind", null)
        }
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_UN_BIND))
        AccessState.runningLiveData.value.postValue(false)
        return true
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_RE_BIND))
        isAccessibilityServiceRun = true
        if (DebugLog.enabled) {
            Log.i("Hi-GT_$TAG", "onRebind", null)
        }
        AccessState.runningLiveData.value.postValue(true)
    }

    override fun run() {
    }

    override fun onDestroy() {
        super.onDestroy()
        mainScope.cancel()
        log("onDestroy")
        isAccessibilityServiceRun = false
        localBroadcastManager.sendBroadcast(Intent(BROADCAST_ACTION_DESTROY))
        AccessState.runningLiveData.value.postValue(false)
    }
}
