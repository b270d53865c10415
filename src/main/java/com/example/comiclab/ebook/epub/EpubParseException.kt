/*
 * An IOException subtype that tags each EPUB parse failure with an EpubParseError reason.
 */
package com.example.comiclab.ebook.epub

import java.io.IOException

class EpubParseException(
    val reason: EpubParseError,
    message: String,
    cause: Throwable? = null
) : IOException(message, cause)
