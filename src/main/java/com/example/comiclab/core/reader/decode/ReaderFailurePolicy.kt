/*
 * Decides how reader decoding reacts to failures and memory pressure: whether to retry, skip or
 * cancel work, and how far to shrink a decode dimension before retrying.
 */
package com.example.comiclab.core.reader.decode

internal fun shouldSkipTiledPdfPreviewDecodeAfterMemoryTrim(
    isPdfSource: Boolean,
    lowMemoryMode: Boolean,
    isPreload: Boolean
): Boolean {
    // Tiled PDF previews follow the same rule as PDF preloads after a memory trim.
    return shouldSkipPdfPreloadAfterMemoryTrim(
        isPdfSource = isPdfSource,
        lowMemoryMode = lowMemoryMode,
        isPreload = isPreload
    )
}

internal fun reducedDecodeDimensionForRetry(
    currentDimension: Int,
    minimumDimension: Int
): Int {
    val current = currentDimension.coerceAtLeast(1)
    val minimum = minimumDimension.coerceAtLeast(1)
    return if (current <= minimum) {
        current
    } else {
        // Halves toward the minimum: 4000 with minimum 1500 gives 2000, then 1500, then stays
        // 1500; a value already at or below the minimum is returned unchanged.
        maxOf(minimum, current / 2)
    }
}

internal fun shouldCancelPreloadAfterOutOfMemory(
    isCancelable: Boolean,
    isVisible: Boolean
): Boolean {
    // Only cancelable work that is not visible is dropped, so visible pages keep decoding.
    return isCancelable && !isVisible
}

internal fun shouldRetryFullPageAfterFailure(
    isPreload: Boolean,
    alreadyRetried: Boolean
): Boolean {
    // One retry, and only for non-preload decodes.
    return !isPreload && !alreadyRetried
}

internal fun shouldRetryPdfPageAfterFailure(
    isPdfSource: Boolean,
    isPreload: Boolean,
    retryAlreadyUsed: Boolean
): Boolean {
    // A single retry, only for PDF pages that are not preloads.
    return isPdfSource && !isPreload && !retryAlreadyUsed
}

internal fun shouldSkipPdfPreloadAfterMemoryTrim(
    isPdfSource: Boolean,
    lowMemoryMode: Boolean,
    isPreload: Boolean
): Boolean {
    // PDF preloads are skipped while in low-memory mode.
    return isPdfSource && lowMemoryMode && isPreload
}
