/*
 * Ties descriptor cleanup to renderer construction: on failure the descriptor is closed and the
 * construction error is rethrown.
 */
/*
 * Renders PDF pages to bitmaps and presents each page as a named entry ("pdf_page_" plus a
 * zero-padded index), so callers can treat a PDF like an image archive. The one-shot functions
 * open the file, render and close it on every call, and they turn any failure into null or an
 * empty result. openReaderSession instead keeps one renderer open, and every page access and its
 * close go through a lifecycle gate. Every render path works out a scale, fills a new ARGB_8888
 * bitmap with white, and calls page.render with a scaling matrix, with diagnostics phases and
 * optional timing logs around that native call.
 */
package com.example.comiclab.core.archive

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import com.example.comiclab.core.diagnostics.PdfReaderDiagnostics
import com.example.comiclab.core.diagnostics.formatPdfPageRenderTiming
import java.io.File
import java.util.Locale
import kotlin.math.min

/**
 * Creates a PDF renderer and calls [closeDescriptor] if construction throws.
 * Failures while closing are ignored and the original error is rethrown.
 * Returns only a successfully constructed renderer.
 */
internal inline fun <T> createPdfRendererOrCloseDescriptor(
    createRenderer: () -> T,
    closeDescriptor: () -> Unit,
): T {
    return try {
        createRenderer()
    } catch (throwable: Throwable) {
        // A failure while closing is dropped so it never hides the original error.
        runCatching { closeDescriptor() }
        throw throwable
    }
}

/**
 * Render timing metadata for a single page render.
 */
private data class PdfPageRenderTimingContext(
    val position: Int,
    val kind: String,
    val gateWaitNanos: Long,
)

object PdfPageRenderer {
    /**
     * Entry names are this prefix plus the page index formatted by pdfPageEntryName; page index 7
     * becomes pdf_page_000007.
     */
    private const val PDF_PAGE_ENTRY_PREFIX = "pdf_page_"
    private const val PDF_TIMING_LOG_TAG = "ComicLabPdfTiming"

    /**
     * Only checks that the name parses; page count is not consulted, so pdf_page_000999 counts as
     * an entry even for a three-page file.
     */
    fun isPageEntry(entryName: String): Boolean =
        pdfPageIndex(entryName) != null

