/*
 * One snapshot of export progress: a negative percent means unknown, and stage holds a name with
 * optional detail after '|'.
 */
package com.example.comiclab.ui.reader.translation

data class ArchiveTranslationExportState(
    val percent: Int = -1,
    val page: Int = 0,
    val total: Int = 0,
    val stage: String = "",
    val translatedPages: Int = 0,
    val keptOriginalPages: Int = 0,
    val done: Boolean = false,
    val failed: Boolean = false,
    val busy: Boolean = false,
    val cancelled: Boolean = false
)
