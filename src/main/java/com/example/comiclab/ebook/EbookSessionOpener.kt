/*
 * Opens a file as an EbookSession by its ReaderFileDetector type (EPUB or TXT; MOBI/AZW/AZW3 and
 * everything else are refused as UNSUPPORTED_FORMAT), and maps a failure to the message shown.
 */
package com.example.comiclab.ebook

import androidx.annotation.StringRes
import com.example.comiclab.R
import com.example.comiclab.ebook.epub.EpubParseError
import com.example.comiclab.ebook.epub.EpubParseException
import com.example.comiclab.ebook.epub.EpubParser
import java.io.File

internal object EbookSessionOpener {
    fun open(file: File, limits: EbookContentLimits = EbookContentLimits.forHeap()): EbookSession =
        when (ReaderFileDetector.typeOf(file)) {
            ReaderFileType.EPUB -> EpubEbookSession(EpubParser().parse(file, limits), limits)
            ReaderFileType.TXT -> TxtEbookSession.open(file, limits)
            else -> throw EpubParseException(EpubParseError.UNSUPPORTED_FORMAT, "Unsupported ebook ${file.name}")
        }

    @StringRes
    fun errorMessage(error: Throwable): Int = when {
        error is EbookContentLimitException -> R.string.ebook_content_too_large
        error !is EpubParseException -> R.string.ebook_load_failed
        error.reason == EpubParseError.ENCRYPTED -> R.string.ebook_encrypted_unsupported
        error.reason == EpubParseError.UNSUPPORTED_FORMAT -> R.string.ebook_format_unsupported
        error.reason == EpubParseError.EMPTY_BOOK -> R.string.ebook_empty
        else -> R.string.ebook_corrupted
    }
}
