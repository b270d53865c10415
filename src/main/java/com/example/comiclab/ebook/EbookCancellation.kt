/*
 * Reads a stream or reader fully into memory in 8 KiB chunks while enforcing a size budget and
 * honouring thread interruption. Every chunk starts with an interrupt check, so cancellation takes
 * effect within one read by throwing CancellationException, and going past the budget throws
 * EbookContentLimitException.
 */
package com.example.comiclab.ebook

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.Reader
import java.util.concurrent.CancellationException

internal fun checkEbookCancellation() {
    if (Thread.currentThread().isInterrupted) {
        throw CancellationException("Ebook preparation cancelled")
    }
}

@Throws(IOException::class)
internal fun InputStream.readEbookBytes(
    maxBytes: Long = EbookContentLimits.forHeap().maxEntryBytes
): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8 * 1024)
    while (true) {
        checkEbookCancellation()
        val count = read(buffer)
        if (count < 0) break
        // Checking against the remaining room avoids adding to the size; with maxBytes 10 and 8
        // bytes buffered, a 3-byte read throws and a 2-byte read fits exactly.
        if (count > maxBytes - output.size()) throw EbookContentLimitException()
        output.write(buffer, 0, count)
    }
    // Checked once more so that an interrupt during the final read still cancels.
    checkEbookCancellation()
    return output.toByteArray()
}

@Throws(IOException::class)
internal fun Reader.readEbookText(
    maxChars: Long = EbookContentLimits.forHeap().maxBookChars
): String {
    val output = StringBuilder()
    val buffer = CharArray(8 * 1024)
    while (true) {
        checkEbookCancellation()
        val count = read(buffer)
        if (count < 0) break
        // The budget counts chars, not bytes.
        if (count > maxChars - output.length) throw EbookContentLimitException()
        output.append(buffer, 0, count)
    }
    checkEbookCancellation()
    return output.toString()
}
