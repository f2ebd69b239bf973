package app.language

import app.overlay.saveEditTextLanguageTag
import app.overlay.saveTextLanguageTag
import com.cylerex.open.global.GlobalTranslateApi
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.TestHost

@RunWith(RobolectricTestRunner::class)
class TargetLanguageRuleTest {
    // the SDK's languages live in a JVM-wide object: put back what an earlier test left
    private val sdkLanguages = GlobalTranslateApi.getSourceLanguage() to GlobalTranslateApi.getTargetLanguage()
    private val locale = Locale.getDefault()

    @After
    fun tearDown() {
        GlobalTranslateApi.setLanguageTag(sdkLanguages.first, sdkLanguages.second)
        GlobalTranslateApi.destroy()
        Locale.setDefault(locale)
    }

    @Test
    fun targetIsTheOtherSavedLanguageElseTheSecond() {
        val app = TestHost.startApp()
        GlobalTranslateApi.setLanguageTag(null, null) // no SDK source language: the text is detected
        val english = "The house is big and the dog is happy."
        fun target(text: String) = runBlocking { LanguageDetector.matchTargetLanguage(app, text, null, null) }

        Locale.setDefault(Locale.FRENCH) // nothing saved: both languages from the locale
        assertEquals("fr", target(english))

        app.saveTextLanguageTag("en")
        app.saveEditTextLanguageTag("es")
        assertEquals("es", target(english))
        assertEquals("en", target("La casa es grande y el perro es feliz."))
        assertEquals("es", target("La maison est grande et le chien est content."))

        GlobalTranslateApi.init("key", "secret")
        GlobalTranslateApi.setLanguageTag("es", null) // the SDK's source language wins over detection
        assertEquals("en", target(english))
    }
}
