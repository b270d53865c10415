/*
 * Holds one chapter's position, title, HTML body and optional source path.
 */
package com.example.comiclab.ebook

data class EbookChapter(
    val index: Int,
    val title: String,
    val html: String,
    val sourcePath: String? = null
)
