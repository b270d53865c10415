package com.example.comiclab.ebook

/**
 * Holds one contents entry: a title, its chapter index and an optional fragment.
 */
data class EbookContentsEntry(val title: String, val chapterIndex: Int, val fragment: String? = null)