    /**
     * Returns one name per page in page order; any failure opening or parsing the file yields an
     * empty list instead of an exception.
     */
    fun imageEntries(file: File): List<String> {
        return runCatching {
            withPdfRenderer(file) { renderer ->
                (0 until renderer.pageCount).map { pdfPageEntryName(it) }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Renders the requested entries in list order through a single renderer; names that don't
     * parse or fall outside the page range are reported to onDecoded with a null bitmap.
     */
    fun decodeImages(
        file: File,
        entryNames: List<String>,
        maxSize: Int,
        onDecoded: (String, Bitmap?) -> Boolean
    ) {
        // An exception part way through is swallowed here, so entries after the failing one are
        // never reported to onDecoded.
        runCatching {
            withPdfRenderer(file) { renderer ->
                entryNames.forEach { entryName ->
                    val pageIndex = pdfPageIndex(entryName)
                    val bitmap = if (pageIndex != null && pageIndex in 0 until renderer.pageCount) {
                        renderer.openPage(pageIndex).use { page ->
                            renderPageFitMaxSize(page, maxSize)
                        }
                    } else {
                        null
                    }

                    // Returning false from onDecoded leaves the whole renderer block, so no
                    // further entries are rendered and the renderer is closed at once.
                    if (!onDecoded(entryName, bitmap)) return@withPdfRenderer
                }
            }
        }
    }

    /**
     * Opens the file for this one page; returns null for an unparsable name, an out-of-range index
     * or any exception while rendering.
     */
    fun renderPageFitMaxSize(file: File, entryName: String, maxSize: Int): Bitmap? {
        val pageIndex = pdfPageIndex(entryName) ?: return null
        return runCatching {
            withPdfRenderer(file) { renderer ->
                if (pageIndex !in 0 until renderer.pageCount) return@withPdfRenderer null
                renderer.openPage(pageIndex).use { page ->
                    renderPageFitMaxSize(page, maxSize)
                }
            }
        }.getOrNull()
    }

    /**
     * Like renderPageFitMaxSize, but the size comes from PdfRenderSizePolicy driven by the
     * requested width.
     */
    fun renderPageForWidth(file: File, entryName: String, targetWidth: Int): Bitmap? {
        val pageIndex = pdfPageIndex(entryName) ?: return null
        return runCatching {
            withPdfRenderer(file) { renderer ->
                if (pageIndex !in 0 until renderer.pageCount) return@withPdfRenderer null
                renderer.openPage(pageIndex).use { page ->
                    renderPageForWidth(page, targetWidth)
                }
            }
        }.getOrNull()
    }

    /**
     * The caller owns the returned session and must close it to release the renderer and file
     * descriptor.
     */
    fun openReaderSession(file: File): ArchiveReaderSession = PdfReaderSession(file)

    private fun renderPageFitMaxSize(page: PdfRenderer.Page, maxSize: Int): Bitmap? {
        // maxSize is used as both the width and height bound; for a 600x800 page and maxSize 1000
        // the scale is min(1000/600, 1000/800) = 1.25, giving 750x1000.
        if (maxSize <= 0 || page.width <= 0 || page.height <= 0) return null
        return renderPageFitBounds(page, maxSize, maxSize)
    }

    private fun renderPageForWidth(
        page: PdfRenderer.Page,
        targetWidth: Int,
        timing: PdfPageRenderTimingContext? = null
    ): Bitmap? {
        if (targetWidth <= 0 || page.width <= 0 || page.height <= 0) return null
        // Passes fixed limits of 4096, 4096 and 2,000,000 to the policy; a null result means no
        // size was accepted and nothing is rendered.
        val preview = PdfRenderSizePolicy.calculatePreviewSize(
            page.width,
            page.height,
            targetWidth,
            PdfRenderSizePolicy.MAX_RENDER_WIDTH,
            PdfRenderSizePolicy.MAX_PREVIEW_HEIGHT,
            PdfRenderSizePolicy.MAX_PREVIEW_PIXELS
        ) ?: return null
        // The scale is taken from the width alone, so a 600-wide page with a 900-wide preview
        // renders at 1.5.
        val scale = preview.width.toFloat() / page.width.toFloat()
        return renderPage(
            page = page,
            bitmapWidth = preview.width,
            bitmapHeight = preview.height,
            scale = scale,
            timing = timing
        )
    }

    private fun renderPageFitBounds(
        page: PdfRenderer.Page,
        targetWidth: Int,
        targetHeight: Int,
        timing: PdfPageRenderTimingContext? = null
    ): Bitmap? {
        if (targetWidth <= 0 || targetHeight <= 0 || page.width <= 0 || page.height <= 0) return null
        // Only the width is capped; the height follows from the page's aspect ratio.
        val safeWidth = targetWidth.coerceAtMost(PdfRenderSizePolicy.MAX_RENDER_WIDTH)
        // Example: a 1000x500 page with bounds 8000x800 gives safeWidth 4096 and scale min(4.096,
        // 1.6) = 1.6, so the bitmap is 1600x800.
        val scale = min(
            safeWidth.toFloat() / page.width.toFloat(),
            targetHeight.toFloat() / page.height.toFloat()
        )
        return renderPage(
            page = page,
            bitmapWidth = (page.width * scale).toInt().coerceAtLeast(1),
            bitmapHeight = (page.height * scale).toInt().coerceAtLeast(1),
            scale = scale,
            timing = timing
        )
    }

    /**
     * Renders only sourceRect, given in page units, scaled so that its width fills targetWidth.
     */
    private fun renderPageRegion(
        page: PdfRenderer.Page,
        sourceRect: Rect,
        targetWidth: Int,
        timing: PdfPageRenderTimingContext? = null
    ): Bitmap? {
        if (targetWidth <= 0 || page.width <= 0 || page.height <= 0) return null

        // Works on a copy so the caller's Rect is left unchanged; right and bottom are clamped no
        // lower than left and top, so an inverted rectangle collapses to zero size.
        val safeSourceRect = Rect(sourceRect).apply {
            left = left.coerceIn(0, page.width)
            top = top.coerceIn(0, page.height)
            right = right.coerceIn(left, page.width)
            bottom = bottom.coerceIn(top, page.height)
        }
        // For example, sourceRect (-10, 0, 50, 40) on a 100-wide page becomes (0, 0, 50, 40),
        // while one lying entirely off the page ends up empty and returns null.
        if (safeSourceRect.width() <= 0 || safeSourceRect.height() <= 0) return null

        // A 200x100 region at targetWidth 800 gives scale 4 and a 800x400 bitmap.
        val scale = targetWidth.toFloat() / safeSourceRect.width().toFloat()
        val targetHeight = (safeSourceRect.height() * scale).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        // Filling with white first means areas the page leaves unpainted show as white rather than
        // transparent.
        bitmap.eraseColor(Color.WHITE)
        val matrix = Matrix().apply {
            postScale(scale, scale)
            // Translation is applied after scaling, so the offset is in bitmap pixels and moves
            // the region's top-left corner to the bitmap origin.
            postTranslate(-safeSourceRect.left * scale, -safeSourceRect.top * scale)
        }

        val startedAt = SystemClock.elapsedRealtimeNanos()
        PdfReaderDiagnostics.nativePhase("native_render", "target=${targetWidth}x$targetHeight")
        // The flag is read in finally, so a failed render is recorded as ok=false while its
        // exception still propagates.
        var renderSucceeded = false
        try {
            page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            renderSucceeded = true
        } finally {
            val nativeRenderNanos = SystemClock.elapsedRealtimeNanos() - startedAt
            PdfReaderDiagnostics.nativePhase(
                "native_done",
                "ok=$renderSucceeded renderMs=${nativeRenderNanos / 1_000_000.0}",
                nativeRenderNanos
            )
            if (timing != null) {
                // Measured again after the diagnostics call, so this figure can be slightly larger
                // than nativeRenderNanos.
                val renderNanos = SystemClock.elapsedRealtimeNanos() - startedAt
                Log.i(
                    PDF_TIMING_LOG_TAG,
                    formatPdfPageRenderTiming(
                        timing.position,
                        timing.kind,
                        timing.gateWaitNanos,
                        renderNanos,
                        targetWidth,
                        targetHeight
                    )
                )
            }
        }
        return bitmap
    }

    private fun renderPage(
        page: PdfRenderer.Page,
        bitmapWidth: Int,
        bitmapHeight: Int,
        scale: Float,
        timing: PdfPageRenderTimingContext? = null
    ): Bitmap? {
        // Rejects empty sizes or a non-positive scale before any bitmap is allocated.
        if (bitmapWidth <= 0 || bitmapHeight <= 0 || scale <= 0f) return null
        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val matrix = Matrix().apply {
            // Scale only, with no translation: the whole page is drawn from the bitmap origin.
            setScale(scale, scale)
        }

        val startedAt = SystemClock.elapsedRealtimeNanos()
        PdfReaderDiagnostics.nativePhase("native_render", "target=${bitmapWidth}x$bitmapHeight")
        var renderSucceeded = false
        try {
            page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            renderSucceeded = true
        } finally {
            val nativeRenderNanos = SystemClock.elapsedRealtimeNanos() - startedAt
            PdfReaderDiagnostics.nativePhase(
                "native_done",
                "ok=$renderSucceeded renderMs=${nativeRenderNanos / 1_000_000.0}",
                nativeRenderNanos
            )
            if (timing != null) {
                val renderNanos = SystemClock.elapsedRealtimeNanos() - startedAt
                Log.i(
                    PDF_TIMING_LOG_TAG,
                    formatPdfPageRenderTiming(
                        timing.position,
                        timing.kind,
                        timing.gateWaitNanos,
                        renderNanos,
                        bitmapWidth,
                        bitmapHeight
                    )
                )
            }
        }
        return bitmap
    }

    // Opens the file read-only and closes the renderer, then the descriptor, on every path.
    private fun <T> withPdfRenderer(file: File, block: (PdfRenderer) -> T): T {
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        // If the file is not a readable PDF the constructor throws and the descriptor is closed
        // before rethrowing.
        val renderer = try {
            PdfRenderer(descriptor)
        } catch (e: Throwable) {
            descriptor.close()
            throw e
        }
        val result = try {
            block(renderer)
        } catch (e: Throwable) {
            renderer.close()
            descriptor.close()
            throw e
        }
        renderer.close()
        descriptor.close()
        return result
    }

    /**
     * Index 42 becomes pdf_page_000042; indices above 999999 simply get more digits, and
     * Locale.ROOT keeps the digits ASCII.
     */
    private fun pdfPageEntryName(index: Int): String =
        String.format(Locale.ROOT, "%s%06d", PDF_PAGE_ENTRY_PREFIX, index)

    private fun pdfPageIndex(entryName: String): Int? {
        if (!entryName.startsWith(PDF_PAGE_ENTRY_PREFIX)) return null
        // Any digit count parses, so pdf_page_7 and pdf_page_000007 both map to page 7; negative
        // or non-numeric suffixes give null.
        return entryName.removePrefix(PDF_PAGE_ENTRY_PREFIX).toIntOrNull()?.takeIf { it >= 0 }
    }

    /**
     * Keeps one descriptor and renderer open for its lifetime; the descriptor is opened first, and
     * the renderer factory also receives the descriptor's close action.
     */
    private class PdfReaderSession(file: File) : ArchiveReaderSession {
        private val pdfLifecycleGate = PdfRendererLifecycleGate()
        private val parcelFileDescriptor = ParcelFileDescriptor.open(
            file,
            ParcelFileDescriptor.MODE_READ_ONLY
        )
        private val pdfRenderer = createPdfRendererOrCloseDescriptor(
            { PdfRenderer(parcelFileDescriptor) },
            { parcelFileDescriptor.close() }
        )

        override fun isPdfSource(): Boolean = true

        /**
         * Opens the page only to read its width and height, closing it in finally even if that
         * read throws; gives null for a bad name or out-of-range page.
         */
        override fun readBounds(entryName: String): ArchiveReaderSessionBounds? {
            val pageIndex = pdfPageIndex(entryName) ?: return null
            // Diagnostics use one-based page numbers, while pageIndex stays zero-based.
            PdfReaderDiagnostics.nativePhase("bounds_wait", "page=${pageIndex + 1}")
            return pdfLifecycleGate.withOpenTimed(
                { gateWaitNanos ->
                    PdfReaderDiagnostics.nativePhase(
                        "bounds_open",
                        "gateWaitMs=${gateWaitNanos / 1_000_000.0}"
                    )
                }
            ) {
                if (pageIndex in 0 until pdfRenderer.pageCount) {
                    val page = pdfRenderer.openPage(pageIndex)
                    try {
                        ArchiveReaderSessionBounds(page.width, page.height)
                    } finally {
                        PdfReaderDiagnostics.nativePhase("native_close")
                        page.close()
                        PdfReaderDiagnostics.nativePhase("bounds_done")
                    }
                } else {
                    null
                }
            }
        }

        /**
         * Preview and full decode take the same WIDTH path, so they render identically; the height
         * argument of 0 is unused in that mode.
         */
        override fun decodePreviewForWidth(entryName: String, targetWidth: Int): Bitmap? =
            renderPage(entryName, targetWidth, 0, RenderMode.WIDTH)

        override fun decodeImageForWidth(entryName: String, targetWidth: Int): Bitmap? =
            renderPage(entryName, targetWidth, 0, RenderMode.WIDTH)

        /**
         * FIT_BOUNDS scales the page to fit inside targetWidth x targetHeight, with the width
         * still capped at 4096.
         */
        override fun decodeImageForPage(
            entryName: String,
            targetWidth: Int,
            targetHeight: Int
        ): Bitmap? = renderPage(entryName, targetWidth, targetHeight, RenderMode.FIT_BOUNDS)

        override fun decodeRegionForWidth(
            entryName: String,
            sourceRect: Rect,
            targetWidth: Int
        ): Bitmap? {
            val pageIndex = pdfPageIndex(entryName) ?: return null
            // The wait callback stores the measured gate wait here so the timing context built
            // inside the block can report it; it stays 0 if the callback never runs.
            var gateWaitNanos = 0L
            PdfReaderDiagnostics.nativePhase("native_wait", "page=${pageIndex + 1} kind=TILE")
            return pdfLifecycleGate.withOpenTimed(
                { waitNanos ->
                    gateWaitNanos = waitNanos
                    PdfReaderDiagnostics.nativePhase(
                        "native_open",
                        "gateWaitMs=${waitNanos / 1_000_000.0}"
                    )
                }
            ) {
                if (pageIndex in 0 until pdfRenderer.pageCount) {
                    val page = pdfRenderer.openPage(pageIndex)
                    try {
                        val timing = PdfPageRenderTimingContext(pageIndex, "TILE", gateWaitNanos)
                        renderPageRegion(page, sourceRect, targetWidth, timing)
                    } finally {
                        PdfReaderDiagnostics.nativePhase("native_close")
                        page.close()
                        PdfReaderDiagnostics.nativePhase("native_closed")
                    }
                } else {
                    null
                }
            }
        }

        /**
         * The renderer is closed before its descriptor, and the descriptor is closed even if
         * closing the renderer throws.
         */
        override fun close() {
            pdfLifecycleGate.close {
                try {
                    pdfRenderer.close()
                } finally {
                    parcelFileDescriptor.close()
                }
            }
        }

        /**
         * Shared by the width and fit-bounds decodes; the page is always closed after rendering,
         * and one page_operation log line is written in finally whether the result is a bitmap,
         * null or an exception.
         */
        private fun renderPage(entryName: String, targetWidth: Int, targetHeight: Int, mode: RenderMode): Bitmap? {
            val pageIndex = pdfPageIndex(entryName) ?: return null
            var gateWaitNanos = 0L
            val startedAt = SystemClock.elapsedRealtimeNanos()
            val pageNumber = pageIndex + 1
            PdfReaderDiagnostics.nativePhase("native_wait", "page=$pageNumber kind=${mode.name}")
            try {
                return pdfLifecycleGate.withOpenTimed(
                    { waitNanos ->
                        gateWaitNanos = waitNanos
                        PdfReaderDiagnostics.nativePhase(
                            "native_open",
                            "gateWaitMs=${waitNanos / 1_000_000.0}"
                        )
                    }
                ) {
                    if (pageIndex in 0 until pdfRenderer.pageCount) {
                        val page = pdfRenderer.openPage(pageIndex)
                        try {
                            val timing = PdfPageRenderTimingContext(pageIndex, mode.name, gateWaitNanos)
                            when (mode) {
                                RenderMode.WIDTH -> renderPageForWidth(page, targetWidth, timing)
                                RenderMode.FIT_BOUNDS -> renderPageFitBounds(page, targetWidth, targetHeight, timing)
                            }
                        } finally {
                            PdfReaderDiagnostics.nativePhase("native_close")
                            page.close()
                            PdfReaderDiagnostics.nativePhase("native_closed")
                        }
                    } else {
                        null
                    }
                }
            } finally {
                // Elapsed time spans the gate wait as well as opening, rendering and closing the
                // page.
                val elapsedNanos = SystemClock.elapsedRealtimeNanos() - startedAt
                Log.i(
                    PDF_TIMING_LOG_TAG,
                    buildString {
                        append("event=page_operation ")
                        append("page=").append(pageNumber).append(' ')
                        append("position=").append(pageIndex).append(' ')
                        append("kind=").append(mode.name).append(' ')
                        append("gateWaitMs=")
                            .append(String.format(Locale.ROOT, "%.1f", gateWaitNanos / 1_000_000.0))
                            .append(' ')
                        append("elapsedMs=")
                            .append(String.format(Locale.ROOT, "%.1f", elapsedNanos / 1_000_000.0))
                            .append(' ')
                        append("target=").append(targetWidth).append('x')
                        // Prints "?" when no height was requested, which is the case for WIDTH
                        // mode.
                        append(if (targetHeight > 0) targetHeight else "?")
                    }
                )
            }
        }

        /**
         * Selects the sizing rule in renderPage; the constant's name also appears as kind in
         * diagnostics and timing logs.
         */
        private enum class RenderMode {
            WIDTH,
            FIT_BOUNDS
        }
    }

}
