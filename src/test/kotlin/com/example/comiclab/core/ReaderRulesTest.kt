/*
 * Pins the reader's sizing, caching, retry, layout and checkpoint rules by calling pure helper
 * functions with fixed numbers and comparing exact results. No Android runtime is started; only
 * `Gravity` constants are used. Each assertion fixes a boundary, so changing a constant or a
 * comparison in a helper shows up here as a changed number.
 */
package com.example.comiclab.core

import android.view.Gravity
import com.example.comiclab.archivePreviewDecodeWindow
import com.example.comiclab.core.reader.decode.calculatePdfRenderWidthByPixelBudget
import com.example.comiclab.core.reader.decode.isReaderTileVisible
import com.example.comiclab.core.reader.decode.pdfFullBitmapCacheSizeKb
import com.example.comiclab.core.reader.decode.pdfTileBitmapCacheSizeKb
import com.example.comiclab.core.reader.decode.preparedReaderNearbyPositions
import com.example.comiclab.core.reader.decode.reducedDecodeDimensionForRetry
import com.example.comiclab.core.reader.decode.shouldRetryPdfPageAfterFailure
import com.example.comiclab.core.reader.decode.shouldSkipPdfPreloadAfterMemoryTrim
import com.example.comiclab.core.reader.decode.shouldUsePdfTiledRendering
import com.example.comiclab.core.reader.layout.DoublePageModeUnavailableReason
import com.example.comiclab.core.reader.layout.doublePageModeUnavailableReason
import com.example.comiclab.core.reader.progress.shouldPersistReaderCheckpointImmediately
import com.example.comiclab.readerPageContentGravity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReaderRulesTest {
    @Test
    fun decodePolicySizesRendersAndOrdersNearbyPages() {
        // The expected 2000 is 1000 × 2; at the 1000:1500 ratio that means 2000 × 3000 =
        // 6,000,000, exactly the last argument.
        assertEquals(2000, calculatePdfRenderWidthByPixelBudget(1000, 1500, 1080, 2, 4096, 6_000_000))
        // For the same page, the result flips between 2,000,000 and 3,000,000 in the last
        // argument.
        assertTrue(shouldUsePdfTiledRendering(1000, 2000, 1080, 2_000_000))
        assertFalse(shouldUsePdfTiledRendering(1000, 2000, 1080, 3_000_000))
        // From 5..6 out of 10, forward order lists 7, 8, 9 and then 4, 3; no index reaches 10.
        assertEquals(listOf(7, 8, 9, 4, 3), preparedReaderNearbyPositions(5, 6, 10, true, 2, 5))
        // With the flag false, the same two groups come in swapped order.
        assertEquals(listOf(4, 3, 7, 8, 9), preparedReaderNearbyPositions(5, 6, 10, false, 2, 5))
        // Ranges meeting at 100 count as not visible; one unit of overlap (101) counts as visible.
        assertFalse(isReaderTileVisible(0, 100, 100, 200))
        assertTrue(isReaderTileVisible(0, 101, 100, 200))
    }

    @Test
    fun cacheAndFailurePoliciesClampAndRetryOnce() {
        // Double-page reading gets the smaller full-bitmap cache: 16,384 KB against 24,576 KB for
        // the same input.
        assertEquals(16_384, pdfFullBitmapCacheSizeKb(256_000, doublePageReading = true))
        assertEquals(24_576, pdfFullBitmapCacheSizeKb(256_000))
        // A tiny input of 1,000 still yields 8,192 KB, a floor rather than a proportion.
        assertEquals(8_192, pdfTileBitmapCacheSizeKb(1_000))
        // 4000 is halved to 2000, but 2000 gives 1500, not 1000, so the second argument is a
        // floor.
        assertEquals(2000, reducedDecodeDimensionForRetry(4000, 1500))
        assertEquals(1500, reducedDecodeDimensionForRetry(2000, 1500))
        assertTrue(shouldRetryPdfPageAfterFailure(isPdfSource = true, isPreload = false, retryAlreadyUsed = false))
        // A page that already used its retry is not retried, so failures get at most one retry.
        assertFalse(shouldRetryPdfPageAfterFailure(isPdfSource = true, isPreload = false, retryAlreadyUsed = true))
        assertTrue(shouldSkipPdfPreloadAfterMemoryTrim(isPdfSource = true, lowMemoryMode = true, isPreload = true))
    }

    @Test
    fun doublePageAvailabilityGravityAndCheckpoint() {
        // Both flags false gives the vertical reason, so that check wins over the landscape one.
        assertEquals(DoublePageModeUnavailableReason.VERTICAL_READING, doublePageModeUnavailableReason(false, false))
        assertEquals(DoublePageModeUnavailableReason.LANDSCAPE_REQUIRED, doublePageModeUnavailableReason(true, false))
        assertNull(doublePageModeUnavailableReason(true, true))
        // With the last flag false, the page is centered whatever the direction.
        assertEquals(Gravity.CENTER, readerPageContentGravity("right_to_left", 2, false))
        // With the flag true, left-to-right pins content right and right-to-left pins it left.
        assertEquals(Gravity.CENTER_VERTICAL or Gravity.RIGHT, readerPageContentGravity("left_to_right", 2, true))
        assertEquals(Gravity.CENTER_VERTICAL or Gravity.LEFT, readerPageContentGravity("right_to_left", 2, true))
        assertFalse(shouldPersistReaderCheckpointImmediately(isIdle = false, isDiscreteJump = false, isLifecycleEvent = false))
        // A lifecycle event alone forces an immediate save, even when the reader is not idle and
        // there was no jump.
        assertTrue(shouldPersistReaderCheckpointImmediately(isIdle = false, isDiscreteJump = false, isLifecycleEvent = true))
    }

    @Test
    fun previewDecodeWindowWidensByRowsAndClamps() {
        // The expected range is five full rows of 3 items starting at 0, wider than 5..9.
        assertEquals(0 until 15, archivePreviewDecodeWindow(5, 9, 20, 3))
        // With no overscan, the end 40 is clamped to the item count 20.
        assertEquals(18 until 20, archivePreviewDecodeWindow(18, 40, 20, 3, overscanRows = 0))
        // A start equal to the count leaves nothing to decode, so the result is null.
        assertNull(archivePreviewDecodeWindow(20, 21, 20, 3))
    }
}
