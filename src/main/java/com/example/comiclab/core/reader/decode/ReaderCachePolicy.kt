/*
 * Sizes PDF bitmap caches in KB from available memory, clamped to fixed ranges, and decides
 * whether to drop a preview after a full decode.
 */
package com.example.comiclab.core.reader.decode

internal fun pdfFullBitmapCacheSizeKb(
    maxMemoryKb: Int,
    doublePageReading: Boolean = false
): Int {
    // With 256,000 KB, double-page gives 25,600, capped at 16,384; single-page gives 32,000,
    // capped at 24,576.
    return if (doublePageReading) {
        (maxMemoryKb / 10).coerceAtLeast(12_288).coerceAtMost(16_384)
    } else {
        (maxMemoryKb / 8).coerceAtLeast(16_384).coerceAtMost(24_576)
    }
}

internal fun pdfTileBitmapCacheSizeKb(maxMemoryKb: Int): Int {
    return (maxMemoryKb / 16).coerceAtLeast(8_192).coerceAtMost(16_384)
}

internal fun shouldReleasePreviewAfterFullDecode(isTiled: Boolean): Boolean {
    return !isTiled
}
