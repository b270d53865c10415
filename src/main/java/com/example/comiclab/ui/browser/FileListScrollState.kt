/*
 * One directory's list position and optional anchor entry, stored by DirectoryScrollStateCache.
 */
package com.example.comiclab.ui.browser

internal data class FileListScrollState(
    val directoryPath: String,
    val firstVisiblePosition: Int,
    val firstVisibleTop: Int,
    val anchorPath: String?,
    val anchorIsParent: Boolean
)
