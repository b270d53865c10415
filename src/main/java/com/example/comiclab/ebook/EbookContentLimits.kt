/*
 * Caps book text, archive entry bytes, generated HTML characters and tags, metadata and
 * per-chapter HTML; a checked count over its cap throws EbookContentLimitException. forHeap
 * derives each cap from the maximum heap and clamps it to a fixed range.
 */
package com.example.comiclab.ebook

data class EbookContentLimits(
    val maxBookChars: Long,
    val maxEntryBytes: Long,
    val maxHtmlChars: Long,
    val maxHtmlTags: Long,
    val maxMetadataBytes: Long = minOf(maxEntryBytes, 2L * 1024L * 1024L),
    val maxChapterHtmlChars: Long = minOf(maxHtmlChars, 8L * 1024L * 1024L),
    val maxChapterHtmlTags: Long = minOf(maxHtmlTags, 50_000L)
) {
    /**
     * Every cap, including the derived defaults, must be positive, or construction fails with
     * IllegalArgumentException.
     */
    init {
        require(maxBookChars > 0 && maxEntryBytes > 0 && maxHtmlChars > 0 &&
            maxHtmlTags > 0 && maxMetadataBytes > 0 &&
            maxChapterHtmlChars > 0 && maxChapterHtmlTags > 0)
    }

    fun checkBookChars(count: Long) {
        if (count > maxBookChars) throw EbookContentLimitException()
    }

    fun checkEntryBytes(count: Long) {
        if (count > maxEntryBytes) throw EbookContentLimitException()
    }

    companion object {
        fun forHeap(heapBytes: Long = Runtime.getRuntime().maxMemory()): EbookContentLimits {
            // For a 256 MiB heap this gives 8 MiB book chars, 16 MiB entry bytes, 262,144 tags and
            // 4 MiB chapter chars; metadata then defaults to 2 MiB and chapter tags to 50,000.
            val bookChars = (heapBytes / 32L).coerceIn(256L * 1024L, 16L * 1024L * 1024L)
            val entryBytes = (heapBytes / 16L)
                .coerceIn(1L * 1024L * 1024L, 32L * 1024L * 1024L)
            return EbookContentLimits(
                maxBookChars = bookChars,
                maxEntryBytes = entryBytes,
                maxHtmlChars = bookChars * 2L + 64L * 1024L,
                maxHtmlTags = (heapBytes / 1024L).coerceIn(10_000L, 750_000L),
                maxChapterHtmlChars = (heapBytes / 64L)
                    .coerceIn(256L * 1024L, 8L * 1024L * 1024L)
            )
        }
    }
}
