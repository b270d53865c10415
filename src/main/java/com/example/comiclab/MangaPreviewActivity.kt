/*
 * Computes which grid item indices to decode for archive previews, widening the visible span by
 * whole rows and clamping it to the item range.
 */
package com.example.comiclab

internal fun archivePreviewDecodeWindow(
    firstVisibleIndex: Int,
    lastVisibleIndex: Int,
    totalCount: Int,
    columnCount: Int,
    overscanRows: Int = 1
): IntRange? {
    if (totalCount <= 0 || columnCount <= 0 || overscanRows < 0) return null
    // Null means the input is unusable, but a last index past totalCount is clamped below rather
    // than rejected.
    if (firstVisibleIndex < 0 || firstVisibleIndex >= totalCount || lastVisibleIndex < firstVisibleIndex) return null

    // Widen the visible rows by overscanRows on each side, clamped to the item range.
    val lastVisible = lastVisibleIndex.coerceAtMost(totalCount - 1)
    val firstRow = firstVisibleIndex / columnCount
    val lastRow = lastVisible / columnCount
    val start = (firstRow - overscanRows).coerceAtLeast(0) * columnCount
    // Example: visible items 5..9 of 20 in 3 columns with overscan 1 give rows 1..3, so start 0
    // and end 15, returning 0 until 15.
    val endExclusive = (lastRow + overscanRows + 1) * columnCount
    return start until endExclusive.coerceAtMost(totalCount)
}

/**
 * Placeholder so the browser compiles until the reader area's preview screen lands.
 */
class MangaPreviewActivity : androidx.appcompat.app.AppCompatActivity() {
    companion object {
        fun start(context: android.content.Context, file: java.io.File) {
            context.startActivity(
                android.content.Intent(context, MangaPreviewActivity::class.java).putExtra("file_path", file.absolutePath)
            )
        }
    }
}
