package core

import android.app.Application

/**
 * The one holder of the Application, set at start by GtInitializer.
 */
class AppContextHolder private constructor() {
    lateinit var mApplication: Application

    companion object {
        @JvmStatic
        val instance = AppContextHolder()
    }
}
