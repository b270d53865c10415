/*
 * Decides which adapter positions to preload around the visible range, from the scroll state and
 * whether the source is a PDF. Each state sets how far previews and full-quality loads reach
 * before and after the visible pages, biased toward the scroll direction. A separate protected
 * range, fixed per source type, is also computed. Position lists exclude the visible pages and are
 * ordered so the pages ahead are fetched first.
 */
package com.example.comiclab.ui.reader.manga.page

/**
 * Starts and ends are inclusive, clamped to 0 and lastIndex.
 */
data class PreloadWindow(
    val previewStart: Int,
    val previewEnd: Int,
    val protectedStart: Int,
    val protectedEnd: Int,
    val previewPositions: List<Int>,
    val fullPositions: List<Int>
) {
    companion object {
        /**
         * Non-PDF, moving forward, not fast or idle, visible 10..11, lastIndex 14: preview 9..14
         * (16 clamped), full 9..12, protected 9..14.
         */
        internal fun from(
            firstVisible: Int,
            lastVisible: Int,
            lastIndex: Int,
            scrollDirection: Int,
            isFastScroll: Boolean,
            isIdle: Boolean,
            isPdfSource: Boolean
        ): PreloadWindow {
            // A zero direction counts as forward, so an unmoving list preloads ahead.
            val movingForward = scrollDirection >= 0
            val previewBeforeCount: Int
            val previewAfterCount: Int
            val fullBeforeCount: Int
            val fullAfterCount: Int

            // Idle is checked before fast scroll, so an idle flag wins; only idle gives PDFs
            // full-quality neighbors.
            if (isPdfSource && isIdle) {
                previewBeforeCount = if (movingForward) 2 else 4
                previewAfterCount = if (movingForward) 4 else 2
                fullBeforeCount = 1
                fullAfterCount = 1
            } else if (isPdfSource && isFastScroll && movingForward) {
                previewBeforeCount = 1
                previewAfterCount = 16
                fullBeforeCount = 0
                fullAfterCount = 0
            } else if (isPdfSource && isFastScroll) {
                previewBeforeCount = 16
                previewAfterCount = 1
                fullBeforeCount = 0
                fullAfterCount = 0
            } else if (isPdfSource && movingForward) {
                previewBeforeCount = 1
                previewAfterCount = 3
                fullBeforeCount = 0
                fullAfterCount = 0
            } else if (isPdfSource) {
                previewBeforeCount = 3
                previewAfterCount = 1
                fullBeforeCount = 0
                fullAfterCount = 0
            } else if (isIdle) {
                previewBeforeCount = 2
                previewAfterCount = 4
                fullBeforeCount = 1
                fullAfterCount = 1
            } else if (isFastScroll && movingForward) {
                previewBeforeCount = 1
                previewAfterCount = 8
                fullBeforeCount = 0
                fullAfterCount = 0
            } else if (isFastScroll) {
                previewBeforeCount = 8
                previewAfterCount = 1
                fullBeforeCount = 0
                fullAfterCount = 0
            } else if (movingForward) {
                previewBeforeCount = 1
                previewAfterCount = 5
                fullBeforeCount = 1
                fullAfterCount = 1
            } else {
                previewBeforeCount = 5
                previewAfterCount = 1
                fullBeforeCount = 1
                fullAfterCount = 1
            }

            val fullStart = (firstVisible - fullBeforeCount).coerceAtLeast(0)
            val fullEnd = (lastVisible + fullAfterCount).coerceAtMost(lastIndex)
            val previewStart = (firstVisible - previewBeforeCount).coerceAtLeast(0)
            val previewEnd = (lastVisible + previewAfterCount).coerceAtMost(lastIndex)
            // Protected reach is one page back and two (PDF) or three forward, whatever the scroll
            // state.
            val protectedBeforeCount = 1
            val protectedAfterCount = if (isPdfSource) 2 else 3
            val protectedStart = (firstVisible - protectedBeforeCount).coerceAtLeast(0)
            val protectedEnd = (lastVisible + protectedAfterCount).coerceAtMost(lastIndex)

            return PreloadWindow(
                previewStart = previewStart,
                previewEnd = previewEnd,
                protectedStart = protectedStart,
                protectedEnd = protectedEnd,
                previewPositions = orderedPreloadPositions(
                    firstVisible = firstVisible,
                    lastVisible = lastVisible,
                    start = previewStart,
                    end = previewEnd,
                    movingForward = movingForward
                ),
                fullPositions = orderedPreloadPositions(
                    firstVisible = firstVisible,
                    lastVisible = lastVisible,
                    start = fullStart,
                    end = fullEnd,
                    movingForward = movingForward
                )
            )
        }

        // Positions after the visible range ascend, positions before it descend;
        // the scroll direction decides which group comes first.
        private fun orderedPreloadPositions(
            firstVisible: Int,
            lastVisible: Int,
            start: Int,
            end: Int,
            movingForward: Boolean
        ): List<Int> {
            // This happens when lastIndex is negative, as in an empty list, since ends clamp to it
            // while starts clamp to 0.
            if (end < start) return emptyList()
            // Visible positions themselves never appear; only pages past lastVisible or before
            // firstVisible are listed.
            val forward = if (lastVisible + 1 <= end) {
                (lastVisible + 1..end).toList()
            } else {
                emptyList()
            }
            val backward = if (firstVisible - 1 >= start) {
                (firstVisible - 1 downTo start).toList()
            } else {
                emptyList()
            }
            // Visible 10..11, range 9..16, forward: 12, 13, 14, 15, 16, 9; backward gives 9 first,
            // then 12 to 16.
            return if (movingForward) forward + backward else backward + forward
        }
    }
}
