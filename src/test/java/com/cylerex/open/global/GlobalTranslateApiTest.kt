package com.cylerex.open.global

import core.AppContextHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestHost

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
        val app = TestHost.startApp()
        assertEquals(app, AppContextHolder.instance.mApplication)
        GlobalTranslateApi.init(key, secret, callback)
        GlobalTranslateApi.startGlobalTranslate(app)
        TestHost.idleMain()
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
