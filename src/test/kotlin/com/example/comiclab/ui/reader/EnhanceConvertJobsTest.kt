package com.example.comiclab.ui.reader

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.example.comiclab.R
import com.example.comiclab.core.archive.ComicConversionTarget
import com.example.comiclab.core.reader.enhance.EnhancementRuntime
import com.example.comiclab.ui.reader.conversion.ComicFormatConversionDialog
import com.example.comiclab.ui.reader.enhance.ArchiveEnhancementDialog
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EnhanceConvertJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /** A CBZ of three 30x20 PNG pages of different colours. */
    private fun cbz(): File = tmp.newFile("book.cbz").also { file ->
        ZipOutputStream(file.outputStream()).use { zip ->
            listOf(Color.RED, Color.GREEN, Color.BLUE).forEachIndexed { index, color ->
                zip.putNextEntry(ZipEntry("p$index.png"))
                Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                    .compress(Bitmap.CompressFormat.PNG, 100, zip)
                zip.closeEntry()
            }
        }
    }

    /** Answers the document picker the dialog opened with [target], then waits for [doneText]. */
    private fun pick(tag: String, target: File, doneText: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        val dialog = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
        val status = dialog.requireDialog().findViewById<TextView>(
            if (tag == "archive-enhancement") R.id.tvExportStatus else R.id.tvConversionStatus,
        )
        val deadline = System.currentTimeMillis() + 120_000
        // The worker frees the process-wide busy slot after posting its final state.
        while ((status.text != activity.getString(doneText) || EnhancementRuntime.busy.get()) &&
            System.currentTimeMillis() < deadline
        ) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(activity.getString(doneText), status.text)
    }

    @Test
    fun enhancesComicIntoLargerCbz() {
        val output = File(tmp.root, "book_HD.cbz")
        ArchiveEnhancementDialog.show(activity, cbz())
        pick("archive-enhancement", output, R.string.enhancement_export_done)
        ZipFile(output).use { zip ->
            val pages = zip.entries().toList().map { BitmapFactory.decodeStream(zip.getInputStream(it)) }
            assertEquals(listOf(60 to 40, 60 to 40, 60 to 40), pages.map { it.width to it.height })
            assertEquals(Color.BLUE, pages[2].getPixel(30, 20))
        }
    }

    @Test
    fun convertsCbzToPdfAndBack() {
        val pdf = File(tmp.root, "book.pdf")
        ComicFormatConversionDialog.show(activity, cbz(), ComicConversionTarget.PDF)
        pick("comic-format-conversion", pdf, R.string.comic_conversion_done)
        assertEquals(3, Loader.loadPDF(pdf).use { it.numberOfPages })

        val first = activity.supportFragmentManager.findFragmentByTag("comic-format-conversion") as DialogFragment
        (first.requireDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val back = File(tmp.root, "back.cbz")
        ComicFormatConversionDialog.show(activity, pdf, ComicConversionTarget.CBZ)
        pick("comic-format-conversion", back, R.string.comic_conversion_done)
        ZipFile(back).use { zip -> assertEquals(3, zip.size()) }
    }
}
