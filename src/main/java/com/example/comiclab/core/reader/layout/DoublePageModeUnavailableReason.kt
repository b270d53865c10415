/*
 * Reasons double-page mode is unavailable, listed in the order the availability check tests them.
 */
package com.example.comiclab.core.reader.layout

internal enum class DoublePageModeUnavailableReason {
    VERTICAL_READING,
    LANDSCAPE_REQUIRED,
}
