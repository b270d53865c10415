/*
 * Records a favorited comic's path with its added time, file size and modified time.
 */
package com.example.comiclab.core.settings

data class ComicLabFavoriteComic(
    val path: String,
    val addedAt: Long,
    val fileSize: Long,
    val modifiedAt: Long
)
