/*
 * Converts comics between two formats: an image archive becomes a PDF with one page per image, and
 * a PDF becomes a CBZ zip of PNG pages. convert checks the inputs and picks a path. Each path runs
 * one background worker beside the calling thread, so one page is decoded or encoded while another
 * is written. Cancellation is cooperative: a shared AtomicBoolean and the thread's interrupt flag
 * are checked between steps and on every output write, and either raises CancellationException. On
 * any failure the partial output is deleted. Temporary directories beside the output are removed
 * in finally blocks, after the worker has stopped.
 */
package com.example.comiclab.core.archive

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.media.ExifInterface
import android.os.ParcelFileDescriptor
import com.example.comiclab.ComicArchive
import java.io.File
import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.roundToInt

object ComicFormatConverter {
    /**
     * Points are 1/72 inch, so at 300 dpi a 2480-pixel-wide image becomes a 595-point page, and a
     * 612-point PDF page gets a preferred render width of 2550 pixels.
     */
    private const val TARGET_DPI = 300L
    /**
     * Caps every decoded or rendered bitmap; with ARGB_8888 at 4 bytes per pixel, MAX_PAGE_PIXELS
     * allows at most about 32 MB per bitmap.
     */
    private const val MAX_PAGE_EDGE = 4_096
    private const val MAX_PAGE_PIXELS = 8_000_000L

    /**
     * Preconditions fail through check with IllegalStateException before any work starts. onPage
     * receives a 1-based page number and the total page count.
     */
    fun convert(
        source: File,
        output: File,
        target: ComicConversionTarget,
        cancelled: AtomicBoolean,
        onPage: (current: Int, total: Int) -> Unit,
    ) {
        check(source.isFile) { "Source comic is unavailable" }
        check(!output.exists()) { "Conversion output already exists" }
        // mkdirs returns false when the directory already exists, so isDirectory accepts a parent
        // that is already there.
        output.parentFile?.let { check(it.mkdirs() || it.isDirectory) }
        when (target) {
            ComicConversionTarget.PDF -> {
                check(
                    ArchiveFormatDetector.isSupportedArchive(source) &&
                        !ArchiveFormatDetector.isPdf(source),
                ) { "Source is not a supported comic archive" }
                convertArchiveToPdf(source, output, cancelled, onPage)
            }

            ComicConversionTarget.CBZ -> {
                check(ArchiveFormatDetector.isPdf(source)) { "Source is not a PDF comic" }
                convertPdfToCbz(source, output, cancelled, onPage)
            }
        }
    }

