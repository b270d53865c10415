/*
 * Tallies an import's restored, skipped and preserved reading-progress entries; preserved defaults
 * to zero.
 */
package com.example.comiclab.core.settings

data class ComicLabConfigurationImportSummary(
    val restoredEntries: Int,
    val skippedEntries: Int,
    val preservedReadingProgressEntries: Int = 0,
)
