/*
 * Renders an ebook session's chapters into one main HTML file plus one HTML file per chapter in a
 * cache folder, enforcing character and tag limits both overall and per chapter. prepare returns a
 * document that opens tracked input streams on those files. Its close shuts every open stream,
 * then the session, then deletes the files. The companion's activeFiles set, shared by all
 * instances, marks files in use so that cache sweeps spare them. If preparation fails at any
 * point, every file created so far is discarded and the session is closed before the error is
 * rethrown.
 */
package com.example.comiclab.ebook

import android.util.Log
import com.example.comiclab.ebook.epub.EpubParser
import com.example.comiclab.ebook.html.EbookHtmlRenderer
import com.example.comiclab.ebook.html.EbookStyle
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

internal class PreparedEbookDocument private constructor(
    val session: EbookSession,
    val htmlFile: File,
    val htmlChars: Long,
    private val chapterFiles: Map<Int, File>,
    val contentsAnchors: Map<EbookContentsEntry, String>,
) : AutoCloseable {

    /**
     * Guards both the streams set and the closed flag, so opening a file and closing the document
     * cannot interleave.
     */
    private val lock = Any()
    private val streams = mutableSetOf<InputStream>()
    private var closed = false

    /**
     * Set by openFile when a file cannot be opened; volatile so other threads see the flag without
     * taking the lock.
     */
    @Volatile
    var readFailed = false
        private set

    fun openHtml(): InputStream? = openFile(htmlFile)
    fun openChapter(index: Int): InputStream? = chapterFiles[index]?.let(::openFile)

    /**
     * Returns null once the document is closed. The stream is wrapped so that closing it removes
     * it from streams.
     */
    private fun openFile(file: File): InputStream? = synchronized(lock) {
        if (closed) return null
        try {
            object : FilterInputStream(FileInputStream(file)) {
                override fun close() = try {
                    super.close()
                } finally {
                    // Done in finally so the stream leaves the set even when the underlying close
                    // throws.
                    synchronized(lock) { streams.remove(this) }
                }
            }.also { streams += it }
        } catch (error: IOException) {
            readFailed = true
            Log.w("ComicLabEbook", "Unable to open prepared ebook document", error)
            null
        }
    }

    /**
     * The closed flag makes repeat calls return at once. Streams are copied and cleared under the
     * lock, then closed outside it.
     */
    override fun close() {
        val opened = synchronized(lock) {
            if (closed) return
            closed = true
            streams.toList().also { streams.clear() }
        }
        // runCatching keeps one failing stream from stopping the others or the file cleanup.
        opened.forEach { runCatching { it.close() } }
        try {
            // The finally block ensures the files are deleted even if closing the session throws.
            session.close()
        } finally {
            (chapterFiles.values + htmlFile).forEach(::discard)
        }
    }

    companion object {
        /**
         * Files owned by live documents or by preparations in progress; the set also serves as the
         * lock for creating and discarding files.
         */
        private val activeFiles = mutableSetOf<File>()

        /**
         * Chapter files also begin with "reader-" and end in .html, so they are deleted too unless
         * they are registered in activeFiles.
         */
        private fun createFile(cacheDir: File): File = synchronized(activeFiles) {
            val directory = File(cacheDir, "ebook-documents").canonicalFile.also {
                check(it.isDirectory || it.mkdirs()) { "Cannot create ebook document cache" }
            }
            // Remove leftover prepared files that are not currently in use.
            directory.listFiles()
                ?.filter { file -> file.name.startsWith("reader-") &&
                    file.extension == "html" && file !in activeFiles }
                ?.forEach(File::delete)
            // createTempFile picks a unique name, so concurrent preparations do not collide.
            File.createTempFile("reader-", ".html", directory)
                .also(activeFiles::add)
        }

        /**
         * Returns true only if the file was registered in activeFiles.
         */
        private fun discard(file: File): Boolean = synchronized(activeFiles) {
            file.delete()
            activeFiles.remove(file)
        }

        fun prepare(
            session: EbookSession,
            cacheDir: File,
            style: EbookStyle = EbookStyle(),
            limits: EbookContentLimits = EbookContentLimits.forHeap(),
        ): PreparedEbookDocument {
            var html: File? = null
            val chapters = linkedMapOf<Int, File>()
            try {
                checkEbookCancellation()
                html = createFile(cacheDir)
                var htmlChars = 0L
                var htmlTags = 0L
                val contentsAnchors = EbookLimitWriter(
                    html.bufferedWriter(),
                    limits,
                ).use { writer ->
                    val anchors = EbookHtmlRenderer().writeChapterDocuments(
                        book = session.book,
                        style = style,
                        writer = writer,
                        linkedResource = { resource ->
                            try {
                                // Linked resources are read with the per-entry byte cap. An
                                // IOException yields null, so an unreadable resource does not stop
                                // preparation.
                                session.openResource(resource.id)?.use { input ->
                                    EpubParser().decodeXml(
                                        input.readEbookBytes(limits.maxEntryBytes),
                                    )
                                }
                            } catch (error: IOException) {
                                Log.w("ComicLabEbook", "Unable to load SVG resource ${resource.id}", error)
                                null
                            }
                        },
                        chapterDocument = { chapter, write ->
                            val file = synchronized(activeFiles) {
                                // The name comes from the main file, e.g. reader-42.html gives
                                // reader-42-chapter-3.html. It is registered before writing so a
                                // concurrent sweep leaves it alone.
                                File(
                                    html.parentFile,
                                    "${html.nameWithoutExtension}-chapter-${chapter.index}.html",
                                ).also(activeFiles::add)
                            }
                            chapters[chapter.index] = file
                            val remainingHtmlChars =
                                limits.maxHtmlChars - htmlChars - writer.charsWritten
                            val remainingHtmlTags =
                                limits.maxHtmlTags - htmlTags - writer.tagsWritten
                            if (remainingHtmlChars <= 0 || remainingHtmlTags <= 0) {
                                // No budget is left for another chapter, so the whole preparation
                                // fails.
                                throw EbookContentLimitException()
                            }
                            EbookLimitWriter(
                                file.bufferedWriter(),
                                limits.copy(
                                    maxHtmlChars = remainingHtmlChars
                                        .coerceAtMost(limits.maxChapterHtmlChars),
                                    maxHtmlTags = remainingHtmlTags
                                        .coerceAtMost(limits.maxChapterHtmlTags),
                                ),
                            ).use { chapterWriter ->
                                write(chapterWriter)
                                // Totals are added only after the chapter writer finishes without
                                // error.
                                htmlChars += chapterWriter.charsWritten
                                htmlTags += chapterWriter.tagsWritten
                            }
                        },
                        maxHtmlChars = minOf(
                            limits.maxHtmlChars,
                            limits.maxChapterHtmlChars
                                .coerceAtMost(Long.MAX_VALUE / 3L) * 3L,
                        ),
                        maxHtmlTags = minOf(
                            limits.maxHtmlTags,
                            limits.maxChapterHtmlTags
                                .coerceAtMost(Long.MAX_VALUE / 3L) * 3L,
                        ),
                    )
                    // A final check over chapters plus the main file, since each writer only
                    // enforced its own limit.
                    htmlChars += writer.charsWritten
                    if (htmlChars > limits.maxHtmlChars ||
                        htmlTags + writer.tagsWritten > limits.maxHtmlTags
                    ) throw EbookContentLimitException()
                    anchors
                }
                checkEbookCancellation()
                // The chapter content held by the session is no longer needed.
                session.releaseChapterContent()
                return PreparedEbookDocument(session, html, htmlChars, chapters, contentsAnchors)
            } catch (error: Throwable) {
                chapters.values.forEach(::discard)
                html?.let(::discard)
                runCatching { session.close() }
                throw error
            }
        }
    }
}
