package com.example.comiclab.core.settings

/**
 * Reading position in a comic: [position]/[offset] is where the user sits. [coveredPosition]
 * and [totalCount] are optional and absent unless recorded.
 */
data class ComicLabMangaProgress(
    val path: String,
    val position: Int,
    val offset: Int,
    val coveredPosition: Int? = null,
    val totalCount: Int? = null
)
