/*
 * An EPUB opened for reading: the parsed book, with resources read from the source archive,
 * which is opened on the first resource request and closed with the session. Each resource stream
 * is held to the per-entry byte limit.
 */
package com.example.comiclab.ebook

import com.example.comiclab.ebook.epub.ParsedEpub
import java.io.InputStream
import java.util.zip.ZipFile

internal class EpubEbookSession(
    private val parsed: ParsedEpub,
    private val limits: EbookContentLimits,
) : EbookSession {
    override var book: EbookBook = parsed.book
        private set

    private var archive: ZipFile? = null
    private var closed = false

    override fun openResource(id: String): InputStream? = synchronized(this) {
        if (closed) return null
        val record = parsed.resourceRecords[id] ?: return null
        val zip = archive ?: ZipFile(parsed.sourceFile).also { archive = it }
        val entry = zip.getEntry(record.entryName) ?: return null
        zip.getInputStream(entry).limitEbookInput(limits.maxEntryBytes)
    }

    override fun releaseChapterContent() {
        book = book.copy(chapters = book.chapters.map { it.copy(html = "") })
    }

    override fun close() = synchronized(this) {
        closed = true
        archive?.close()
        archive = null
    }
}
