package com.example.comiclab.core.archive

/**
 * Render timing metadata for a single page render.
 */
private data class PdfPageRenderTimingContext(
    val position: Int,
    val kind: String,
    val gateWaitNanos: Long,
)
