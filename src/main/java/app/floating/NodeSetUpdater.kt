package app.floating

import android.os.Message
import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.inner.overlay.view.FloatingContainer

class NodeSetUpdater(val container: FloatingContainer, val message: Message) {
    fun update() {
        synchronized(container.lock) { container.nodeInfoSet = message.obj as LinkedHashSet<AccessibilityNodeInfo> }
    }
}
