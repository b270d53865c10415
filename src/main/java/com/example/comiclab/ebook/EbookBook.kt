/*
 * Holds one parsed ebook: title, optional author, chapters, resources, cover id, stylesheet and
 * table of contents.
 */
package com.example.comiclab.ebook

data class EbookBook(
    val title: String,
    val author: String?,
    val chapters: List<EbookChapter>,
    val resources: List<EbookResource>,
    val coverResourceId: String? = null,
    val stylesheet: String? = null,
    val contents: List<EbookContentsEntry> = emptyList()
)
