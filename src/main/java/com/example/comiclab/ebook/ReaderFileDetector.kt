/*
 * Classifies a path as a supported reader format, or null if it is not a regular file or not
 * recognised. Ebook formats are matched by extension, ignoring case. PDFs and archives are checked
 * through ComicArchive. The boolean helpers all derive from typeOf.
 */
package com.example.comiclab.ebook

import com.example.comiclab.ComicArchive
import java.io.File

internal object ReaderFileDetector {
    fun typeOf(file: File): ReaderFileType? = when {
        !file.isFile -> null
        file.extension.equals("mobi", true) ||
            file.extension.equals("azw", true) ||
            file.extension.equals("azw3", true) -> ReaderFileType.MOBI
        file.extension.equals("epub", true) -> ReaderFileType.EPUB
        file.extension.equals("txt", true) -> ReaderFileType.TXT
        // Extension checks come first, so a PDF or archive with an ebook extension is treated as
        // that ebook type.
        ComicArchive.isPdf(file) -> ReaderFileType.PDF
        ComicArchive.isSupportedArchive(file) -> ReaderFileType.IMAGE_ARCHIVE
        else -> null
    }

    fun isSupported(file: File): Boolean = typeOf(file) != null
    fun isMobi(file: File): Boolean = typeOf(file) == ReaderFileType.MOBI
    fun isEpub(file: File): Boolean = typeOf(file) == ReaderFileType.EPUB
    fun isTxt(file: File): Boolean = typeOf(file) == ReaderFileType.TXT
    /**
     * True only for the three text-based formats, never PDFs or image archives.
     */
    fun isEbook(file: File): Boolean = typeOf(file) in setOf(
        ReaderFileType.MOBI,
        ReaderFileType.EPUB,
        ReaderFileType.TXT,
    )
}
