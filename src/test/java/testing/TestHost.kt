package testing

import android.app.Application
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part in the tests: what Android does for the app that embeds the SDK. */
object TestHost {
    /** Starts the app as Android does: the manifest's startup provider runs GtInitializer. */
    fun startApp(): Application {
        // each test is a new process: androidx.startup's singleton starts empty
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.cylerex.inner.overlay.androidx-startup")
        return RuntimeEnvironment.getApplication()
    }

    fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
}
