/*
 * Decodes page images for reader sessions from a ZIP entry, a stream or an extracted file. Bounds
 * are read without decoding pixels. Full decodes take a sample size worked out by the caller from
 * the image's size, and the scale helpers shrink a bitmap only when it is larger than the target.
 * Region decodes cut a rectangle of the source and scale it to the requested width.
 */
package com.example.comiclab.core.archive

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import com.example.comiclab.ComicArchive
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import kotlin.math.min
import kotlin.math.roundToInt

internal object ArchiveImageDecoder {
    fun decodeBounds(input: InputStream): ComicArchive.ImageBounds? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeStream(input, null, options)
        return options.toBounds()
    }

    fun decodeFileBounds(imageFile: File): ComicArchive.ImageBounds? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(imageFile.absolutePath, options)
        return options.toBounds()
    }

    /**
     * Reads the entry twice: once for its size, then to decode it at the sample size [sampleSize]
     * gives for that size. Null for a missing entry or an undecodable image.
     */
    fun decodeZipBitmap(
        zipFile: ZipFile,
        entryName: String,
        preferredConfig: Bitmap.Config,
        sampleSize: (outWidth: Int, outHeight: Int) -> Int
    ): Bitmap? {
        val entry = zipFile.getEntry(entryName) ?: return null
        val bounds = zipFile.getInputStream(entry).use { input -> decodeBounds(input) } ?: return null
        val options = decodeOptions(preferredConfig, sampleSize(bounds.width, bounds.height))
        return zipFile.getInputStream(entry).use { input -> BitmapFactory.decodeStream(input, null, options) }
    }

    fun decodeFileBitmap(
        imageFile: File,
        preferredConfig: Bitmap.Config,
        sampleSize: (outWidth: Int, outHeight: Int) -> Int
    ): Bitmap? {
        val bounds = decodeFileBounds(imageFile) ?: return null
        val options = decodeOptions(preferredConfig, sampleSize(bounds.width, bounds.height))
        return BitmapFactory.decodeFile(imageFile.absolutePath, options)
    }

    /**
     * The largest power of two that keeps the decoded width at or above [targetWidth]; 1 when
     * either value is not positive.
     */
    fun calculateInSampleSizeForWidth(outWidth: Int, targetWidth: Int): Int =
        powerOfTwoSampleSize(outWidth, targetWidth)

    fun calculateInSampleSizeForHeight(outHeight: Int, targetHeight: Int): Int =
        powerOfTwoSampleSize(outHeight, targetHeight)

    fun scaleToWidthIfLarger(bitmap: Bitmap, targetWidth: Int): Bitmap {
        if (targetWidth <= 0 || bitmap.width <= targetWidth) return bitmap
        val scale = targetWidth.toFloat() / bitmap.width
        return scaled(bitmap, targetWidth, (bitmap.height * scale).roundToInt())
    }

    fun scaleToFitBoundsIfLarger(bitmap: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
        if (targetWidth <= 0 || targetHeight <= 0) return bitmap
        if (bitmap.width <= targetWidth && bitmap.height <= targetHeight) return bitmap
        val scale = min(targetWidth.toFloat() / bitmap.width, targetHeight.toFloat() / bitmap.height)
        return scaled(bitmap, (bitmap.width * scale).roundToInt(), (bitmap.height * scale).roundToInt())
    }

    @Throws(IOException::class)
    fun decodeRegionForWidth(inputStream: InputStream, sourceRect: Rect, targetWidth: Int): Bitmap? {
        val decoder = BitmapRegionDecoder.newInstance(inputStream) ?: return null
        return decodeRegion(decoder, sourceRect, targetWidth)
    }

    @Throws(IOException::class)
    fun decodeFileRegionForWidth(imageFile: File, sourceRect: Rect, targetWidth: Int): Bitmap? {
        val decoder = BitmapRegionDecoder.newInstance(imageFile.absolutePath) ?: return null
        return decodeRegion(decoder, sourceRect, targetWidth)
    }

    /**
     * The rectangle is clipped to the image; an empty clip gives null. The decoder is always
     * recycled.
     */
    private fun decodeRegion(decoder: BitmapRegionDecoder, sourceRect: Rect, targetWidth: Int): Bitmap? {
        try {
            val region = Rect(sourceRect)
            if (targetWidth <= 0 || !region.intersect(0, 0, decoder.width, decoder.height)) return null
            val options = decodeOptions(
                Bitmap.Config.ARGB_8888,
                calculateInSampleSizeForWidth(region.width(), targetWidth)
            )
            val bitmap = decoder.decodeRegion(region, options) ?: return null
            return scaleToWidthIfLarger(bitmap, targetWidth)
        } finally {
            decoder.recycle()
        }
    }

    private fun powerOfTwoSampleSize(sourceSize: Int, targetSize: Int): Int {
        if (sourceSize <= 0 || targetSize <= 0) return 1
        var sampleSize = 1
        while (sourceSize / (sampleSize * 2) >= targetSize) sampleSize *= 2
        return sampleSize
    }

    private fun decodeOptions(preferredConfig: Bitmap.Config, sampleSize: Int) =
        BitmapFactory.Options().apply {
            inPreferredConfig = preferredConfig
            inSampleSize = sampleSize.coerceAtLeast(1)
        }

    private fun scaled(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        val result = Bitmap.createScaledBitmap(bitmap, width.coerceAtLeast(1), height.coerceAtLeast(1), true)
        if (result !== bitmap) bitmap.recycle()
        return result
    }

    private fun BitmapFactory.Options.toBounds(): ComicArchive.ImageBounds? =
        if (outWidth > 0 && outHeight > 0) ComicArchive.ImageBounds(outWidth, outHeight) else null
}
