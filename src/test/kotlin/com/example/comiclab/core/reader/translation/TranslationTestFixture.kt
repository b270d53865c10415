/*
 * Test data for the translation tests, made in code: the stand-in model package zipped from
 * stubs/translation-models, a page with drawn text lines on a fine grey pattern, and a comic ZIP
 * of such pages; install() imports the models, enables translation and points the settings at the
 * local stand-in service, trusting its certificate.
 */
package com.example.comiclab.core.reader.translation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.example.comiclab.stubs.TranslationServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection

internal object TranslationTestFixture {
    /** The model package; [damaged] names a file whose first byte is changed. */
    fun modelPackage(damaged: String? = null): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            File("stubs/translation-models").listFiles()!!.sorted().forEach { file ->
                val data = file.readBytes()
                if (file.name == damaged) data[0] = (data[0] + 1).toByte()
                zip.putNextEntry(ZipEntry(file.name))
                zip.write(data)
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    fun install(context: Context, server: TranslationServer) {
        TranslationModels.importPackage(context, modelPackage().inputStream(), AtomicBoolean(), {})
        TranslationSettingsStore.setAutomaticTranslationEnabled(context, true)
        TranslationSettingsStore.save(context, TranslationSettings(server.address, "stub-model", "stub-key", 0))
        HttpsURLConnection.setDefaultSSLSocketFactory(TranslationServer.trustingSocketFactory())
    }

    /** Black text lines from (left, top), one every 60 px, on a 240/250 grey pattern. */
    fun page(width: Int, height: Int, left: Float, top: Float, lines: List<String>): Bitmap {
        val page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val pattern = IntArray(width * height) { if ((it % width / 2 + it / width / 2) % 2 == 0) Color.rgb(240, 240, 240) else Color.rgb(250, 250, 250) }
        page.setPixels(pattern, 0, width, 0, 0, width, height)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 40f }
        lines.forEachIndexed { index, line -> Canvas(page).drawText(line, left, top + 40f + index * 60f, paint) }
        return page
    }

    fun comic(file: File, pages: List<Bitmap>): File {
        ZipOutputStream(file.outputStream()).use { zip ->
            pages.forEachIndexed { index, page ->
                zip.putNextEntry(ZipEntry("page%02d.png".format(index + 1)))
                page.compress(Bitmap.CompressFormat.PNG, 100, zip)
                zip.closeEntry()
            }
        }
        return file
    }
}
