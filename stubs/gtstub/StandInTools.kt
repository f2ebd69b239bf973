// Shared helpers of the stand-ins under stubs/ (not a stand-in itself): runs Debian's tools
// (tesseract, apertium) as processes and detects languages with the served optimaize detector.
package gtstub

import android.util.Log
import com.optimaize.langdetect.LanguageDetector
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import com.optimaize.langdetect.text.CommonTextObjectFactories
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.MissingResourceException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

internal object StandInTools {
    const val TAG = "Hi-GT_Stub"

    class ProcessResult(val exitCode: Int, val stdout: String, val stderr: String)

    class Translation(val text: String, val sourceLanguage: String)

    /** Runs [command] with [input] on stdin. Throws IOException if it cannot start or times out. */
    fun run(
        command: List<String>,
        input: String? = null,
        timeoutSeconds: Long = 60,
        env: Map<String, String> = emptyMap(),
    ): ProcessResult {
        val process = ProcessBuilder(command).apply { environment().putAll(env) }.start()
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        val readers = listOf(
            thread(isDaemon = true) { process.inputStream.use { it.copyTo(out) } },
            thread(isDaemon = true) { process.errorStream.use { it.copyTo(err) } },
        )
        try {
            process.outputStream.use { stdin -> input?.let { stdin.write(it.toByteArray(Charsets.UTF_8)) } }
        } catch (e: IOException) {
            Log.w(TAG, "stdin of ${command.first()}: ${e.message}")
        }
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            throw IOException("${command.joinToString(" ")} timed out after ${timeoutSeconds}s")
        }
        readers.forEach { it.join(5000) }
        return ProcessResult(process.exitValue(), out.toString("UTF-8"), err.toString("UTF-8"))
    }

    /** ISO 639-2 (three-letter) code of a language tag ("en" -> "eng"), null when unknown. */
    fun iso3(language: String): String? = try {
        Locale.forLanguageTag(language.replace('_', '-')).isO3Language.takeIf { it.isNotEmpty() }
    } catch (e: MissingResourceException) {
        null
    }

    private val profiles by lazy { LanguageProfileReader().readAllBuiltIn() }
    private val detectors = ConcurrentHashMap<Set<String>, LanguageDetector>()

    /** Candidate languages of [text] (tag to probability), most likely first; only [among] (ISO3) if given. */
    fun languageProbabilities(text: String, among: Set<String>? = null): List<Pair<String, Double>> {
        if (text.isBlank()) return emptyList()
        val detector = detectors.getOrPut(among ?: emptySet()) {
            val chosen = if (among == null) profiles else profiles.filter { iso3(it.locale.language) in among }
            LanguageDetectorBuilder.create(NgramExtractors.standard()).withProfiles(chosen).build()
        }
        return detector.getProbabilities(CommonTextObjectFactories.forDetectingShortCleanText().forText(text))
            .map { it.locale.toString() to it.probability }
            .sortedByDescending { it.second }
    }

    private val apertiumModes: Set<String> by lazy {
        try {
            run(listOf("apertium", "-l"), timeoutSeconds = 30).stdout.lines().map { it.trim() }
                .filter { it.matches(Regex("[a-z]{2,3}-[a-z]{2,3}")) }.toSet()
        } catch (e: IOException) {
            Log.w(TAG, "apertium -l: ${e.message}")
            emptySet()
        }
    }

    /**
     * Language of [text] among those apertium can translate into [targetLanguage] (and the target
     * itself), as a translator only weighs what it can translate. Throws IOException if none fits.
     */
    fun detectSourceLanguage(text: String, targetLanguage: String): String {
        val to = iso3(targetLanguage) ?: throw IOException("unknown target language '$targetLanguage'")
        val sources = apertiumModes.filter { it.endsWith("-$to") }.map { it.substringBefore('-') }.toSet()
        if (sources.isEmpty()) throw IOException("no apertium pair into $to")
        val found = languageProbabilities(text, sources + to).firstOrNull { it.second >= 0.5 }?.first
        // Left as it is (target language) only if the unrestricted detector agrees.
        if (found == null || iso3(found) == to &&
            languageProbabilities(text).firstOrNull()?.first?.let { iso3(it) } != to
        ) {
            throw IOException("source language not detected")
        }
        return found
    }

    /**
     * Translates [text] with `apertium <src3>-<tgt3>`; the source is detected when null, empty or
     * "auto". Throws IOException when the source is not detected, the pair is not installed or
     * apertium fails.
     */
    fun translate(text: String, sourceLanguage: String?, targetLanguage: String): Translation {
        val source = if (sourceLanguage.isNullOrEmpty() || sourceLanguage == "auto") {
            detectSourceLanguage(text, targetLanguage)
        } else {
            sourceLanguage
        }
        val from = iso3(source) ?: throw IOException("unknown source language '$source'")
        val to = iso3(targetLanguage) ?: throw IOException("unknown target language '$targetLanguage'")
        if (from == to || text.isBlank()) return Translation(text, source)
        val mode = "$from-$to"
        val result = run(listOf("apertium", mode), text, timeoutSeconds = 30)
        if (result.exitCode != 0) {
            throw IOException("apertium $mode failed (${result.exitCode}): ${result.stderr.trim()}")
        }
        return Translation(result.stdout.trimEnd('\n'), source)
    }
}
