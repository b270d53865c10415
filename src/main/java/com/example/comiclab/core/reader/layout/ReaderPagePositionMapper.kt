/*
 * Maps reader adapter items to source pages. Without double-page reading each item is one page.
 * With it each item is one half of a spread (items 2k and 2k + 1), and blank items pad the single
 * cover, the spread that must start at the anchor page, and the last spread.
 */
package com.example.comiclab.core.reader.layout

internal class ReaderPagePositionMapper(
    sourcePageCount: Int,
    private val doublePageReading: Boolean,
    coverSinglePage: Boolean,
    spreadAnchorSourcePosition: Int?
) {
    // Source page per adapter item; null marks a blank half. Example: 6 pages, single cover and
    // anchor 4 give [0, -, 1, 2, 3, -, 4, 5].
    private val slots: List<Int?> = if (!doublePageReading) {
        (0 until sourcePageCount.coerceAtLeast(0)).toList()
    } else {
        buildList {
            for (page in 0 until sourcePageCount) {
                if (page == spreadAnchorSourcePosition && size % 2 != 0) add(null)
                add(page)
                if (page == 0 && coverSinglePage) add(null)
            }
            if (size % 2 != 0) add(null)
        }
    }

    val adapterItemCount: Int = slots.size

    fun sourcePositionForAdapterPosition(adapterPosition: Int): Int? = slots.getOrNull(adapterPosition)

    fun spreadStartAdapterPosition(adapterPosition: Int): Int =
        if (doublePageReading && adapterPosition > 0) adapterPosition - adapterPosition % 2 else adapterPosition

    fun sourcePositionsInAdapterRange(firstAdapterPosition: Int, itemCount: Int): List<Int> =
        (firstAdapterPosition.coerceAtLeast(0) until (firstAdapterPosition + itemCount).coerceAtMost(slots.size))
            .mapNotNull { slots[it] }
            .sorted()

    fun adapterPositionForSourcePosition(sourcePosition: Int): Int = slots.indexOf(sourcePosition)
}
