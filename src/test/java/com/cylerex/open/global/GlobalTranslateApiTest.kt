package com.cylerex.open.global

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlobalTranslateApiTest {
    private val codes = mutableListOf<Int>()
    private val callback = object : ICallback {
        override fun callback(code: Int, msg: String?) {
            codes += code
        }
    }

    @After
    fun tearDown() = GlobalTranslateApi.destroy()

    private fun startAndCollect(key: String, secret: String): List<Int> {
        GlobalTranslateApi.init(key, secret, callback)
        GlobalTranslateApi.startGlobalTranslate(RuntimeEnvironment.getApplication())
        shadowOf(Looper.getMainLooper()).idle()
        return codes
    }

    @Test
    fun startWithoutSecretReportsMissingSecretThenDone() {
        assertEquals(listOf(-103, 100), startAndCollect("key", ""))
    }

    @Test
    fun startWithoutOverlayPermissionReportsPermissionThenDone() {
        assertEquals(listOf(-100, 100), startAndCollect("key", "secret"))
    }
}
