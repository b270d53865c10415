/*
 * Records a read path with its last-read time, file size and modified time.
 */
package com.example.comiclab.core.settings

data class ComicLabHistoryEntry(
    val path: String,
    val lastReadAt: Long,
    val fileSize: Long,
    val modifiedAt: Long
)