    /**
     * The worker extracts each entry, decodes it and offers it to a one-slot queue. This thread
     * takes each result, appends it as a PDF page and reports progress. It stops at Complete,
     * rethrows Failed, and writes the document only after every page is in. appendPage can be
     * swapped for another page writer.
     */
    internal fun convertArchiveToPdf(
        source: File,
        output: File,
        cancelled: AtomicBoolean,
        onPage: (Int, Int) -> Unit,
        appendPage: (PdfDocument, Bitmap, Int, Int) -> Unit = ::appendBitmapPage,
    ) {
        val pages = ComicArchive.imageEntries(source)
        check(pages.isNotEmpty()) { "No readable comic pages" }
        // The directory gets a fresh name inside the output's parent, so a folder already there or
        // another conversion's pages are never deleted with it at the end.
        val extractionDirectory =
            Files.createTempDirectory(output.parentFile.toPath(), "extracted-images").toFile()
        check(extractionDirectory.mkdirs() || extractionDirectory.isDirectory)
        val document = PdfDocument()
        // Keep decode-ahead bounded so huge scans cannot accumulate as decoded bitmaps.
        val decodedPages = ArrayBlockingQueue<ArchivePageResult>(1)
        // Daemon thread, so a stuck decode cannot keep the process alive.
        val decoder = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "comic-conversion-decode").apply { isDaemon = true }
        }
        // Runs on the worker thread. shutdownNow in the finally block both sets isShutdown and
        // interrupts the worker, so either condition ends its loops.
        val stopDecoder = {
            cancelled.get() || decoder.isShutdown || Thread.currentThread().isInterrupted
        }
        try {
            decoder.execute {
                try {
                    ComicArchive.openPreparedImageExtractor(source, extractionDirectory).use { extractor ->
                        pages.forEachIndexed { index, entryName ->
                            if (stopDecoder()) return@execute
                            val extractedPage = extractor.extract(index, entryName)
                                ?: throw IOException("Could not extract page ${index + 1}")
                            val page = try {
                                if (stopDecoder()) return@execute
                                decodeBoundedPage(extractedPage, index)
                                    ?: throw IOException("Could not decode page ${index + 1}")
                            } finally {
                                // The extracted file is discarded whether decoding succeeds or
                                // throws, so extracted images do not pile up on disk.
                                ComicArchive.discardPreparedImageFile(extractedPage)
                            }
                            // Blocks until the slot frees up or the stop condition turns true; in
                            // the second case the bitmap is recycled instead of queued.
                            offerArchivePage(
                                decodedPages = decodedPages,
                                result = page,
                                shouldStop = stopDecoder,
                            )
                        }
                    }
                    // Complete is posted only after every page has been offered, so the consumer
                    // never stops early on success.
                    offerArchivePage(
                        decodedPages = decodedPages,
                        result = ArchivePageResult.Complete,
                        shouldStop = stopDecoder,
                    )
                } catch (error: CancellationException) {
                    // Cancellation is reported by the consumer after it wakes up.
                } catch (error: Throwable) {
                    // Any other error, including the IOException for an unreadable page, is
                    // forwarded as Failed, and the consumer rethrows it.
                    offerArchivePage(
                        decodedPages = decodedPages,
                        result = ArchivePageResult.Failed(error),
                        shouldStop = stopDecoder,
                    )
                }
            }
            while (true) {
                checkCancelled(cancelled)
                when (val result = takeArchivePage(decodedPages, cancelled)) {
                    is ArchivePageResult.Decoded -> {
                        try {
                            checkCancelled(cancelled)
                            // The PDF page number is 1-based, so index 0 becomes page 1.
                            appendPage(document, result.bitmap, result.pageIndex + 1, result.orientation)
                        } finally {
                            // After take, the consumer owns the bitmap, so it is recycled even
                            // when appending fails.
                            result.bitmap.recycle()
                        }
                        // Progress is reported only after the page has been appended.
                        onPage(result.pageIndex + 1, pages.size)
                    }
                    is ArchivePageResult.Failed -> throw result.failure
                    ArchivePageResult.Complete -> break
                }
            }
            checkCancelled(cancelled)
            // The cancellation wrapper is the outermost stream, so each write from writeTo is
            // checked before buffering, and a cancelled conversion aborts mid-write.
            output.outputStream().buffered(262_144).cancellationChecking(cancelled).use { checkedOutput ->
                document.writeTo(checkedOutput)
            }
            check(output.isFile && output.length() > 0L) { "PDF output is empty" }
        } catch (error: Throwable) {
            // Runs for cancellation too, so a half-written PDF never remains.
            output.delete()
            throw error
        } finally {
            // shutdownNow interrupts the worker, and the wait keeps the queue drain and directory
            // deletion below from racing it.
            decoder.shutdownNow()
            decoder.awaitWorkerExecutor()
            // Bitmaps left in the queue after an early exit are recycled here.
            while (true) {
                val pending = decodedPages.poll() ?: break
                if (pending is ArchivePageResult.Decoded) {
                    runCatching { pending.bitmap.recycle() }
                }
            }
            extractionDirectory.deleteRecursively()
            document.closeQuietly()
        }
    }

    /**
     * Sizes the page in points from the bitmap's pixels, then orients it. For example, a 2480×3508
     * image is 595×841 points; ROTATE_90 maps that box to x from −841 to 0, and the translation
     * turns it into an 841×595 page at the origin.
     */
    private fun appendBitmapPage(document: PdfDocument, bitmap: Bitmap, pageNumber: Int, orientation: Int) {
        val bitmapBounds = RectF(
            0f,
            0f,
            pixelsToPdfPoints(bitmap.width).toFloat(),
            pixelsToPdfPoints(bitmap.height).toFloat(),
        )
        val transform = jpegOrientationTransform(orientation)
        val pageBounds = RectF()
        transform.mapRect(pageBounds, bitmapBounds)
        // Move the rotated page back to the origin so it fits the page box.
        transform.postTranslate(-pageBounds.left, -pageBounds.top)
        val pdfPage = document.startPage(
            PdfDocument.PageInfo.Builder(
                pageBounds.width().roundToInt(),
                pageBounds.height().roundToInt(),
                pageNumber,
            ).create(),
        )
        try {
            pdfPage.canvas.concat(transform)
            // The destination rectangle scales pixels down to points, and the canvas transform
            // then rotates or mirrors the result.
            pdfPage.canvas.drawBitmap(bitmap, null, bitmapBounds, null)
            document.finishPage(pdfPage)
        } catch (error: Throwable) {
            // Finishes the started page before rethrowing, so the document is not left with an
            // open page.
            runCatching { document.finishPage(pdfPage) }
            throw error
        }
    }

    // Maps an EXIF orientation value to the transform that displays the image upright.
    private fun jpegOrientationTransform(orientation: Int): Matrix {
        val matrix = Matrix()
        // Mirrored orientations start with a horizontal flip, and the rotation is applied after
        // it; for example, TRANSPOSE is a flip followed by 270 degrees. NORMAL and unknown values
        // leave the identity matrix.
        if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL ||
            orientation == ExifInterface.ORIENTATION_TRANSVERSE ||
            orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL ||
            orientation == ExifInterface.ORIENTATION_TRANSPOSE
        ) {
            matrix.setScale(-1f, 1f)
        }
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_180,
            ExifInterface.ORIENTATION_FLIP_VERTICAL,
            -> matrix.postRotate(180f)

            ExifInterface.ORIENTATION_TRANSPOSE,
            ExifInterface.ORIENTATION_ROTATE_270,
            -> matrix.postRotate(270f)

            ExifInterface.ORIENTATION_ROTATE_90,
            ExifInterface.ORIENTATION_TRANSVERSE,
            -> matrix.postRotate(90f)
        }
        return matrix
    }

    /**
     * Offers in 100 ms slices, so a stop is noticed within about that time. Bitmap ownership
     * passes to the consumer only when the offer succeeds.
     */
    private fun offerArchivePage(
        decodedPages: ArrayBlockingQueue<ArchivePageResult>,
        result: ArchivePageResult,
        shouldStop: () -> Boolean,
    ) {
        try {
            while (!shouldStop()) {
                if (decodedPages.offer(result, 100, TimeUnit.MILLISECONDS)) {
                    return
                }
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag and falls through, so the unqueued bitmap below is still
            // recycled.
            Thread.currentThread().interrupt()
        } catch (error: Throwable) {
            if (result is ArchivePageResult.Decoded) {
                result.bitmap.recycle()
            }
            throw error
        }
        // The page was never handed to the consumer, so release it here.
        if (result is ArchivePageResult.Decoded) {
            result.bitmap.recycle()
        }
    }

    /**
     * Polls in 100 ms slices and checks cancellation each time. It never returns null, and an
     * interrupt becomes CancellationException.
     */
    private fun takeArchivePage(
        decodedPages: ArrayBlockingQueue<ArchivePageResult>,
        cancelled: AtomicBoolean,
    ): ArchivePageResult {
        while (true) {
            checkCancelled(cancelled)
            val result = try {
                decodedPages.poll(100, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
                throw CancellationException()
            }
            if (result != null) {
                return result
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the size and type, and the second decodes at a
     * reduced sample size. Returns null for files that cannot be decoded; the caller turns that
     * into an IOException.
     */
    private fun decodeBoundedPage(file: File, index: Int): ArchivePageResult.Decoded? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // The bounds pass leaves outWidth and outHeight non-positive for an unreadable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSizeForBounds(bounds.outWidth, bounds.outHeight)
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inScaled = false
        }
        // EXIF orientation is applied when the page is drawn into the PDF.
        val orientation = if (bounds.outMimeType == "image/jpeg") {
            try {
                ExifInterface(file.absolutePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            } catch (_: IOException) {
                ExifInterface.ORIENTATION_NORMAL
            }
        } else {
            ExifInterface.ORIENTATION_NORMAL
        }
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, options) ?: return null
        return ArchivePageResult.Decoded(
            pageIndex = index,
            bitmap = bitmap,
            orientation = orientation,
        )
    }

    /**
     * Doubles the sample size until the rounded-up sampled edges and pixel count fit the caps. For
     * example, 10000×7000 fails at 1 and at 2 (5000 is over 4096), then passes at 4 (2500×1750, or
     * 4,375,000 pixels). 4000×3000 passes at 2, because 12,000,000 pixels is over the cap.
     */
    private fun sampleSizeForBounds(width: Int, height: Int): Int {
        var sampleSize = 1
        while (
            (width.toLong() + sampleSize - 1L) / sampleSize > MAX_PAGE_EDGE ||
            (height.toLong() + sampleSize - 1L) / sampleSize > MAX_PAGE_EDGE ||
            (width.toLong() + sampleSize - 1L) / sampleSize *
            ((height.toLong() + sampleSize - 1L) / sampleSize) > MAX_PAGE_PIXELS
        ) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /**
     * Messages from the worker: Decoded carries a bitmap its receiver must recycle, Complete marks
     * the end, and Failed carries the worker's error.
     */
    private sealed interface ArchivePageResult {
        data object Complete : ArchivePageResult

        data class Decoded(
            val pageIndex: Int,
            val bitmap: Bitmap,
            val orientation: Int,
        ) : ArchivePageResult

        data class Failed(val failure: Throwable) : ArchivePageResult
    }

    /**
     * This thread renders page N, then waits for page N−1's PNG and copies it into the zip, then
     * submits page N to the encoder. Rendering therefore overlaps the previous page's encoding,
     * with at most one encode outstanding.
     */
    private fun convertPdfToCbz(
        source: File,
        output: File,
        cancelled: AtomicBoolean,
        onPage: (Int, Int) -> Unit,
    ) {
        val encodedDirectory =
            Files.createTempDirectory(output.parentFile.toPath(), "encoded-pages").toFile()
        val encoder = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "comic-conversion-png").apply { isDaemon = true }
        }
        var descriptor: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        // Closed in finally too, since a cancelled zip close stops at its trailer and never
        // reaches the file.
        var fileOutput: OutputStream? = null
        try {
            check(encodedDirectory.mkdirs() || encodedDirectory.isDirectory)
            descriptor = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(descriptor)
            val total = renderer.pageCount
            check(total > 0) { "PDF has no pages" }
            // Every zip write passes the cancellation check, so cancelling stops the output
            // promptly.
            fileOutput = output.outputStream()
            ZipOutputStream(fileOutput.buffered(262_144).cancellationChecking(cancelled)).use { zip ->
                // PNG pages are already compressed, so they are not compressed again.
                zip.setLevel(Deflater.NO_COMPRESSION)
                var pending: PendingPngPage? = null
                for (pageIndex in 0 until total) {
                    checkCancelled(cancelled)
                    val page = renderer.openPage(pageIndex)
                    val bitmap = try {
                        renderBoundedPage(page)
                    } finally {
                        // Each page is closed right after rendering, before the next openPage.
                        page.close()
                    }
                    try {
                        checkCancelled(cancelled)
                        // Append the previous page only after this page has been read from the PDF.
                        pending?.let {
                            appendEncodedPage(zip, it, total, cancelled, onPage)
                        }
                        // Six zero-padded digits in Locale.ROOT keep entries in page order when
                        // sorted by name; index 0 becomes 000001.png.
                        val encodedPage = File(
                            encodedDirectory,
                            "%06d.png".format(Locale.ROOT, pageIndex + 1),
                        )
                        // From here the task owns the bitmap and recycles it in its finally block.
                        val encodedPageFile = encoder.submit(
                            Callable {
                                try {
                                    checkCancelled(cancelled)
                                    encodedPage.outputStream().buffered(262_144).cancellationChecking(cancelled)
                                        .use { checkedOutput ->
                                            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, checkedOutput)) {
                                                "Could not encode page ${pageIndex + 1}"
                                            }
                                        }
                                    checkCancelled(cancelled)
                                    encodedPage
                                } catch (error: Throwable) {
                                    encodedPage.delete()
                                    throw error
                                } finally {
                                    bitmap.recycle()
                                }
                            },
                        )
                        pending = PendingPngPage(
                            pageIndex = pageIndex,
                            encodedFile = encodedPageFile,
                        )
                    } finally {
                        // If anything fails before pending points at this page, the task never
                        // received the bitmap, so it is recycled here; otherwise the task owns it.
                        if (pending?.pageIndex != pageIndex) {
                            bitmap.recycle()
                        }
                    }
                }
                // The last page has no following render, so it is appended after the loop.
                pending?.let { appendEncodedPage(zip, it, total, cancelled, onPage) }
                checkCancelled(cancelled)
            }
            check(output.isFile && output.length() > 0L) { "CBZ output is empty" }
        } catch (error: Throwable) {
            output.delete()
            throw error
        } finally {
            // shutdown, not shutdownNow, lets a running encode finish and recycle its bitmap
            // before the temporary PNGs are deleted.
            encoder.shutdown()
            encoder.awaitWorkerExecutor()
            encodedDirectory.deleteRecursively()
            // The renderer is closed before its descriptor, and close failures are ignored so they
            // cannot hide the original error.
            runCatching { renderer?.close() }
            runCatching { descriptor?.close() }
            runCatching { fileOutput?.close() }
        }
    }

    /**
     * PDF page sizes are in points, so a 612-point width gives a preferred width of 2550 pixels at
     * 300 dpi. The same edge and pixel caps as archive pages are passed, and a null size is
     * treated as invalid page dimensions.
     */
    private fun renderBoundedPage(page: PdfRenderer.Page): Bitmap {
        val preferredWidth = (page.width * TARGET_DPI / 72L)
            .coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
        val size = PdfRenderSizePolicy.calculatePreviewSize(
            page.width,
            page.height,
            preferredWidth,
            MAX_PAGE_EDGE,
            MAX_PAGE_EDGE,
            MAX_PAGE_PIXELS,
        ) ?: error("Invalid PDF page dimensions")
        val scaleX = size.width.toFloat() / page.width.toFloat()
        val scaleY = size.height.toFloat() / page.height.toFloat()
        // Using the smaller scale keeps the aspect ratio when rounding makes the two scales
        // differ; any leftover strip stays white.
        val scale = minOf(scaleX, scaleY)
        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        // The page is drawn over this background, so areas the PDF does not paint come out white
        // in the PNG rather than transparent.
        bitmap.eraseColor(Color.WHITE)
        try {
            page.render(
                bitmap,
                null,
                Matrix().apply { setScale(scale, scale) },
                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY,
            )
            return bitmap
        } catch (error: Throwable) {
            bitmap.recycle()
            throw error
        }
    }

    /**
     * Waits for the page's encode task and unwraps ExecutionException so the caller sees the
     * encoder's own error. It then copies the PNG into its zip entry, deletes the temporary file
     * and reports progress.
     */
    private fun appendEncodedPage(
        zip: ZipOutputStream,
        pending: PendingPngPage,
        total: Int,
        cancelled: AtomicBoolean,
        onPage: (Int, Int) -> Unit,
    ) {
        checkCancelled(cancelled)
        val encodedPageFile = try {
            pending.encodedFile.get()
        } catch (error: ExecutionException) {
            throw error.cause ?: error
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            throw CancellationException()
        }
        checkCancelled(cancelled)
        zip.putNextEntry(ZipEntry("%06d.png".format(Locale.ROOT, pending.pageIndex + 1)))
        encodedPageFile.inputStream().buffered(262_144).use { input -> input.copyTo(zip, 262_144) }
        zip.closeEntry()
        // Remove the temporary PNG after copying it.
        encodedPageFile.delete()
        onPage(pending.pageIndex + 1, total)
    }

    /**
     * Waits without a time limit until the worker has ended, so temporary files are never deleted
     * while the worker still uses them. Interrupts during the wait are absorbed and restored at
     * the end.
     */
    private fun ExecutorService.awaitWorkerExecutor() {
        var interrupted = false
        try {
            while (true) {
                try {
                    // Long.MAX_VALUE nanoseconds is about 292 years; the loop still repeats if the
                    // wait ever returns false.
                    while (!awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)) {
                    }
                    return
                } catch (_: InterruptedException) {
                    // Keep waiting for the worker and restore the interrupt afterwards.
                    interrupted = true
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
        }
    }

    /**
     * Pairs a page index with its pending PNG encode, so the entry name and progress number match
     * the page.
     */
    private data class PendingPngPage(val pageIndex: Int, val encodedFile: Future<File>)

    private fun OutputStream.cancellationChecking(cancelled: AtomicBoolean) =
        CancellationCheckingOutputStream(this, cancelled)

    /**
     * Both write forms are overridden. FilterOutputStream's bulk write would otherwise go through
     * write(int) one byte at a time, so this passes arrays through in one call with one check.
     */
    private class CancellationCheckingOutputStream(
        output: OutputStream,
        private val cancelled: AtomicBoolean,
    ) : FilterOutputStream(output) {
        override fun write(value: Int) {
            checkCancelled(cancelled)
            out.write(value)
        }

        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            checkCancelled(cancelled)
            out.write(bytes, offset, length)
        }
    }

    private fun checkCancelled(cancelled: AtomicBoolean) {
        // isInterrupted reads the flag without clearing it, so later waits still see the
        // interrupt.
        if (cancelled.get() || Thread.currentThread().isInterrupted) throw CancellationException()
    }

    private fun pixelsToPdfPoints(pixels: Int): Int =
        (pixels * 72L / TARGET_DPI).coerceAtLeast(1L).toInt()

    private fun PdfDocument.closeQuietly() {
        // Close errors are dropped so they cannot replace an error already being thrown from the
        // conversion.
        runCatching { close() }
    }
}
