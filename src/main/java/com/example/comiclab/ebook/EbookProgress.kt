/*
 * Stores a reading position as a chapter and scroll fraction. normalized clamps the chapter to
 * nonnegative, the fraction to 0–1 and the version to 1–2.
 */
package com.example.comiclab.ebook

data class EbookProgress(
    val chapterIndex: Int,
    val scrollFraction: Float,
    val coordinateVersion: Int = 2
) {
    fun normalized(): EbookProgress = copy(
        chapterIndex = chapterIndex.coerceAtLeast(0),
        scrollFraction = scrollFraction.coerceIn(0f, 1f),
        coordinateVersion = coordinateVersion.coerceIn(1, 2)
    )
}
