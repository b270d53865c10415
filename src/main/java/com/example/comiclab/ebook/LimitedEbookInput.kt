/*
 * Wraps a stream so that reading or skipping more than maxBytes bytes in total throws
 * EbookContentLimitException, checking for cancellation on every chunk it counts.
 */
package com.example.comiclab.ebook

import java.io.FilterInputStream
import java.io.InputStream

fun InputStream.limitEbookInput(maxBytes: Long): InputStream =
    object : FilterInputStream(this) {
        private var count = 0L

        private fun consumed(size: Long) {
            checkEbookCancellation()
            count += size
            if (count > maxBytes) throw EbookContentLimitException()
        }

        // End of stream (-1) is not counted.
        override fun read(): Int =
            `in`.read().also { if (it >= 0) consumed(1) }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            // Allow one byte past the limit so an oversized stream is detected
            val remaining = (maxBytes - count + 1L).coerceAtLeast(1L)
            // With maxBytes 10 and 10 bytes already counted, at most 1 byte is requested; if it
            // arrives, the count reaches 11 and the read throws.
            val bounded = minOf(length.toLong(), remaining).toInt()
            return `in`.read(buffer, offset, bounded).also { size ->
                if (size > 0) consumed(size.toLong())
            }
        }

        override fun skip(size: Long): Long =
            `in`.skip(minOf(size, (maxBytes - count + 1L).coerceAtLeast(1L)))
                .also { skipped -> if (skipped > 0) consumed(skipped) }
    }
