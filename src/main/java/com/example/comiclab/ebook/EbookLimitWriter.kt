/*
 * Passes text through to a target Writer while counting characters and treating each '<' as one
 * tag. Once either total would pass the HTML limits, it throws EbookContentLimitException before
 * writing.
 */
package com.example.comiclab.ebook

import java.io.Writer

class EbookLimitWriter(private val target: Writer, private val limits: EbookContentLimits) : Writer() {
    var charsWritten = 0L
        private set
    var tagsWritten = 0L
        private set

    private fun account(length: Int, tags: Int) {
        checkEbookCancellation()
        // Comparing against the remaining headroom avoids overflow; with 100 chars allowed and 95
        // written, a 6-char write throws and nothing reaches the target.
        if (length > limits.maxHtmlChars - charsWritten || tags > limits.maxHtmlTags - tagsWritten) throw EbookContentLimitException()
        charsWritten += length
        tagsWritten += tags
    }
    override fun write(value: String, offset: Int, length: Int) {
        account(length, (offset until offset + length).count { value[it] == '<' })
        target.write(value, offset, length)
    }
    override fun write(value: CharArray, offset: Int, length: Int) {
        account(length, (offset until offset + length).count { value[it] == '<' })
        target.write(value, offset, length)
    }
    override fun write(value: Int) { account(1, if (value == '<'.code) 1 else 0); target.write(value) }
    override fun flush() = target.flush()
    override fun close() = target.close()
}
