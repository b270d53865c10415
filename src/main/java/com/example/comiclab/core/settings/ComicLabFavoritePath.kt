/*
 * Pairs a favorited path with the time it was added.
 */
package com.example.comiclab.core.settings

data class ComicLabFavoritePath(
    val path: String,
    val addedAt: Long
)
