/*
 * Pairs a tile's ordinal within its page with the strip it covers in source pixels.
 */
package com.example.comiclab.ui.reader.manga.page

import android.graphics.Rect

data class PageTile(
    val index: Int,
    val sourceRect: Rect
)
