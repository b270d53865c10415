/*
 * The app's single entry point to comic files. It classifies a file by extension, lists its image
 * pages in natural order, and extracts one page to a file, for ZIP-family archives (read through
 * ZipFile), 7-Zip-family archives (read through the 7-Zip binding) and PDFs (each page rendered to
 * a PNG and named pdf_page_NNNNNN). A PreparedImageExtractor keeps one archive open while the
 * reader or a conversion writes many pages, each to the file preparedImageFile names.
 */
package com.example.comiclab

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import com.example.comiclab.core.archive.ArchiveEntryLister
import com.example.comiclab.core.archive.ArchiveFormatDetector
import com.example.comiclab.core.archive.ArchiveReaderSession
import com.example.comiclab.core.archive.ArchiveReaderSessionFactory
import com.example.comiclab.core.archive.ArchiveReplacementRecovery
import com.example.comiclab.core.archive.PdfPageRenderer
import com.example.comiclab.core.archive.openComicZip
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Locale
import java.util.zip.ZipFile
import net.sf.sevenzipjbinding.ExtractOperationResult
import net.sf.sevenzipjbinding.IInArchive
import net.sf.sevenzipjbinding.ISequentialOutStream
import net.sf.sevenzipjbinding.PropID
import net.sf.sevenzipjbinding.SevenZip
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream

object ComicArchive {
    /**
     * PDF pages are rendered this wide at most; the render size policy also caps the pixel count.
     */
    private const val PDF_PAGE_RENDER_WIDTH = 4096

    data class ImageBounds(val width: Int, val height: Int)

    fun isPdf(file: File): Boolean = ArchiveFormatDetector.isPdf(file)

    fun isSupportedArchive(file: File): Boolean = ArchiveFormatDetector.isSupportedArchive(file)

    fun imageEntries(archive: File): List<String> =
        ArchiveEntryLister.imageEntries(archive, ::sevenZipImageEntries, PdfPageRenderer::imageEntries)

    fun readArchiveImageEntries(archive: File): Result<List<String>> =
        ArchiveEntryLister.readArchiveImageEntries(archive, ::sevenZipImageEntries)

    /**
     * The entry to show as the archive's cover, or null when the first file in name order is not an
     * image.
     */
    fun firstImageEntryIfFirstFileIsImage(archive: File): String? =
        ArchiveEntryLister.firstImageEntryIfFirstFileIsImage(
            archive,
            ::sevenZipFileEntries,
            PdfPageRenderer::imageEntries,
            PdfPageRenderer::isPageEntry
        )

    /**
     * Writes one entry to [target]; a PDF page is rendered and written as PNG. Any failure gives
     * false and leaves no partial target.
     */
    fun extractImageEntryToFile(archive: File, entryName: String, target: File): Boolean {
        val written = runCatching {
            ArchiveReplacementRecovery.recover(archive)
            when (archive.extension.lowercase(Locale.ROOT)) {
                in ArchiveFormatDetector.zipArchiveExtensions -> openComicZip(archive).use { zip ->
                    writeZipEntry(zip, entryName, target)
                }
                in ArchiveFormatDetector.sevenZipArchiveExtensions ->
                    ArchiveReaderSessionFactory.withSevenZipArchive(archive) { sevenZip ->
                        val itemIndex = sevenZipItemIndex(sevenZip, entryName)
                        itemIndex != null && extractSevenZipEntryToFile(sevenZip, itemIndex, target)
                    }
                in ArchiveFormatDetector.pdfExtensions -> {
                    val bitmap = PdfPageRenderer.renderPageForWidth(archive, entryName, PDF_PAGE_RENDER_WIDTH)
                    bitmap != null && writePng(bitmap, target)
                }
                else -> false
            }
        }.getOrDefault(false)
        if (!written) target.delete()
        return written
    }

    /**
     * Extractor handed to ArchiveReaderSessionFactory.open: writes one item of an opened 7-Zip
     * archive to [targetFile].
     */
    fun extractSevenZipEntryToFile(archive: IInArchive, itemIndex: Int, targetFile: File): Boolean =
        runCatching {
            targetFile.outputStream().buffered().use { output ->
                archive.extractSlow(itemIndex, ISequentialOutStream { data ->
                    output.write(data)
                    data.size
                }) == ExtractOperationResult.OK
            }
        }.getOrDefault(false)

    /**
     * Opens [archive] once for many extractions into [outputDir]; throws when the archive or the
     * directory cannot be opened.
     */
    fun openPreparedImageExtractor(archive: File, outputDir: File): PreparedImageExtractor {
        if (!outputDir.isDirectory && !outputDir.mkdirs()) throw IOException("Cannot create $outputDir")
        ArchiveReplacementRecovery.recover(archive)
        return PreparedImageExtractor(archive, outputDir)
    }

    /**
     * The file page [index] is extracted to: the zero-padded index and the entry's extension (PNG
     * for PDF pages), e.g. 000007.jpg.
     */
    fun preparedImageFile(outputDir: File, index: Int, entryName: String): File {
        val extension = entryName.substringAfterLast('/').substringAfterLast('.', "")
            .lowercase(Locale.ROOT)
            .ifEmpty { "png" }
        return File(outputDir, String.format(Locale.ROOT, "%06d.%s", index, extension))
    }

    fun discardPreparedImageFile(file: File): Boolean = file.delete() || !file.exists()

