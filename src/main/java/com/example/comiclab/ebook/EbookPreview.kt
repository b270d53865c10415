/*
 * Holds a book's title, optional author, chapter count and optional cover bitmap.
 */
package com.example.comiclab.ebook

import android.graphics.Bitmap

data class EbookPreview(val title: String, val author: String?, val chapterCount: Int, val cover: Bitmap?)
