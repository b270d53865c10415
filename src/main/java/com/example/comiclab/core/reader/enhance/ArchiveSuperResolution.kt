/*
 * Produces a new CBZ of upscaled pages from a comic archive inside a caller-supplied working
 * directory. It lists the archive's image entries and extracts each page into an "inputs" scratch
 * folder. PageSuperResolution upscales each page into a "page" folder, and EnhancedComicWriter
 * streams the results into enhanced.cbz in entry order. A shared AtomicBoolean is polled between
 * steps, and once set it turns into a CancellationException. Any failure deletes the partial
 * output, and both scratch folders are removed on every exit from the try block.
 */
package com.example.comiclab.core.reader.enhance

import android.content.Context
import com.example.comiclab.ComicArchive
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

internal object ArchiveSuperResolution {
    @Throws(IOException::class)
    fun enhance(
        context: Context,
        source: File,
        directory: File,
        cancelled: AtomicBoolean,
        preferGpu: Boolean = true,
        scale: Int = 2,
        onProgress: (page: Int, pageCount: Int, tile: Int) -> Unit,
    ): File {
        // PDF sources are refused up front; only a regular file with another extension reaches the
        // archive listing.
        require(source.isFile && !source.extension.equals("pdf", ignoreCase = true))
        checkCancelled(cancelled)
        val entries = ComicArchive.imageEntries(source)
        require(entries.isNotEmpty()) { "Archive contains no readable pages" }
        val inputDir = File(directory, "inputs")
        val pagesDir = File(directory, "page")
        val output = File(directory, "enhanced.cbz")
        // An earlier run's archive is refused before the try, so the catch never deletes it.
        require(!output.exists())
        // Both scratch folders must be freshly created: if either already exists, mkdirs returns
        // false and check throws IllegalStateException before any page work starts.
        check(inputDir.mkdirs() && pagesDir.mkdirs())
        try {
            // Progress uses the third argument as a phase marker: 0 when a page starts, the
            // engine's tile value while it runs, then 100 once the writer has stored it; page 3 of
            // 10 reports (3, 10, 0), tile updates, then (3, 10, 100).
            ComicArchive.openPreparedImageExtractor(source, inputDir).use { extractor ->
                PageSuperResolution(context, reuseModel = true, scale = scale).use { engine ->
                    EnhancedComicWriter.write(
                        output = output,
                        entries = entries,
                        cancelled = cancelled,
                        render = { index, entry ->
                            checkCancelled(cancelled)
                            val page = index + 1
                            onProgress(page, entries.size, 0)
                            val prepared = extractor.extract(index, entry)
                                ?: error("Could not extract page $page")
                            try {
                                checkCancelled(cancelled)
                                engine.enhance(prepared, pagesDir, cancelled, preferGpu) { tile, _ ->
                                    onProgress(page, entries.size, tile)
                                }
                            } finally {
                                // The extracted input is discarded whether enhancement returns or
                                // throws; the rendered output file is deleted by the writer
                                // instead.
                                ComicArchive.discardPreparedImageFile(prepared)
                            }
                        },
                        onPage = { completed, count -> onProgress(completed, count, 100) },
                    )
                }
            }
            // A cancel that arrives after the last page is still honoured, so a flagged run never
            // returns a finished file.
            checkCancelled(cancelled)
        } catch (throwable: Throwable) {
            // Throwable includes CancellationException, so cancellation also removes the partly
            // written archive before it propagates.
            output.delete()
            throw throwable
        } finally {
            inputDir.deleteRecursively()
            pagesDir.deleteRecursively()
        }
        return output
    }

    private fun checkCancelled(cancelled: AtomicBoolean) {
        if (cancelled.get()) throw CancellationException()
    }
}
