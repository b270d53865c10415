/*
 * Picks the gravity for a reader page, centering it in single-page mode and pushing paired pages
 * to the left or right in double-page mode.
 */
package com.example.comiclab

import android.view.Gravity

internal const val MAX_READER_DECODE_WIDTH = 8_192

internal const val MAX_READER_DECODE_HEIGHT = 8_192

internal const val MAX_READER_TILE_DECODE_WIDTH = MAX_READER_DECODE_WIDTH

internal fun readerPageContentGravity(
    readingDirection: String,
    position: Int,
    doublePageReading: Boolean
): Int {
    if (!doublePageReading) return Gravity.CENTER

    // Parity picks the half, and any direction other than right_to_left counts as left-to-right,
    // so position 2 gets RIGHT there but LEFT under right_to_left.
    val viewTwoOccupiesRightHalf = if (readingDirection == "right_to_left") {
        position % 2 != 0
    } else {
        position % 2 == 0
    }
    return if (viewTwoOccupiesRightHalf) {
        Gravity.CENTER_VERTICAL or Gravity.RIGHT
    } else {
        Gravity.CENTER_VERTICAL or Gravity.LEFT
    }
}
