package com.example.comiclab.ui.reader.conversion

/**
 * UI state of a comic format conversion. A negative `percent` shows indeterminate progress.
 */
data class ComicFormatConversionState(
    val percent: Int = -1,
    val page: Int = 0,
    val total: Int = 0,
    val saving: Boolean = false,
    val done: Boolean = false,
    val failed: Boolean = false,
    val busy: Boolean = false,
    val cancelled: Boolean = false,
)
