package com.cylerex.open.global

import core.AppContextHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestHost

@RunWith(RobolectricTestRunner::class)
class GlobalTranslateApiTest {
    private class Codes : ICallback {
        val codes = mutableListOf<Int>()
        override fun callback(code: Int, msg: String?) {
            codes += code
        }
    }

    private val callback = Codes()

    @After
    fun tearDown() = GlobalTranslateApi.destroy()

    private fun startAndCollect(key: String, secret: String): List<Int> {
        val app = TestHost.startApp()
        assertEquals(app, AppContextHolder.instance.mApplication)
        GlobalTranslateApi.init(key, secret, callback)
        GlobalTranslateApi.startGlobalTranslate(app)
        TestHost.idleMain()
        return callback.codes
    }

    @Test
    fun startWithoutSecretReportsMissingSecretThenDone() {
        assertEquals(listOf(-103, 100), startAndCollect("key", ""))
    }

    @Test
    fun startWithoutKeyReportsMissingKeyThenDone() {
        assertEquals(listOf(-102, 100), startAndCollect("", "secret"))
    }

    @Test
    fun startWithoutOverlayPermissionReportsPermissionThenDone() {
        assertEquals(listOf(-100, 100), startAndCollect("key", "secret"))
    }

    @Test
    fun initOnceSetCallbackDestroyAndInitAgain() {
        val app = TestHost.startApp()
        val first = Codes(); val second = Codes(); val third = Codes()
        GlobalTranslateApi.init("key", "", first)
        GlobalTranslateApi.init("key", "secret", third) // ignored while initialised
        assertTrue(GlobalTranslateApi.isInit())
        GlobalTranslateApi.setCallback(second)
        GlobalTranslateApi.startGlobalTranslate(app)
        TestHost.idleMain()
        assertEquals(listOf<Int>(), first.codes)
        assertEquals(listOf(-103, 100), second.codes)

        GlobalTranslateApi.destroy()
        assertFalse(GlobalTranslateApi.isInit())
        GlobalTranslateApi.startGlobalTranslate(app)
        TestHost.idleMain()
        assertEquals(listOf(-103, 100), second.codes) // callback cleared

        GlobalTranslateApi.init("key", "secret", third)
        assertTrue(GlobalTranslateApi.isInit())
        GlobalTranslateApi.startGlobalTranslate(app)
        TestHost.idleMain()
        assertEquals(listOf(-100, 100), third.codes)
    }
}
