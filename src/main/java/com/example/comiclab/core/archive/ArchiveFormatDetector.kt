/*
 * Sorts files by lowercase extension into the ZIP, 7z/RAR and PDF groups that ArchiveEntryLister
 * dispatches on. isArchive also accepts tar and gz, which the lister does not read, so it matches
 * more files than isSupportedArchive. Except for the bare extension check, each test also requires
 * an existing regular file.
 */
package com.example.comiclab.core.archive

import java.io.File
import java.util.Locale

object ArchiveFormatDetector {
    val zipArchiveExtensions = setOf("zip", "cbz")
    val sevenZipArchiveExtensions = setOf("rar", "cbr", "7z", "cb7")
    val pdfExtensions = setOf("pdf")
    private val supportedArchiveExtensions =
        zipArchiveExtensions + sevenZipArchiveExtensions + pdfExtensions
    private val archiveExtensions = supportedArchiveExtensions + setOf("tar", "gz")

    fun isArchive(file: File): Boolean =
        file.isFile && file.extension.lowercase(Locale.ROOT) in archiveExtensions

    fun isSupportedArchive(file: File): Boolean =
        file.isFile && isSupportedArchiveExtension(file.extension)

    fun isSupportedArchiveExtension(extension: String): Boolean =
        extension.lowercase(Locale.ROOT) in supportedArchiveExtensions

    fun isPdf(file: File): Boolean =
        file.isFile && file.extension.lowercase(Locale.ROOT) in pdfExtensions
}
