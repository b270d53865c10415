/*
 * Holds a page image's width and height as returned by readBounds.
 */
package com.example.comiclab.core.archive

data class ArchiveReaderSessionBounds(val width: Int, val height: Int)
