/*
 * Picks why double-page mode is unavailable: vertical reading is checked before orientation, and
 * null means it is available.
 */
package com.example.comiclab.core.reader.layout

internal fun doublePageModeUnavailableReason(
    isHorizontalReading: Boolean,
    isLandscape: Boolean,
): DoublePageModeUnavailableReason? = when {
    !isHorizontalReading -> DoublePageModeUnavailableReason.VERTICAL_READING
    !isLandscape -> DoublePageModeUnavailableReason.LANDSCAPE_REQUIRED
    else -> null
}
