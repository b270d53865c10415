/*
 * LRU cache of bitmaps keyed by Int, limited in kilobytes; a bitmap under 1 KB still counts as 1.
 */
package com.example.comiclab.ui.reader.manga

import android.graphics.Bitmap
import android.util.LruCache

internal class MangaPageAdapterFullBitmapCache(maxSizeKb: Int) : LruCache<Int, Bitmap>(maxSizeKb) {
    override fun sizeOf(key: Int, value: Bitmap): Int = (value.byteCount / 1024).coerceAtLeast(1)
}
