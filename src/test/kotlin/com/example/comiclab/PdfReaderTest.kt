/*
 * Opens generated PDFs in MangaReaderActivity under Robolectric with native graphics. Each test
 * writes a PDF whose pages have a red left half and launches the reader with its path. It then
 * polls the main looper until the adapter, page bitmaps or tiles appear. The checks cover page
 * count, slider range, real pixels, tiling of a tall page, and the diagnostics snapshot left after
 * the reader closes.
 */
package com.example.comiclab

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.example.comiclab.core.diagnostics.PdfReaderDiagnostics
import com.example.comiclab.ui.reader.manga.MangaPageAdapter
import java.io.File
import java.nio.file.Files
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfReaderTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Pages of width x height points, each with its left half red. */
    private fun pdf(count: Int, width: Float = 200f, height: Float = 300f) =
        File(Files.createTempDirectory("pdf").toFile(), "book.pdf").also { file ->
            PDDocument().use { document ->
                repeat(count) {
                    val page = PDPage(PDRectangle(width, height)).also(document::addPage)
                    PDPageContentStream(document, page).use { content ->
                        content.setNonStrokingColor(java.awt.Color.RED)
                        content.addRect(0f, 0f, width / 2, height)
                        content.fill()
                    }
                }
                document.save(file)
            }
        }

    /**
     * Runs queued main-thread work and sleeps 20 ms between checks, failing with "timed out" after
     * 20 seconds. Background rendering keeps running meanwhile.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * setup() takes the activity through create, start and resume; the PDF is passed by absolute
     * path in file_path.
     */
    private fun reader(file: File): ActivityController<MangaReaderActivity> = Robolectric.buildActivity(
        MangaReaderActivity::class.java,
        Intent(context, MangaReaderActivity::class.java).putExtra("file_path", file.absolutePath)
    ).setup()

    /**
     * Returns null until position 0 is bound, or when its holder is of another type.
     */
    private fun MangaReaderActivity.firstPage(): MangaPageAdapter.PageViewHolder? =
        findViewById<RecyclerView>(R.id.listReaderPages).findViewHolderForAdapterPosition(0) as? MangaPageAdapter.PageViewHolder

    private fun ImageView.bitmap(): Bitmap? = (drawable as? BitmapDrawable)?.bitmap

    // Red left half, white right half.
    private fun Bitmap.isHalfRed() =
        getPixel(2, height / 2) == Color.RED && getPixel(width - 3, height / 2) == Color.WHITE

    @Test
    fun pdfOpensWithItsPageCount() {
        val reader = reader(pdf(3)).get()
        val list = reader.findViewById<RecyclerView>(R.id.listReaderPages)
        waitUntil { list.adapter is MangaPageAdapter }
        assertEquals(3, (list.adapter as MangaPageAdapter).readerItemCount())
        // The slider runs over zero-based page indices, so three pages give a max of 2.
        assertEquals(2, reader.findViewById<SeekBar>(R.id.sliderReaderProgress).max)
    }

    @Test
    fun pdfPageIsRenderedWithRealPixels() {
        // Stored before launch, so the reader opens in that direction.
        AppSettings.setReadingDirection(context, "left_to_right")
        val reader = reader(pdf(2)).get()
        waitUntil { reader.firstPage()?.imageView?.bitmap()?.isHalfRed() == true }
    }

    @Test
    fun tallPdfPageIsShownInTiles() {
        AppSettings.setReadingDirection(context, "top_to_bottom")
        // A 100x4000-point page read top to bottom is drawn through tile views, and each tile
        // takes the list's width.
        val reader = reader(pdf(1, width = 100f, height = 4000f)).get()
        waitUntil { (reader.firstPage()?.tileLayer?.childCount ?: 0) > 0 }
        val tile = (reader.firstPage()!!.tileLayer.getChildAt(0) as ImageView).bitmap()!!
        val list = reader.findViewById<RecyclerView>(R.id.listReaderPages)
        assertEquals(list.width, tile.width)
        assertTrue(tile.isHalfRed())
    }

    @Test
    fun readingLeavesADiagnosticsSnapshot() {
        val book = pdf(2)
        val controller = reader(book)
        waitUntil { controller.get().firstPage()?.imageView?.bitmap() != null }
        // Pausing, stopping and destroying closes the reader. The snapshot then records the file
        // path, the closed state and a cache_accepted event.
        controller.pause().stop().destroy()
        val snapshot = PdfReaderDiagnostics.snapshot(context)!!
        assertTrue(snapshot.contains("file=${book.absolutePath}"))
        assertTrue(snapshot.contains("state=closed"))
        assertTrue(snapshot.contains("event=cache_accepted"))
    }
}
