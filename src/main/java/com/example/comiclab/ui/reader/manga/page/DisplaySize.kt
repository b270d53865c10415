/*
 * The on-screen size a page is shown at, in pixels.
 */
package com.example.comiclab.ui.reader.manga.page

internal data class DisplaySize(
    val width: Int,
    val height: Int
)
