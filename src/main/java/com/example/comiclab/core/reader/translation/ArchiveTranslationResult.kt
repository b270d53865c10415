/*
 * Holds a translated archive file with counts of translated and unchanged pages.
 */
package com.example.comiclab.core.reader.translation

import java.io.File

data class ArchiveTranslationResult(
    val file: File,
    val translatedPages: Int,
    val keptOriginalPages: Int,
)
