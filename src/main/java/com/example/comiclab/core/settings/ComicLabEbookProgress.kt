/*
 * Records where reading of the ebook at path stopped: a chapter index plus a scroll fraction
 * within that chapter.
 */
package com.example.comiclab.core.settings

data class ComicLabEbookProgress(
    val path: String,
    val chapterIndex: Int,
    /**
     * Fraction through the chapter at [chapterIndex] at which the reader was last seen,
     * interpreted according to [coordinateVersion].
     */
    val scrollFraction: Float,
    val coordinateVersion: Int = 2,
    val chapterCount: Int? = null
)
