/*
 * IOException that says why a translation model package import failed, with an optional underlying
 * cause.
 */
package com.example.comiclab.core.reader.translation

import java.io.IOException

class TranslationModelPackageImportException(
    val reason: Reason,
    cause: Throwable? = null,
) : IOException(cause) {
    enum class Reason {
        INVALID_PACKAGE,
        INSUFFICIENT_STORAGE,
        IMPORT_FAILED,
    }
}
