// Stand-in for the maker's cloud OCR client (com.hiservice.textrecognize): hands OCR to Debian's
// tesseract (tsv output) and answers with the service's JSON (code, msg, blocks with text, rect,
// blockCorners, lines).
package com.hiservice.textrecognize

import android.graphics.Bitmap
import android.util.Log
import com.google.gson.Gson
import com.hiservice.core.HaveFun
import gtstub.StandInTools
import gtstub.StandInTools.TAG
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

// The cloud service's switch to Google's OCR; tesseract does all the work here.
fun setGoogleOcrEnable(enable: Boolean) {
    Log.d(TAG, "setGoogleOcrEnable($enable)")
}

fun setGoogleOcrKey(key: String?) {
    Log.d(TAG, "setGoogleOcrKey(${if (key.isNullOrEmpty()) "none" else "set"})")
}

fun setGoogleOcrDebug(debug: Boolean) {
    Log.d(TAG, "setGoogleOcrDebug($debug)")
}

/** OCR of [bitmap] ([type] is the service's engine choice, unused); [language] "" = English. */
fun HaveFun.visionChooseRecognizes(bitmap: Bitmap, type: Int, language: String): String? {
    val png = File.createTempFile("gt-ocr-", ".png")
    try {
        val written = FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (!written) return errorJson("bitmap compress failed")
        val lang = tesseractLanguage(language)
        val result = StandInTools.run(
            listOf("tesseract", png.absolutePath, "stdout", "-l", lang, "tsv"),
            timeoutSeconds = 120,
            env = mapOf("OMP_THREAD_LIMIT" to "1"),
        )
        if (result.exitCode != 0) {
            return errorJson("tesseract failed (${result.exitCode}): ${result.stderr.trim()}")
        }
        val blocks = parseTsv(result.stdout)
        Log.d(TAG, "visionChooseRecognizes, lang=$lang, blocks=${blocks.size}")
        return Gson().toJson(mapOf("code" to 200, "msg" to "success", "blocks" to blocks))
    } catch (e: IOException) {
        Log.e(TAG, "visionChooseRecognizes failed", e)
        return errorJson(e.message ?: e.toString())
    } finally {
        png.delete()
    }
}

private fun errorJson(msg: String): String =
    Gson().toJson(mapOf("code" to 500, "msg" to msg, "blocks" to emptyList<Any>()))

private val installedLanguages: Set<String> by lazy {
    try {
        StandInTools.run(listOf("tesseract", "--list-langs"), timeoutSeconds = 30).stdout
            .lines().drop(1).map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    } catch (e: IOException) {
        emptySet()
    }
}

private fun tesseractLanguage(language: String): String {
    val tag = language.replace('_', '-').lowercase()
    val wanted = when {
        tag.isEmpty() || tag == "auto" -> "eng"
        tag.startsWith("zh") ->
            if (tag.contains("tw") || tag.contains("hk") || tag.contains("hant")) "chi_tra" else "chi_sim"
        else -> StandInTools.iso3(tag) ?: "eng"
    }
    return if (wanted in installedLanguages) wanted else "eng"
}

private class Word(
    val block: Int, val paragraph: Int, val line: Int,
    val left: Int, val top: Int, val right: Int, val bottom: Int,
    val text: String,
)

private fun point(x: Int, y: Int) = mapOf("x" to x, "y" to y)

private fun corners(words: List<Word>): List<Map<String, Int>> {
    val left = words.minOf { it.left }
    val top = words.minOf { it.top }
    val right = words.maxOf { it.right }
    val bottom = words.maxOf { it.bottom }
    return listOf(point(left, top), point(right, top), point(right, bottom), point(left, bottom))
}

// tsv columns: level page block par line word left top width height conf text; level 5 = word.
private fun parseTsv(tsv: String): List<Map<String, Any>> {
    val words = tsv.lineSequence().drop(1).mapNotNull { row ->
        val c = row.split('\t')
        if (c.size < 12 || c[0] != "5") return@mapNotNull null
        val text = c[11].trim()
        if (text.isEmpty()) return@mapNotNull null
        val left = c[6].toInt()
        val top = c[7].toInt()
        Word(c[2].toInt(), c[3].toInt(), c[4].toInt(), left, top, left + c[8].toInt(), top + c[9].toInt(), text)
    }.toList()
    return words.groupBy { it.block }.values.map { blockWords ->
        val box = corners(blockWords)
        mapOf(
            "text" to blockWords.joinToString(" ") { it.text },
            "rect" to mapOf(
                "left" to box[0].getValue("x"), "top" to box[0].getValue("y"),
                "right" to box[2].getValue("x"), "bottom" to box[2].getValue("y"),
            ),
            "blockCorners" to box,
            "lines" to blockWords.groupBy { it.paragraph to it.line }.values
                .map { mapOf("linePoint" to corners(it)) },
        )
    }
}
