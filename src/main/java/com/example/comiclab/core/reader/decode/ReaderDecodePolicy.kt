/*
 * Stateless policy functions for reader page decoding. They size PDF render and preview widths,
 * decide when a PDF page is tiled, order nearby positions for preparation and test tile visibility
 * against a viewport. They also rank or gate decode work by source type and scroll state. Results
 * depend only on the arguments.
 */
package com.example.comiclab.core.reader.decode

internal fun calculatePdfRenderWidthByPixelBudget(
    pageWidth: Int,
    pageHeight: Int,
    baseDisplayWidth: Int,
    renderScale: Int,
    maxRenderWidth: Int,
    maxRenderPixels: Long
): Int {
    // Every input is floored at 1, so the division and square root below never see zero or
    // negative values.
    val safePageWidth = pageWidth.coerceAtLeast(1)
    val safePageHeight = pageHeight.coerceAtLeast(1)
    val displayWidth = baseDisplayWidth.coerceAtLeast(1).toLong()
    val scale = renderScale.coerceAtLeast(1).toLong()
    val widthLimit = maxRenderWidth.coerceAtLeast(1)
    val pixelLimit = maxRenderPixels.coerceAtLeast(1L)
    // This is the widest page-shaped rectangle that fits the pixel budget: a 1000x1500 page with
    // 6,000,000 pixels gives sqrt(4,000,000) = 2000, i.e. 2000x3000.
    val budgetedWidth = kotlin.math.sqrt(pixelLimit.toDouble() * safePageWidth / safePageHeight)
        .toInt()
        .coerceAtLeast(1)
    // The product is taken as a Long and capped at Int.MAX_VALUE, so a large scale cannot
    // overflow.
    val scaledDisplayWidth = (displayWidth * scale)
        .coerceAtMost(Int.MAX_VALUE.toLong())
        .toInt()
    return minOf(
        scaledDisplayWidth,
        minOf(widthLimit, budgetedWidth)
    )
}

internal fun visiblePreviewPriorityForReader(
    isPdfSource: Boolean,
    previewPriority: Int,
    fullPriority: Int
): Int {
    return if (isPdfSource) {
        // For PDFs the preview is forced at least one step above the full decode, so it always
        // outranks it.
        maxOf(previewPriority, fullPriority + 1)
    } else {
        previewPriority
    }
}

internal fun fastPdfPreviewPreloadPriorityForReader(
    distanceFromViewport: Int,
    visiblePriority: Int,
    backgroundPriority: Int
): Int {
    // Lower than the visible priority by the distance from the viewport,
    // but still above background work.
    return (visiblePriority - 1 - distanceFromViewport.coerceAtLeast(0))
        .coerceAtLeast(backgroundPriority + 1)
}

internal fun shouldScheduleImmediateFullDecodeForReader(
    isPdfSource: Boolean,
    isDiscreteJump: Boolean = false
): Boolean {
    // PDF pages get an immediate full decode only on discrete page jumps.
    return !isPdfSource || isDiscreteJump
}

internal fun calculatePdfPreviewWidth(
    baseDisplayWidth: Int,
    minimumWidth: Int,
    maximumWidth: Int
): Int {
    val minWidth = minimumWidth.coerceAtLeast(1)
    // Raising the maximum to the minimum keeps coerceIn from throwing when the bounds are
    // inverted.
    val maxWidth = maximumWidth.coerceAtLeast(minWidth)
    return baseDisplayWidth.coerceAtLeast(1).coerceIn(minWidth, maxWidth)
}

