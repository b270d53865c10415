/*
 * Runs whole reading flows under Robolectric with native graphics: the preview grid, single and
 * double page layouts, resuming from saved progress in CBZ and 7z books, the next-comic button,
 * and deleting the current page. Books are built from solid pages whose colour encodes their
 * index, so a test can tell which page a view shows by drawing it and sampling its centre. Reader
 * state passes through AppSettings and ReaderProgressStore, which are set before an activity is
 * built and read back after it closes. Every wait polls the main looper with a 20-second limit.
 */
package com.example.comiclab

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.comiclab.core.store.FavoriteComicStore
import com.example.comiclab.core.store.ReaderProgressStore
import com.example.comiclab.core.store.ReadingHistoryStore
import com.example.comiclab.ui.reader.manga.SubsamplingMangaPageAdapter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import net.sf.sevenzipjbinding.IOutCreateCallback
import net.sf.sevenzipjbinding.IOutItem7z
import net.sf.sevenzipjbinding.ISequentialInStream
import net.sf.sevenzipjbinding.SevenZip
import net.sf.sevenzipjbinding.impl.OutItemFactory
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream
import net.sf.sevenzipjbinding.util.ByteArrayStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderFlowTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Created with the test instance, and JUnit builds one instance per test, so each test gets
     * its own folder.
     */
    private val dir = Files.createTempDirectory("reader").toFile()

    /**
     * Page i is a 60x90 PNG filled with rgb(i*40, 80, 120) and named p00, p01 and so on. For the
     * five pages used, the red channel runs 0, 40, 80, 120, 160, so index 2 is rgb(80,80,120) and
     * index 4 is rgb(160,80,120).
     */
    private fun pages(count: Int) = (0 until count).map { index ->
        val bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(index * 40, 80, 120)) }
        "p%02d.png".format(index) to ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun cbz(name: String, count: Int = 5) = File(dir, name).also { file ->
        ZipOutputStream(file.outputStream()).use { zip ->
            pages(count).forEach { (entry, bytes) -> zip.putNextEntry(ZipEntry(entry)); zip.write(bytes); zip.closeEntry() }
        }
    }

    /**
     * Puts the same five pages in a 7z, each marked as a file. use closes the archive before the
     * RandomAccessFile.
     */
    private fun sevenZip(name: String) = File(dir, name).also { file ->
        val items = pages(5)
        RandomAccessFile(file, "rw").use { raf ->
            SevenZip.openOutArchive7z().use { archive ->
                archive.createArchive(RandomAccessFileOutStream(raf), items.size, object : IOutCreateCallback<IOutItem7z> {
                    override fun setOperationResult(ok: Boolean) = Unit
                    override fun setTotal(total: Long) = Unit
                    override fun setCompleted(complete: Long) = Unit
                    override fun getItemInformation(index: Int, factory: OutItemFactory<IOutItem7z>): IOutItem7z =
                        factory.createOutItem().apply {
                            dataSize = items[index].second.size.toLong()
                            propertyPath = items[index].first
                            propertyIsDir = false
                        }
                    override fun getStream(index: Int): ISequentialInStream = ByteArrayStream(items[index].second, true)
                })
            }
        }
    }

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * start_page is added only when given. Without it, the reader chooses its own start, which the
     * resume tests rely on.
     */
    private fun reader(file: File, startPage: Int? = null): ActivityController<MangaReaderActivity> {
        val intent = Intent(context, MangaReaderActivity::class.java).putExtra("file_path", file.absolutePath)
        startPage?.let { intent.putExtra("start_page", it) }
        return Robolectric.buildActivity(MangaReaderActivity::class.java, intent).setup()
    }

    /**
     * Reads the progress label, shown as the one-based page over the total, such as "3 / 5".
     */
    private fun MangaReaderActivity.pageText() = findViewById<TextView>(R.id.tvReaderProgress).text.toString()

    /** Waits until the reader's page view at [position] draws [colour] in its middle. */
    private fun MangaReaderActivity.awaitShownColour(position: Int, colour: Int) {
        val list = findViewById<RecyclerView>(R.id.listReaderPages)
        waitUntil {
            val view = (list.findViewHolderForAdapterPosition(position) as? SubsamplingMangaPageAdapter.PageViewHolder)?.imageView
            view != null && view.width > 0 && Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                .also { view.draw(Canvas(it)) }.getPixel(view.width / 2, view.height / 2) == colour
        }
    }

    /**
     * Sets the slider, then fires the listener's stop-tracking callback directly, as a finished
     * drag would.
     */
    private fun MangaReaderActivity.jumpTo(page: Int) {
        val slider = findViewById<SeekBar>(R.id.sliderReaderProgress)
        slider.progress = page
        shadowOf(slider).onSeekBarChangeListener.onStopTrackingTouch(slider)
    }

    @Test
    fun gridThumbnailOpensThatPage() {
        AppSettings.setReadingDirection(context, "left_to_right")
        val book = cbz("book.cbz")
        val preview = Robolectric.buildActivity(
            MangaPreviewActivity::class.java,
            Intent(context, MangaPreviewActivity::class.java).putExtra("file_path", book.absolutePath)
        ).setup().get()
        val grid = preview.findViewById<GridView>(R.id.gridPreview)
        // The grid may create only some children at first, so the wait also needs a child at index
        // 2 before clicking it.
        waitUntil { grid.adapter.count == 5 && grid.childCount > 2 }
        grid.performItemClick(grid.getChildAt(2), 2, 2)
        val started = shadowOf(preview).nextStartedActivity
        assertEquals(MangaReaderActivity::class.java.name, started.component?.className)
        val reader = Robolectric.buildActivity(MangaReaderActivity::class.java, started).setup().get()
        // Index 2 is shown as page 3, coloured rgb(80,80,120).
        waitUntil { reader.pageText() == "3 / 5" }
        reader.awaitShownColour(2, Color.rgb(80, 80, 120))
    }

    @Test
    @Config(qualifiers = "land")
    fun rightToLeftDoublePageKeepsCoverAlone() {
        AppSettings.setReadingDirection(context, "right_to_left")
        AppSettings.setDoublePageReadingEnabled(context, true)
        AppSettings.setDoublePageCoverSingle(context, true)
        // Opens in landscape, right to left, with double pages and a lone cover, starting on page
        // 0.
        val reader = reader(cbz("book.cbz"), startPage = 0).get()
        val list = reader.findViewById<RecyclerView>(R.id.listReaderPages)
        waitUntil { list.adapter != null }
        // Cover alone, then 1|2 and 3|4: six half-page items laid out from the right.
        assertEquals(6, list.adapter!!.itemCount)
        // Reverse layout puts item 0 at the right edge.
        assertTrue((list.layoutManager as LinearLayoutManager).reverseLayout)
        reader.jumpTo(1)
        fun gravity(position: Int) = (list.findViewHolderForAdapterPosition(position) as? SubsamplingMangaPageAdapter.PageViewHolder)
            ?.imageView?.layoutParams?.let { (it as FrameLayout.LayoutParams).gravity }
        // Page 1 is item 2 and page 2 is item 3. With items running right to left, item 2 sits in
        // the right half pushed left, and item 3 sits in the left half pushed right, so the pair
        // meets in the middle. The label names the spread's first page.
        waitUntil { gravity(2) == (Gravity.CENTER_VERTICAL or Gravity.LEFT) && gravity(3) == (Gravity.CENTER_VERTICAL or Gravity.RIGHT) }
        assertEquals(2, (list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        assertEquals("2 / 5", reader.pageText())
    }

    @Test
    @Config(qualifiers = "land")
    fun doublePageResumeKeepsAPageThatCoveredOnlyItselfAlone() {
        AppSettings.setReadingDirection(context, "left_to_right")
        AppSettings.setDoublePageReadingEnabled(context, true)
        AppSettings.setDoublePageCoverSingle(context, true)
        val book = cbz("book.cbz")
        // Left on page 4 shown alone: [0|-] [1|2] [3|-] [4|-], not [0|-] [1|2] [3|4].
        ReaderProgressStore.prepareSave(context, book, 3, 0, coveredPosition = 3, totalCount = 5).commit()
        val reader = reader(book).get()
        val list = reader.findViewById<RecyclerView>(R.id.listReaderPages)
        waitUntil { list.adapter != null }
        assertEquals(8, list.adapter!!.itemCount)
        assertEquals("4 / 5", reader.pageText())
    }

    @Test
    fun previewOfAnArchiveWithoutImagesSaysSo() {
        val book = File(dir, "text.cbz").also { file ->
            ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry("notes.txt")); it.write("no pages".toByteArray()) }
        }
        val preview = Robolectric.buildActivity(
            MangaPreviewActivity::class.java,
            Intent(context, MangaPreviewActivity::class.java).putExtra("file_path", book.absolutePath)
        ).setup().get()
        val status = preview.findViewById<TextView>(R.id.tvReadingProgress)
        waitUntil { status.text.toString() == context.getString(R.string.no_preview_images) }
    }

    @Test
    fun previewFavouriteButtonTogglesTheFavourite() {
        val book = cbz("book.cbz")
        val preview = Robolectric.buildActivity(
            MangaPreviewActivity::class.java,
            Intent(context, MangaPreviewActivity::class.java).putExtra("file_path", book.absolutePath)
        ).setup().get()
        val button = preview.findViewById<android.widget.Button>(R.id.btnFavoriteComic)
        // Each click flips both the stored favourite and the button label.
        button.performClick()
        assertTrue(FavoriteComicStore.isFavorite(context, book))
        assertEquals(context.getString(R.string.cancel_favorite), button.text.toString())
        button.performClick()
        assertFalse(FavoriteComicStore.isFavorite(context, book))
        assertEquals(context.getString(R.string.favorite_comic_action), button.text.toString())
    }

    @Test
    fun doublePageRefusedInPortrait() {
        AppSettings.setReadingDirection(context, "left_to_right")
        // The default test configuration is portrait, where the double-page button only shows a
        // toast and leaves the setting off.
        AppSettings.setDoublePageReadingEnabled(context, false)
        val reader = reader(cbz("book.cbz")).get()
        reader.findViewById<android.view.View>(R.id.btnReaderDoublePage).performClick()
        assertEquals(context.getString(R.string.double_page_requires_landscape), ShadowToast.getTextOfLatestToast())
        assertFalse(AppSettings.isDoublePageReadingEnabled(context))
    }

    @Test
    fun positionSavedAndResumedIn7z() {
        AppSettings.setReadingDirection(context, "left_to_right")
        val book = sevenZip("book.7z")
        val first = reader(book)
        // Without start_page, the first open starts on page 1.
        waitUntil { first.get().pageText() == "1 / 5" }
        first.get().jumpTo(3)
        assertEquals("4 / 5", first.get().pageText())
        // Closing saves the position, which is polled in case the write finishes after destroy.
        // The zero-based position 3 is page 4, and the book also enters the reading history.
        first.pause().stop().destroy()
        waitUntil { ReaderProgressStore.savedReadingProgress(context, book)?.position == 3 }
        assertTrue(ReadingHistoryStore.items(context).any { it.file.absolutePath == book.absolutePath })
        val second = reader(book).get()
        // The second reader, again without start_page, resumes on page 4.
        waitUntil { second.pageText() == "4 / 5" }
    }

    @Test
    fun nextComicOpensFromItsButton() {
        // a.cbz and b.cbz share one folder, and the next-comic button must open b.
        AppSettings.setNextMangaEnabled(context, true)
        val first = cbz("a.cbz")
        val next = cbz("b.cbz")
        val reader = reader(first).get()
        reader.findViewById<android.view.View>(R.id.btnNextManga).performClick()
        var started: Intent? = null
        // nextStartedActivity hands out each recorded intent only once, so the result is kept in
        // started.
        waitUntil { started = shadowOf(reader).nextStartedActivity; started != null }
        assertEquals(next.absolutePath, started!!.getStringExtra("file_path"))
    }

    @Test
    fun deletedPageRemapsProgress() {
        AppSettings.setReadingDirection(context, "left_to_right")
        val book = cbz("book.cbz")
        // Opens on index 3 (page p03), then deletes that page after confirming.
        val reader = reader(book, startPage = 3).get()
        waitUntil { reader.pageText() == "4 / 5" }
        reader.findViewById<android.view.View>(R.id.btnDeleteFile).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Four pages remain, and index 3 now holds p04, coloured rgb(160,80,120).
        waitUntil { reader.pageText() == "4 / 4" }
        reader.awaitShownColour(3, Color.rgb(160, 80, 120))
        assertEquals(listOf("p00.png", "p01.png", "p02.png", "p04.png"), ZipFile(book).use { zip -> zip.entries().toList().map { it.name } })
        // Saved progress stays at index 3 with offset 0, and the stored total drops to 4.
        assertEquals(3 to 0, ReaderProgressStore.readPositionAndOffset(context, book))
        assertEquals(4, ReaderProgressStore.savedTotalPageCount(context, book))
    }
}
