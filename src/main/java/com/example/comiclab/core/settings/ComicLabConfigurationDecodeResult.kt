/*
 * Pairs a decoded ComicLabConfiguration with the number of entries that decoding skipped.
 */
package com.example.comiclab.core.settings

data class ComicLabConfigurationDecodeResult(
    val configuration: ComicLabConfiguration,
    val skippedEntries: Int,
)
