/*
 * Formats the reader can open, as returned by ReaderFileDetector.
 */
package com.example.comiclab.ebook

internal enum class ReaderFileType { IMAGE_ARCHIVE, PDF, MOBI, EPUB, TXT }
