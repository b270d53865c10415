/*
 * Exercises the archive layer on real files built in a temporary folder: CBZ with java.util.zip,
 * 7z with 7-Zip-JBinding and PDF with PDFBox. Pages are small solid-colour images with known
 * colours, so listing order, scaling and rendering are checked by reading pixels back. Beyond
 * listing and decoding, the tests cover extraction to files, in-place deletion with rollback or
 * roll-forward after a crash, region tiles, and conversion from a comic to PDF and back to CBZ.
 */
package com.example.comiclab

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.example.comiclab.core.archive.ArchiveEntryDeleter
import com.example.comiclab.core.archive.ArchiveReaderSessionFactory
import com.example.comiclab.core.archive.ArchiveReplacementRecovery
import com.example.comiclab.core.archive.ComicConversionTarget
import com.example.comiclab.core.archive.ComicFormatConverter
import com.example.comiclab.core.archive.PdfPageRenderer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import net.sf.sevenzipjbinding.IOutCreateCallback
import net.sf.sevenzipjbinding.IOutItem7z
import net.sf.sevenzipjbinding.SevenZip
import net.sf.sevenzipjbinding.impl.OutItemFactory
import net.sf.sevenzipjbinding.impl.RandomAccessFileOutStream
import net.sf.sevenzipjbinding.util.ByteArrayStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode gives real bitmap encoding, decoding and pixels, which every colour check
 * here depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComicArchiveTest {
    /**
     * The folder is new for each test. newFile throws if the name already exists, so book.cbz and
     * book.pdf can each be made only once per test unless the folder is emptied first.
     */
    @get:Rule val tmp = TemporaryFolder()

    /** A 40x20 PNG, left half [left], right half [right]. */
    private fun png(left: Int, right: Int = left): ByteArray {
        // drawColor fills the whole bitmap with left, then the rectangle from x=20 to 40 repaints
        // the right half. With right defaulted to left, the page is a single colour.
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(left)
            drawRect(20f, 0f, 40f, 20f, Paint().apply { color = right })
        }
        // PNG is lossless and ignores the quality argument, so the colours come back exact.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun cbz(vararg entries: Pair<String, ByteArray>): File = tmp.newFile("book.cbz").also { file ->
        ZipOutputStream(file.outputStream()).use { zip ->
            entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
        }
    }

    /**
     * The zip order is page10, notes.txt, page2. Listing must drop the non-image entry and sort
     * the numbers by value, whereas plain text order would put page10 first.
     */
    private fun book() = cbz("page10.png" to png(Color.BLUE), "notes.txt" to byteArrayOf(1), "page2.png" to png(Color.RED))

    /**
     * Builds two 200x100-point pages, each with its left half filled red and its right half left
     * unpainted.
     */
    private fun pdf(): File = tmp.newFile("book.pdf").also { file ->
        PDDocument().use { document ->
            repeat(2) {
                val page = PDPage(PDRectangle(200f, 100f)).also(document::addPage)
                PDPageContentStream(document, page).use { content ->
                    content.setNonStrokingColor(java.awt.Color.RED)
                    content.addRect(0f, 0f, 100f, 100f) // left half, PDF origin at the bottom left
                    content.fill()
                }
            }
            document.save(file)
        }
    }

    /**
     * ORs in full alpha so pixels compare equal to opaque Color constants. 0xFF000000 is a Long
     * literal, hence toInt().
     */
    private fun Bitmap.colorAt(x: Int, y: Int) = getPixel(x, y) or 0xFF000000.toInt()

    @Test
    fun cbzPagesAreListedInNaturalOrder() {
        assertEquals(listOf("page2.png", "page10.png"), ComicArchive.imageEntries(book()))
    }

    @Test
    fun sevenZipArchiveIsListedAndDecoded() {
        val archive = tmp.newFile("book.cb7")
        // p10 is written first, so the expected p9, p10 order comes from natural sorting.
        val pages = listOf("p10.png" to png(Color.BLUE), "p9.png" to png(Color.RED))
        RandomAccessFile(archive, "rw").use { output ->
            val out7z = SevenZip.openOutArchive7z()
            // Progress callbacks are ignored; each item's size and path are taken from pages by
            // index.
            out7z.createArchive(RandomAccessFileOutStream(output), pages.size, object : IOutCreateCallback<IOutItem7z> {
                override fun setTotal(total: Long) {}
                override fun setCompleted(complete: Long) {}
                override fun setOperationResult(ok: Boolean) {}
                override fun getItemInformation(index: Int, factory: OutItemFactory<IOutItem7z>) =
                    factory.createOutItem().apply {
                        dataSize = pages[index].second.size.toLong()
                        propertyPath = pages[index].first
                    }
                override fun getStream(index: Int) = ByteArrayStream(pages[index].second, true)
            })
            // Closed inside the use block, so the archive is finished while the RandomAccessFile
            // is still open.
            out7z.close()
        }
        assertEquals(listOf("p9.png", "p10.png"), ComicArchive.imageEntries(archive))
        // Opens a session over the 7z with a scratch folder and the archive's own entry extractor;
        // use closes it.
        ArchiveReaderSessionFactory.open(archive, tmp.newFolder(), ComicArchive::extractSevenZipEntryToFile).use {
            // Width 20 halves the 40-pixel page, and (5,5) lies in the blue p10 image.
            val page = it.decodeImageForWidth("p10.png", 20)!!
            assertEquals(20, page.width)
            assertEquals(Color.BLUE, page.colorAt(5, 5))
        }
    }

    @Test
    fun pdfPagesAreListedAndRendered() {
        val file = pdf()
        // PDF pages get synthetic entry names built from a zero-based six-digit index.
        assertEquals(listOf("pdf_page_000000", "pdf_page_000001"), ComicArchive.imageEntries(file))
        PdfPageRenderer.openReaderSession(file).use { session ->
            assertEquals(200, session.readBounds("pdf_page_000001")!!.width)
            // At width 400, the 2:1 page becomes 400x200. x=100 lies in the red left half (0 to
            // 200), and x=300 lies in the unpainted half, which renders white.
            val page = session.decodeImageForWidth("pdf_page_000001", 400)!!
            assertEquals(400 to 200, page.width to page.height)
            assertEquals(Color.RED, page.colorAt(100, 100))
            assertEquals(Color.WHITE, page.colorAt(300, 100))
        }
    }

    @Test
    fun pageIsExtractedToFileAndThroughPreparedExtractor() {
        val archive = book()
        val target = File(tmp.root, "one.png")
        // page2 is red throughout, so any pixel will do. A missing entry returns false instead of
        // throwing.
        assertTrue(ComicArchive.extractImageEntryToFile(archive, "page2.png", target))
        assertEquals(Color.RED, BitmapFactory.decodeFile(target.path).colorAt(30, 10))
        assertFalse(ComicArchive.extractImageEntryToFile(archive, "missing.png", File(tmp.root, "x.png")))

        val dir = File(tmp.root, "prepared")
        // Index 1 for page10 matches its place in natural order. The file lands at
        // preparedImageFile(dir, 1, name) with the image's 40x20 bounds; discard removes it, and a
        // second extract writes it again at the same path.
        ComicArchive.openPreparedImageExtractor(archive, dir).use { extractor ->
            val page = extractor.extract(1, "page10.png")!!
            assertEquals(ComicArchive.preparedImageFile(dir, 1, "page10.png"), page)
            assertEquals(ComicArchive.ImageBounds(40, 20), ComicArchive.preparedImageDisplayBounds(page))
            assertTrue(ComicArchive.discardPreparedImageFile(page) && !page.exists())
            assertEquals(page, extractor.extract(1, "page10.png"))
        }
        // PDF pages come out as PNG files.
        ComicArchive.openPreparedImageExtractor(pdf(), dir).use { extractor ->
            val page = extractor.extract(0, "pdf_page_000000")!!
            // The file is named from the index as six digits with a .png suffix.
            assertEquals("000000.png", page.name)
            assertEquals(Color.RED, BitmapFactory.decodeFile(page.path).colorAt(10, 10))
        }
    }

    @Test
    fun cbzPageIsDeletedInPlace() {
        val archive = book()
        // Deletion rewrites the CBZ and leaves no pending replacement behind.
        assertTrue(ArchiveEntryDeleter.deleteEntry(archive, "page2.png"))
        assertEquals(listOf("page10.png"), ComicArchive.imageEntries(archive))
        assertFalse(ArchiveReplacementRecovery.hasPending(archive))
    }

    @Test
    fun interruptedDeleteRollsBackOrForward() {
        // The mover crashes right after its n-th move: after 1 the original sits aside as rollback,
        // after 2 the rewritten archive has taken its name.
        for ((moves, expected) in listOf(1 to listOf("page2.png", "page10.png"), 2 to listOf("page10.png"))) {
            // The folder is emptied each round so book() can create book.cbz again.
            tmp.root.listFiles()!!.forEach { it.deleteRecursively() }
            val archive = book()
            var count = 0
            val crash = runCatching {
                // The injected mover performs the real move, then throws on call number moves,
                // imitating a crash straight after that move.
                ArchiveEntryDeleter.deleteEntry(archive, "page2.png") { source, destination ->
                    Files.move(source.toPath(), destination.toPath())
                    check(++count != moves) { "crash" }
                    true
                }
            }
            // The crash propagates out of deleteEntry and leaves a pending replacement on disk for
            // recovery to find.
            assertTrue(crash.isFailure && ArchiveReplacementRecovery.hasPending(archive))
            assertTrue(ArchiveReplacementRecovery.recoverDirectory(tmp.root))
            assertEquals(expected, ComicArchive.imageEntries(archive))
            // After recovery, the archive is the only name left that does not start with a dot.
            assertEquals(listOf("book.cbz"), tmp.root.list()!!.filterNot { it.startsWith(".") })
        }
    }

    @Test
    fun regionTileIsDecodedAtTargetWidth() {
        val archive = cbz("a.png" to png(Color.RED, Color.BLUE))
        ArchiveReaderSessionFactory.open(archive, tmp.newFolder(), ComicArchive::extractSevenZipEntryToFile).use {
            // The region is the blue right half, 20x20, and target width 10 scales it to 10x10.
            val tile = it.decodeRegionForWidth("a.png", Rect(20, 0, 40, 20), 10)!!
            assertEquals(10 to 10, tile.width to tile.height)
            assertEquals(Color.BLUE, tile.colorAt(1, 1))
        }
    }

    @Test
    fun comicConvertsToPdfAndPdfToCbz() {
        val outPdf = File(tmp.newFolder(), "out.pdf")
        // The PDF has two pages because notes.txt is skipped; the progress callback is ignored. By
        // natural order, the first PDF page is page2, so it renders red.
        ComicFormatConverter.convert(book(), outPdf, ComicConversionTarget.PDF, AtomicBoolean()) { _, _ -> }
        Loader.loadPDF(outPdf).use { assertEquals(2, it.numberOfPages) }
        PdfPageRenderer.openReaderSession(outPdf).use {
            assertEquals(Color.RED, it.decodeImageForWidth("pdf_page_000000", 40)!!.colorAt(20, 10))
        }

        val outCbz = File(tmp.newFolder(), "out.cbz")
        // Converted back to CBZ, the pages are named one-based with six digits. The second is
        // page10, so it is blue.
        ComicFormatConverter.convert(outPdf, outCbz, ComicConversionTarget.CBZ, AtomicBoolean()) { _, _ -> }
        assertEquals(listOf("000001.png", "000002.png"), ComicArchive.imageEntries(outCbz))
        val second = ZipFile(outCbz).use { zip ->
            zip.getInputStream(zip.getEntry("000002.png")).use(BitmapFactory::decodeStream)
        }
        assertEquals(Color.BLUE, second.colorAt(second.width / 2, second.height / 2))
    }
}
