/*
 * Operations the reader calls on a page adapter: item count, preloading around the visible range
 * with scroll hints, debug zoom on visible pages, flushing deferred refreshes, memory trimming and
 * closing. The resume and pause hooks default to doing nothing.
 */
package com.example.comiclab.ui.reader.manga

import androidx.recyclerview.widget.RecyclerView

internal interface ReaderPageAdapterController {
    fun readerItemCount(): Int
    fun preloadAround(
        firstVisiblePosition: Int,
        visibleItemCount: Int,
        scrollDirection: Int = 1,
        isFastScroll: Boolean = false,
        isIdle: Boolean = false,
        isDiscreteJump: Boolean = false
    )
    fun applyDebugZoomToVisiblePages(
        recyclerView: RecyclerView,
        scale: Float,
        panX: Float,
        panY: Float
    )
    fun flushPendingRefreshesIfIdle()
    fun onReaderResumed() {}
    fun onReaderPaused() {}
    fun trimMemory(level: Int)
    fun close()
}
