/*
 * Predicate that accepts only MangaPageAdapter.PageViewHolder instances; null and every other
 * value fail.
 */
package com.example.comiclab.ui.reader.manga

internal val isMangaPageViewHolder: (Any?) -> Boolean = { it is MangaPageAdapter.PageViewHolder }
