/*
 * Holds the bitmap width and height, in pixels, that PdfRenderSizePolicy chose for a page render.
 */
package com.example.comiclab.core.archive

internal data class PdfRenderSize(val width: Int, val height: Int)
