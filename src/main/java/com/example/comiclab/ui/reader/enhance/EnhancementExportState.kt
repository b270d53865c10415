/*
 * Snapshot of export progress and outcome; percent is -1 until work begins, and the flags record
 * how it ended.
 */
package com.example.comiclab.ui.reader.enhance

data class EnhancementExportState(
    val percent: Int = -1,
    val page: Int = 0,
    val total: Int = 0,
    val pagePercent: Int = 0,
    val done: Boolean = false,
    val failed: Boolean = false,
    val busy: Boolean = false,
    val cancelled: Boolean = false
)
