/*
 * Exercises the reader's enhancement and format conversion jobs, both through the preview and
 * reader screens and by calling the converter and enhancer objects directly. UI tests click a
 * button and answer the create-document request with a file the test picked. They then poll until
 * the dialog shows its done text and the shared EnhancementRuntime.busy flag is clear. After that
 * the output is opened and its page count, size or colour is checked. The sample book is a fresh
 * three-page CBZ of 30x20 pages, and the expected sizes follow from that.
 */
package com.example.comiclab.ui.reader

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.example.comiclab.MangaPreviewActivity
import com.example.comiclab.MangaReaderActivity
import com.example.comiclab.R
import com.example.comiclab.core.archive.ComicConversionTarget
import com.example.comiclab.core.archive.ComicFormatConverter
import com.example.comiclab.core.reader.enhance.ArchiveSuperResolution
import com.example.comiclab.core.reader.enhance.EnhancementRuntime
import com.example.comiclab.ui.reader.enhance.EnhancementExportActivity
import com.example.comiclab.ui.reader.manga.PageEnhancementDialog
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class EnhanceConvertJobsTest {
    /**
     * A new temporary folder for each test, deleted after it.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()

    /** A CBZ of three 30x20 PNG pages: red, green, blue. */
    private fun cbz(): File = tmp.newFile("book.cbz").also { file ->
        ZipOutputStream(file.outputStream()).use { zip ->
            listOf(Color.RED, Color.GREEN, Color.BLUE).forEachIndexed { index, color ->
                zip.putNextEntry(ZipEntry("p$index.png"))
                // Each page is filled with one colour and written as PNG straight into the open
                // zip entry.
                Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                    .compress(Bitmap.CompressFormat.PNG, 100, zip)
                zip.closeEntry()
            }
        }
    }

    /**
     * Idles the main looper on each round so posted status updates and results are applied; fails
     * the test after 120 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 120_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun preview(file: File): MangaPreviewActivity = Robolectric.buildActivity(
        MangaPreviewActivity::class.java,
        Intent(context, MangaPreviewActivity::class.java).putExtra("file_path", file.absolutePath),
    ).setup().get()

    /** Answers the document picker [host] opened as Android returns it: a file URI the test chose. */
    private fun answerPicker(host: Activity, target: File) {
        // Idling first lets the click's posted work start the picker request before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        // The result carries a file URI, so the job writes straight to target.
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
    }

    /** Waits for the dialog's done text; the worker frees the busy slot right after posting it. */
    private fun awaitDone(host: AppCompatActivity, tag: String, statusId: Int, doneText: Int) {
        // The dialog is found by its fragment tag; requireDialog throws if the fragment has no
        // dialog.
        val dialog = host.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
        val status = dialog.requireDialog().findViewById<TextView>(statusId)
        waitUntil { status.text == host.getString(doneText) && !EnhancementRuntime.busy.get() }
    }

    @Test
    fun enhancesComicIntoLargerCbz() {
        val preview = preview(cbz())
        preview.findViewById<View>(R.id.btnEnhanceComic).performClick()
        val output = File(tmp.root, "book_HD.cbz")
        answerPicker(preview, output)
        // The output is twice the input size: each 30x20 page comes back as 60x40, in entry order.
        awaitDone(preview, "archive-enhancement", R.id.tvExportStatus, R.string.enhancement_export_done)
        ZipFile(output).use { zip ->
            val pages = zip.entries().toList().map { BitmapFactory.decodeStream(zip.getInputStream(it)) }
            assertEquals(listOf(60 to 40, 60 to 40, 60 to 40), pages.map { it.width to it.height })
            // (30, 20) is the middle of a 60x40 page, and the third page must still be blue there.
            assertEquals(Color.BLUE, pages[2].getPixel(30, 20))
        }
    }

    @Test
    fun convertsCbzToPdfAndBack() {
        val preview = preview(cbz())
        preview.findViewById<View>(R.id.btnConvertComic).performClick()
        val pdf = File(tmp.root, "book.pdf")
        answerPicker(preview, pdf)
        awaitDone(preview, "comic-format-conversion", R.id.tvConversionStatus, R.string.comic_conversion_done)
        // The PDF has one page per CBZ page.
        assertEquals(3, Loader.loadPDF(pdf).use { it.numberOfPages })

        val pdfPreview = preview(pdf)
        val convert = pdfPreview.findViewById<Button>(R.id.btnConvertComic)
        // Opening the PDF relabels the same button as conversion to CBZ.
        assertEquals(context.getString(R.string.comic_convert_to_cbz), convert.text)
        convert.performClick()
        val back = File(tmp.root, "back.cbz")
        answerPicker(pdfPreview, back)
        awaitDone(pdfPreview, "comic-format-conversion", R.id.tvConversionStatus, R.string.comic_conversion_done)
        // The round trip keeps three pages as three zip entries.
        ZipFile(back).use { zip -> assertEquals(3, zip.size()) }
    }

    @Test
    fun conversionKeepsFoldersBesideItsOutput() {
        val folder = tmp.newFolder("out")
        // Folders with these names sit beside the output, each holding a file that must survive
        // both conversions.
        val kept = listOf("extracted-images", "encoded-pages").map { name ->
            File(folder, "$name/keep.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        }
        val pdf = File(folder, "book.pdf")
        // Called directly, with a fresh AtomicBoolean and a callback that ignores progress.
        ComicFormatConverter.convert(cbz(), pdf, ComicConversionTarget.PDF, AtomicBoolean()) { _, _ -> }
        ComicFormatConverter.convert(pdf, File(folder, "back.cbz"), ComicConversionTarget.CBZ, AtomicBoolean()) { _, _ -> }
        assertTrue(kept.all { it.isFile })
    }

    @Test
    fun enhancingAgainInTheSameFolderKeepsTheEarlierArchive() {
        val book = cbz()
        val enhanced = ArchiveSuperResolution.enhance(context, book, tmp.root, AtomicBoolean()) { _, _, _ -> }
        // A second enhancement of the same book into the same folder must throw
        // IllegalArgumentException rather than replace the first output.
        assertThrows(IllegalArgumentException::class.java) {
            ArchiveSuperResolution.enhance(context, book, tmp.root, AtomicBoolean()) { _, _, _ -> }
        }
        assertTrue(enhanced.isFile)
    }

    @Test
    fun enhancesReaderPageAndSavesIt() {
        // start_page 2 opens the third page, which the progress text shows as 3 of 3.
        val reader = Robolectric.buildActivity(
            MangaReaderActivity::class.java,
            Intent(context, MangaReaderActivity::class.java)
                .putExtra("file_path", cbz().absolutePath)
                .putExtra("start_page", 2),
        ).setup().get()
        val progress = reader.findViewById<TextView>(R.id.tvReaderProgress)
        waitUntil { progress.text == context.getString(R.string.reader_page_progress, 3, 3) }
        reader.findViewById<View>(R.id.btnReaderEnhance).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val save = dialog.findViewById<Button>(R.id.btnEnhancementSave)
        // Save becomes enabled once the enhanced page is ready.
        waitUntil { save.isEnabled }
        // The shown page turns the other button on once it is drawn (Robolectric draws only on request).
        val image = dialog.findViewById<View>(R.id.imageEnhancement)
        // Draws the image onto a bitmap of its own size on each call, then reports whether the
        // button with the given id is enabled.
        fun shownThenEnabled(id: Int): Boolean {
            image.draw(Canvas(Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)))
            return dialog.findViewById<Button>(id).isEnabled
        }
        waitUntil { shownThenEnabled(R.id.btnEnhancementOriginal) }
        // Switching to the original view and back checks both toggles before saving.
        dialog.findViewById<Button>(R.id.btnEnhancementOriginal).performClick()
        waitUntil { shownThenEnabled(R.id.btnEnhancementResult) }
        save.performClick()
        // Saving starts the export activity, which is then built from the exact intent the reader
        // started.
        waitUntil { shadowOf(reader).peekNextStartedActivity() != null }
        val export = Robolectric.buildActivity(
            EnhancementExportActivity::class.java,
            shadowOf(reader).nextStartedActivity,
        ).setup().get()
        val output = File(tmp.root, "page.png")
        answerPicker(export, output)
        // The export activity finishes once the page is written.
        waitUntil { export.isFinishing }
        val page = BitmapFactory.decodeFile(output.path)
        // The saved page is the enhanced third page: 60x40 and blue in the middle.
        assertEquals(60 to 40, page.width to page.height)
        assertEquals(Color.BLUE, page.getPixel(30, 20))
    }

    @Test
    fun refusesPdfPageEnhancement() {
        // A bare activity is enough here, because a .pdf path is refused before any dialog is
        // built.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        assertNull(PageEnhancementDialog.open(activity, tmp.newFile("book.pdf"), "1", 1) {})
        assertEquals(activity.getString(R.string.reader_enhance_pdf_unsupported), ShadowToast.getTextOfLatestToast())
        // After the refusal, the busy flag must still be clear.
        assertFalse(EnhancementRuntime.busy.get())
    }
}
