/*
 * Holds the app's reader and display preferences as one immutable value; every field is nullable
 * and defaults to null, so an instance can be built with any subset filled.
 */
package com.example.comiclab.core.settings

/**
 * As a data class it gets generated equals and copy, so one setting can be changed with copy while
 * the others keep their values.
 */
data class ComicLabAppSettings(
    val darkModeEnabled: Boolean? = null,
    val languageTag: String? = null,
    val readingDirection: String? = null,
    val doublePageReadingEnabled: Boolean? = null,
    val doublePageCoverSingle: Boolean? = null,
    val volumeKeyPageTurn: Boolean? = null,
    val nextMangaEnabled: Boolean? = null,
    val autoHideSystemBars: Boolean? = null,
    val startMarkerErrorTags: String? = null,
    val customReaderBrightnessEnabled: Boolean? = null,
    val enhancementScale: Int? = null,
    val customReaderBrightness: Int? = null,
    val showFileReadingProgress: Boolean? = null,
)
