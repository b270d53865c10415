/*
 * Defines a closeable reader over one archive or PDF, with pages named by entry name. Reading
 * bounds and decoding a region may throw IOException, while the other decoders return a nullable
 * Bitmap.
 */
package com.example.comiclab.core.archive

import android.graphics.Bitmap
import android.graphics.Rect
import java.io.Closeable
import java.io.IOException

interface ArchiveReaderSession : Closeable {
    @Throws(IOException::class)
    fun readBounds(entryName: String): ArchiveReaderSessionBounds?
    fun decodeImageForPage(entryName: String, targetWidth: Int, targetHeight: Int): Bitmap?
    fun decodeImageForWidth(entryName: String, targetWidth: Int): Bitmap?
    fun decodePreviewForWidth(entryName: String, targetWidth: Int): Bitmap?
    @Throws(IOException::class)
    fun decodeRegionForWidth(entryName: String, sourceRect: Rect, targetWidth: Int): Bitmap?
    fun isPdfSource(): Boolean = false
}