    /**
     * The image's size as shown, with width and height swapped when its EXIF orientation turns it
     * by 90 or 270 degrees; null when the file is not a readable image.
     */
    fun preparedImageDisplayBounds(file: File): ImageBounds? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        val orientation = if (options.outMimeType == "image/jpeg") {
            runCatching {
                ExifInterface(file.absolutePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        } else {
            ExifInterface.ORIENTATION_NORMAL
        }
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90,
            ExifInterface.ORIENTATION_ROTATE_270,
            ExifInterface.ORIENTATION_TRANSPOSE,
            ExifInterface.ORIENTATION_TRANSVERSE -> ImageBounds(options.outHeight, options.outWidth)
            else -> ImageBounds(options.outWidth, options.outHeight)
        }
    }

    /**
     * Keeps the archive open (a ZipFile, a 7-Zip handle or a PDF renderer session) until close.
     * Calls are serialized, so one extractor may be shared between threads.
     */
    class PreparedImageExtractor internal constructor(
        private val archive: File,
        private val outputDir: File
    ) : Closeable {
        private val extension = archive.extension.lowercase(Locale.ROOT)
        private var zipFile: ZipFile? = null
        private var sevenZipFile: RandomAccessFile? = null
        private var sevenZipArchive: IInArchive? = null
        private var sevenZipIndexes: Map<String, Int> = emptyMap()
        private var pdfSession: ArchiveReaderSession? = null
        private var closed = false

        init {
            when (extension) {
                in ArchiveFormatDetector.zipArchiveExtensions -> zipFile = openComicZip(archive)
                in ArchiveFormatDetector.sevenZipArchiveExtensions -> {
                    val randomAccessFile = RandomAccessFile(archive, "r")
                    sevenZipFile = randomAccessFile
                    try {
                        val opened = SevenZip.openInArchive(null, RandomAccessFileInStream(randomAccessFile))
                        sevenZipArchive = opened
                        sevenZipIndexes = sevenZipItemIndexes(opened)
                    } catch (error: Throwable) {
                        close()
                        throw error
                    }
                }
                in ArchiveFormatDetector.pdfExtensions -> pdfSession = PdfPageRenderer.openReaderSession(archive)
                else -> throw IOException("Unsupported comic archive")
            }
        }

        /**
         * Writes entry [entryName] to preparedImageFile(outputDir, index, entryName) and returns that
         * file, or null when the entry cannot be written. A discarded file can be extracted again.
         */
        @Synchronized
        fun extract(index: Int, entryName: String): File? {
            if (closed) return null
            val target = preparedImageFile(outputDir, index, entryName)
            val temporary = File(outputDir, target.name + ".part")
            val written = runCatching {
                zipFile?.let { return@runCatching writeZipEntry(it, entryName, temporary) }
                sevenZipArchive?.let { opened ->
                    val itemIndex = sevenZipIndexes[entryName] ?: return@runCatching false
                    return@runCatching extractSevenZipEntryToFile(opened, itemIndex, temporary)
                }
                pdfSession?.let { session ->
                    val bitmap = session.decodeImageForWidth(entryName, PDF_PAGE_RENDER_WIDTH)
                    return@runCatching bitmap != null && writePng(bitmap, temporary)
                }
                false
            }.getOrDefault(false)
            if (!written || !temporary.isFile || temporary.length() <= 0L ||
                !(temporary.renameTo(target) || (target.delete() && temporary.renameTo(target)))
            ) {
                temporary.delete()
                return null
            }
            return target
        }

        @Synchronized
        override fun close() {
            if (closed) return
            closed = true
            runCatching { zipFile?.close() }
            runCatching { sevenZipArchive?.close() }
            runCatching { sevenZipFile?.close() }
            runCatching { pdfSession?.close() }
        }
    }

    private fun writeZipEntry(zip: ZipFile, entryName: String, target: File): Boolean {
        val entry = zip.getEntry(entryName) ?: return false
        if (entry.isDirectory) return false
        zip.getInputStream(entry).use { input ->
            target.outputStream().buffered().use { output -> input.copyTo(output) }
        }
        return target.length() > 0L
    }

    private fun writePng(bitmap: Bitmap, target: File): Boolean = try {
        target.outputStream().buffered().use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        }
    } finally {
        bitmap.recycle()
    }

    private fun sevenZipItemIndexes(archive: IInArchive): Map<String, Int> =
        (0 until archive.numberOfItems)
            .filter { index -> archive.getProperty(index, PropID.IS_FOLDER) != true }
            .mapNotNull { index -> (archive.getProperty(index, PropID.PATH) as? String)?.let { it to index } }
            .toMap()

    private fun sevenZipItemIndex(archive: IInArchive, entryName: String): Int? =
        sevenZipItemIndexes(archive)[entryName]

    private fun sevenZipImageEntries(file: File): List<String> =
        ArchiveReaderSessionFactory.withSevenZipArchive(file) { archive ->
            ArchiveEntryLister.imageEntryNames(sevenZipItemIndexes(archive).keys.asSequence())
        }

    private fun sevenZipFileEntries(file: File): List<String> =
        ArchiveReaderSessionFactory.withSevenZipArchive(file) { archive ->
            ArchiveEntryLister.fileEntryNames(sevenZipItemIndexes(archive).keys.asSequence())
        }
}
