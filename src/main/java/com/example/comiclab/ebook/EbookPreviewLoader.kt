/*
 * Builds a preview from a session and closes the session afterwards: title, author, chapter count
 * and an optional downscaled cover. The cover resource is opened twice, first to read only its
 * bounds, then to decode with a power-of-two sample size. Any exception, including cancellation,
 * recycles a decoded cover before rethrowing.
 */
package com.example.comiclab.ebook

import android.graphics.Bitmap
import android.graphics.BitmapFactory

fun prepareEbookPreview(session: EbookSession, coverMaxDimension: Int): EbookPreview {
    var bitmap: Bitmap? = null
    try {
        return session.use {
            checkEbookCancellation()
            val book = session.book
            book.coverResourceId?.let { coverId ->
                var options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                session.openResource(coverId)?.use { BitmapFactory.decodeStream(it, null, options) }
                checkEbookCancellation()
                if (options.outWidth > 0 && options.outHeight > 0) {
                    val maximum = coverMaxDimension.coerceIn(1, 720)
                    var sample = 1
                    // A 3000-pixel side with maximum 720 gives sample 8, since 3000/4 is 750 but
                    // 3000/8 is 375.
                    while (maxOf(options.outWidth, options.outHeight) / sample > maximum && sample < Int.MAX_VALUE / 2) sample *= 2
                    options = BitmapFactory.Options().apply { inSampleSize = sample }
                    bitmap = session.openResource(coverId)?.use { BitmapFactory.decodeStream(it, null, options) }
                }
            }
            checkEbookCancellation()
            EbookPreview(book.title, book.author, book.chapters.size, bitmap)
        }
    } catch (error: Throwable) {
        bitmap?.recycle()
        throw error
    }
}
