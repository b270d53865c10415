/*
 * LRU cache of tile bitmaps keyed by MangaPageAdapter.TileKey, limited by total kilobytes; a
 * bitmap under 1 KB still counts as 1.
 */
package com.example.comiclab.ui.reader.manga

import android.graphics.Bitmap
import android.util.LruCache

internal class MangaPageAdapterTileBitmapCache(maxSizeKb: Int) : LruCache<MangaPageAdapter.TileKey, Bitmap>(maxSizeKb) {
    override fun sizeOf(key: MangaPageAdapter.TileKey, value: Bitmap): Int = (value.byteCount / 1024).coerceAtLeast(1)
}
