/*
 * Translates every image page of a non-PDF comic archive into a new CBZ file. After validation and
 * model setup, each page is extracted to a prepared file, processed and rendered by
 * SinglePageTranslation in its own numbered workspace, then packed by EnhancedComicWriter under
 * six-digit names. The translated and kept counters are shared by the extract callback and every
 * progress report, so each report carries the totals of pages finished so far. Cancellation aborts
 * the whole run, while any other per-page failure keeps that page's original image.
 */
package com.example.comiclab.core.reader.translation

import android.content.Context
import com.example.comiclab.ComicArchive
import com.example.comiclab.core.archive.ArchiveEntryLister
import com.example.comiclab.core.reader.enhance.EnhancedComicWriter
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

object ArchiveTranslation {

    /**
     * The "inputs" and "pages" working directories under [directory] are removed when done;
     * the output archive is deleted on failure.
     */
    fun translate(
        context: Context,
        source: File,
        directory: File,
        cancelled: AtomicBoolean,
        language: String,
        settings: TranslationSettings,
        ocrConcurrency: Int = SinglePageTranslation.DEFAULT_OCR_CONCURRENCY,
        inpaintConcurrency: Int = SinglePageTranslation.DEFAULT_INPAINT_CONCURRENCY,
        translate: (TranslationSettings, List<String>, String, AtomicBoolean) -> List<String> =
            TranslationApi::translate,
        onProgress: (Int, Int, Int, String, Int, Int) -> Unit,
    ): ArchiveTranslationResult {
        // Validation runs before any working directory is created, so rejected input leaves
        // nothing behind to clean up.
        require(source.isFile && !ComicArchive.isPdf(source))
        checkCancelled(cancelled)
        val entries = ComicArchive.imageEntries(source)
        require(entries.isNotEmpty()) { "Archive contains no readable pages" }
        TranslationPolicy.endpoint(settings.address)
        require(settings.model.isNotBlank() && settings.key.isNotBlank()) {
            "Translation settings are incomplete"
        }

        // mkdirs() returns false for a directory that already exists, so isDirectory lets an
        // existing directory be reused.
        val inputs = File(directory, "inputs").apply { check(mkdirs() || isDirectory) }
        val pages = File(directory, "pages").apply { check(mkdirs() || isDirectory) }
        val output = File(directory, "translated.cbz")
        // These locals are captured by the lambdas below and mutated from the extract callback, so
        // progress reports always see current counts.
        var translated = 0
        var kept = 0

        try {
            val models = TranslationModels.ensure(context, cancelled) {
                // Model setup reports as page 0 of the total, with its own progress text appended
                // to the "models|" stage.
                onProgress(0, entries.size, 0, "models|$it", translated, kept)
            }
            // use closes the extractor even when writing or translation throws.
            ComicArchive.openPreparedImageExtractor(source, inputs).use { extractor ->
                EnhancedComicWriter.write(
                    output = output,
                    entries = entries,
                    cancelled = cancelled,
                    render = { index, entry ->
                        checkCancelled(cancelled)
                        val prepared =
                            extractor.extract(index, entry)
                                ?: error("Could not extract page ${index + 1}")
                        val workspace = File(pages, "%06d".format(Locale.ROOT, index + 1))
                        val rendered = try {
                            // The workspace is named by the one-based page number, e.g. index 4
                            // gives pages/000005, so pages never share files.
                            check(workspace.mkdirs() || workspace.isDirectory)
                            // A fresh SinglePageTranslation is built per page, and its stage
                            // reports carry the one-based page number with percent 0.
                            val translation = SinglePageTranslation(
                                context,
                                cancelled,
                                ocrConcurrency,
                                inpaintConcurrency,
                            ) { stage ->
                                onProgress(index + 1, entries.size, 0, stage, translated, kept)
                            }
                            // The file returned by render is what the writer packs for this entry.
                            translation.render(
                                translation.process(
                                    source,
                                    entry,
                                    workspace,
                                    settings,
                                    language,
                                    translate,
                                    models,
                                    prepared,
                                ),
                                workspace,
                                TranslationStyle(),
                            )
                        } catch (error: CancellationException) {
                            // Cancellation is rethrown rather than treated as a page failure, so
                            // the run stops and the outer catch deletes the output.
                            ComicArchive.discardPreparedImageFile(prepared)
                            workspace.deleteRecursively()
                            throw error
                        } catch (e: Exception) {
                            // A page that fails to translate is kept as the original image
                            kept += 1
                            // The prepared original is returned as the page, so only the workspace
                            // is cleared and the prepared file must not be discarded.
                            workspace.deleteRecursively()
                            onProgress(index + 1, entries.size, 100, "kept", translated, kept)
                            prepared
                        }
                        if (rendered != prepared) {
                            // A result different from prepared marks success; the original and
                            // every workspace file except the rendered image, which is handed to
                            // the writer, are removed.
                            translated += 1
                            ComicArchive.discardPreparedImageFile(prepared)
                            workspace.listFiles().orEmpty()
                                .forEach { if (it != rendered) it.deleteRecursively() }
                            onProgress(index + 1, entries.size, 100, "render", translated, kept)
                        }
                        rendered
                    },
                    onPage = { done, total ->
                        onProgress(done, total, 100, "write", translated, kept)
                    },
                    outputEntryName = { index, entry, file ->
                        val extension = file.extension.lowercase(Locale.ROOT)
                            .takeIf(ArchiveEntryLister.imageExtensions::contains)
                            ?: entry.substringAfterLast('.', "png").lowercase(Locale.ROOT)
                        "%06d.%s".format(Locale.ROOT, index + 1, extension)
                    },
                )
            }
            // A cancel raised while the writer was running still discards the finished archive.
            checkCancelled(cancelled)
            return ArchiveTranslationResult(output, translated, kept)
        } catch (error: Throwable) {
            // Catching Throwable makes any failure after setup, cancellation included, remove the
            // partial archive before propagating.
            output.delete()
            throw error
        } finally {
            // The working directories are removed on success and failure alike.
            inputs.deleteRecursively()
            pages.deleteRecursively()
        }
    }

    private fun checkCancelled(cancelled: AtomicBoolean) {
        // Thread interruption counts as cancellation too, and both surface as
        // CancellationException, which the per-page catch lets through.
        if (cancelled.get() || Thread.currentThread().isInterrupted) throw CancellationException()
    }
}
