/*
 * An opened ebook: the parsed book and its resources by id. releaseChapterContent drops the
 * chapter HTML once it has been rendered; close releases the source file.
 */
package com.example.comiclab.ebook

import java.io.Closeable
import java.io.InputStream

interface EbookSession : Closeable {
    val book: EbookBook

    fun openResource(id: String): InputStream?

    fun releaseChapterContent()
}
