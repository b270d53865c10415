/*
 * Conversion output formats, each pairing a file extension with its MIME type.
 */
package com.example.comiclab.core.archive

enum class ComicConversionTarget(
    val extension: String,
    val mimeType: String
) {
    PDF(extension = "pdf", mimeType = "application/pdf"),
    CBZ(extension = "cbz", mimeType = "application/vnd.comicbook+zip")
}
