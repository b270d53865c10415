/*
 * Categories of EPUB parse failure, carried as the reason of EpubParseException.
 */
package com.example.comiclab.ebook.epub

enum class EpubParseError {
    INVALID_FILE,
    INVALID_ARCHIVE,
    MISSING_MIMETYPE,
    INVALID_CONTAINER,
    INVALID_PACKAGE,
    ENCRYPTED,
    UNSUPPORTED_FORMAT,
    EMPTY_BOOK
}
