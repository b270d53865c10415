/*
 * Reader appearance settings with dark-theme defaults; colors are strings, and the labels hold the
 * chapter navigation text.
 */
package com.example.comiclab.ebook.html

data class EbookStyle(
    val fontScale: Float = 1f,
    val lineHeight: Float = 1.6f,
    val backgroundColor: String = "#101010",
    val foregroundColor: String = "#E8E8E8",
    val previousChapterLabel: String = "上一章",
    val nextChapterLabel: String = "下一章"
)
