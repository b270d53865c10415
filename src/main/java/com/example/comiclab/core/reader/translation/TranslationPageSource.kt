/*
 * Serves rectangular crops of one page image in upright coordinates, undoing the file's EXIF
 * rotation. The constructor settles the orientation, opens a region decoder and reports width and
 * height after rotation. decodeRegion maps each requested rectangle back to stored pixels, decodes
 * it and turns it upright. The decoder stays open until close, so one instance serves many crops
 * and must be closed afterwards.
 */
package com.example.comiclab.core.reader.translation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import java.io.File

/** Opens each EXIF-oriented source page once for random translation-window crops. */
internal class TranslationPageSource(file: File) : AutoCloseable {
    private val decoder: BitmapRegionDecoder
    val orientation: Int
    val width: Int
    val height: Int

    init {
        // An unreadable EXIF block and an undefined tag both count as normal orientation, so only
        // an orientation tag that is actually present can reject the page.
        orientation = runCatching {
            ExifInterface(file.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            .let { if (it == ExifInterface.ORIENTATION_UNDEFINED) ExifInterface.ORIENTATION_NORMAL else it }
        // Only the four unmirrored orientations pass; any other value fails construction with
        // IllegalArgumentException before the decoder is opened.
        require(orientation in setOf(
            ExifInterface.ORIENTATION_NORMAL,
            ExifInterface.ORIENTATION_ROTATE_180,
            ExifInterface.ORIENTATION_ROTATE_90,
            ExifInterface.ORIENTATION_ROTATE_270,
        )) { "Mirrored EXIF pages are not supported yet" }
        decoder = BitmapRegionDecoder.newInstance(file.path, false)
            ?: error("Cannot region-decode page")
        // Width and height describe the upright page: for 90 and 270 degree turns the stored
        // dimensions swap, so a stored 100x200 image reports 200x100.
        width = if (orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
            orientation == ExifInterface.ORIENTATION_ROTATE_270
        ) decoder.height else decoder.width
        height = if (orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
            orientation == ExifInterface.ORIENTATION_ROTATE_270
        ) decoder.width else decoder.height
    }

    /**
     * The rectangle is in upright coordinates and must be non-empty and lie inside width by
     * height; sample becomes inSampleSize, which shrinks the result by that factor.
     */
    fun decodeRegion(rect: Rect, sample: Int = 1): Bitmap {
        require(rect.left >= 0 && rect.top >= 0 && rect.right <= width &&
            rect.bottom <= height && !rect.isEmpty)
        val sourceWidth = decoder.width
        val sourceHeight = decoder.height
        val sourceRect = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_180 -> Rect(
                sourceWidth - rect.right,
                sourceHeight - rect.bottom,
                sourceWidth - rect.left,
                sourceHeight - rect.top,
            )
            // Example: a stored 100x200 image at ROTATE_90 is 200x100 upright, and upright
            // (0,0,10,20) maps to stored (0,190,20,200), a 20x10 crop that the 90 degree turn
            // below makes 10x20.
            ExifInterface.ORIENTATION_ROTATE_90 -> Rect(
                rect.top,
                sourceHeight - rect.right,
                rect.bottom,
                sourceHeight - rect.left,
            )
            ExifInterface.ORIENTATION_ROTATE_270 -> Rect(
                sourceWidth - rect.bottom,
                rect.left,
                sourceWidth - rect.top,
                rect.right,
            )
            else -> rect
        }
        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
            return decoder.decodeRegion(sourceRect, BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }) ?: error("Cannot decode page crop")
        }
        val sourceBitmap = decoder.decodeRegion(sourceRect, BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }) ?: error("Cannot decode page crop")
        return try {
            val rotation = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                else -> 270f
            }
            val matrix = Matrix().apply { setRotate(rotation) }
            Bitmap.createBitmap(
                sourceBitmap,
                0,
                0,
                sourceBitmap.width,
                sourceBitmap.height,
                matrix,
                false,
            )
        } finally {
            // The intermediate decode is recycled whether the rotated copy succeeds or throws.
            sourceBitmap.recycle()
        }
    }

    /**
     * Frees the native decoder, so decodeRegion must not be called afterwards.
     */
    override fun close() = decoder.recycle()

    companion object {
        private val supportedEntryExtensions = setOf("jpg", "jpeg", "png", "webp")
        // Compares the text after the last dot case-insensitively; a name with no dot gives an
        // empty extension and is rejected.
        fun supportsEntry(entry: String) =
            entry.substringAfterLast('.', "").lowercase() in supportedEntryExtensions
    }
}
