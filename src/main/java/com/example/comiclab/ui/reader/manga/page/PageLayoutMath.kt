/*
 * Scaling helpers for page images: fitting a page into a display box, mapping a source row to a
 * displayed row, choosing a power-of-two decode sample size, and deriving a displayed height. Each
 * returns a fallback on non-positive input instead of dividing by zero.
 */
package com.example.comiclab.ui.reader.manga.page

import kotlin.math.roundToInt

internal fun calculateFitInsideSize(
    width: Int,
    height: Int,
    baseDisplayWidth: Int,
    baseDisplayHeight: Int
): DisplaySize {
    if (width <= 0 || height <= 0 || baseDisplayWidth <= 0 || baseDisplayHeight <= 0) {
        return DisplaySize(baseDisplayWidth, baseDisplayHeight)
    }

    // The smaller ratio wins so both sides fit; 1000x2000 into 500x500 gives scale 0.25, so
    // 250x500.
    val scale = minOf(
        baseDisplayWidth / width.toFloat(),
        baseDisplayHeight / height.toFloat()
    )
    return DisplaySize(
        width = (width * scale).roundToInt().coerceAtLeast(1),
        height = (height * scale).roundToInt().coerceAtLeast(1)
    )
}

internal fun sourceToDisplayY(
    sourceY: Int,
    sourceHeight: Int,
    imageHeight: Int
): Int {
    if (sourceHeight <= 0 || imageHeight <= 0) return 0
    return (sourceY.toFloat() / sourceHeight * imageHeight)
        .roundToInt()
        .coerceIn(0, imageHeight)
}

internal fun calculateSampleSizeForWidth(
    width: Int,
    targetWidth: Int
): Int {
    var sampleSize = 1
    // Width 3000, target 700: 1500 and 750 pass, 375 fails, so the result is 4.
    if (width <= 0 || targetWidth <= 0) return sampleSize

    // Largest power of two that keeps the sampled width at or above the target.
    while (width / (sampleSize * 2) >= targetWidth) {
        sampleSize *= 2
    }
    return sampleSize
}

internal fun calculateDisplayHeight(
    width: Int,
    height: Int,
    imageWidth: Int,
    fallbackHeight: Int
): Int {
    if (width <= 0 || height <= 0 || imageWidth <= 0) return fallbackHeight
    // Keeps aspect ratio: a 1000x1500 source shown 800 wide gives 1200.
    return (imageWidth.toFloat() / width * height).roundToInt().coerceAtLeast(1)
}