internal fun preparedReaderNearbyPositions(
    firstVisible: Int,
    lastVisible: Int,
    entryCount: Int,
    movingForward: Boolean,
    beforeCount: Int,
    afterCount: Int
): List<Int> {
    // An invalid or out-of-range visible window yields no positions instead of throwing.
    if (entryCount <= 0 ||
        firstVisible < 0 ||
        lastVisible < firstVisible ||
        lastVisible >= entryCount
    ) {
        return emptyList()
    }

    // Positions run nearest-first. For example, visible 5..6 of 10 entries with before 2 and after
    // 5 gives before 4,3 and after 7,8,9, clamped at the last index.
    val beforePositions = if (beforeCount <= 0 || firstVisible == 0) {
        emptyList()
    } else {
        val firstBeforePosition = (firstVisible - beforeCount).coerceAtLeast(0)
        (firstVisible - 1 downTo firstBeforePosition).toList()
    }
    val afterPositions = if (afterCount <= 0 || lastVisible == entryCount - 1) {
        emptyList()
    } else {
        val lastAfterPosition = (lastVisible + afterCount).coerceAtMost(entryCount - 1)
        (lastVisible + 1..lastAfterPosition).toList()
    }

    // The direction of travel comes first: in that example, forward returns 7,8,9,4,3 and backward
    // returns 4,3,7,8,9.
    return if (movingForward) {
        afterPositions + beforePositions
    } else {
        beforePositions + afterPositions
    }
}

internal fun isReaderTileVisible(
    tileTop: Int,
    tileBottom: Int,
    viewportTop: Int,
    viewportBottom: Int
): Boolean {
    return isReaderTileVisible(
        tileTop = tileTop,
        tileBottom = tileBottom,
        viewportTop = viewportTop.toFloat(),
        viewportBottom = viewportBottom.toFloat()
    )
}

internal fun shouldUsePdfTiledRendering(
    pageWidth: Int,
    pageHeight: Int,
    displayWidth: Int,
    renderPixelThreshold: Long
): Boolean {
    if (pageWidth <= 0 || pageHeight <= 0 || displayWidth <= 0) return false

    val normalizedWidth = displayWidth.toLong()
    // This is the height at display width with the page ratio kept: a 1000x2000 page at 1080 wide
    // is 2160 high, so 2,332,800 pixels are compared with the threshold.
    val normalizedHeight = ((pageHeight.toLong() * normalizedWidth) / pageWidth.toLong())
        .coerceAtLeast(1L)
    return normalizedWidth * normalizedHeight >= renderPixelThreshold.coerceAtLeast(1L)
}

internal fun isReaderTileVisible(
    tileTop: Int,
    tileBottom: Int,
    viewportTop: Float,
    viewportBottom: Float
): Boolean {
    // This is a half-open overlap test: a tile ending exactly at viewportTop or starting at
    // viewportBottom is hidden, and empty or inverted ranges never count.
    return tileBottom > tileTop &&
        viewportBottom > viewportTop &&
        tileBottom > viewportTop &&
        tileTop < viewportBottom
}

internal fun readerScrollDirectionFromDelta(delta: Int, reverseLayout: Boolean): Int {
    if (delta == 0) return 0
    val axisDirection = if (delta > 0) 1 else -1
    // Returns -1, 0 or 1; a reversed layout flips the sign, so delta 30 gives -1.
    return if (reverseLayout) -axisDirection else axisDirection
}

internal fun shouldPreloadBackgroundFullPagesForReader(
    isPdfSource: Boolean,
    isFastScroll: Boolean,
    isIdle: Boolean
): Boolean {
    // PDF sources never preload background full pages.
    if (isPdfSource) return false
    return !isFastScroll || isIdle
}

internal fun pdfDecodeThreadCountForScroll(
    isPdfSource: Boolean,
    isFastScroll: Boolean,
    hasIndependentSessions: Boolean
): Int {
    // Two decoder threads only for fast-scrolled PDFs with independent sessions.
    return if (isPdfSource && isFastScroll && hasIndependentSessions) 2 else 1
}

internal fun shouldRefreshBoundReaderPageImmediately(
    isBoundToPosition: Boolean,
    isComputingLayout: Boolean
): Boolean {
    // An immediate refresh is not possible while the layout is being computed.
    return isBoundToPosition && !isComputingLayout
}
