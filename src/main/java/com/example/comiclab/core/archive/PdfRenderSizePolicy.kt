/*
 * Computes a bitmap size for rendering a page by scaling the page uniformly to fit a target width,
 * a width cap, a height cap and a pixel budget, and returns null for non-positive inputs.
 */
package com.example.comiclab.core.archive

import kotlin.math.sqrt

/**
 * ページサイズから安全な表示用解像度を計算する。
 */
internal object PdfRenderSizePolicy {

    const val MAX_RENDER_WIDTH = 4096
    const val MAX_PREVIEW_HEIGHT = 4096
    const val MAX_PREVIEW_PIXELS = 2_000_000L

    /**
     * 指定の幅・高さとピクセル総数を超えないよう縮小しながら、
     * 実際に描画するサイズを計算する。計算できない場合は null を返す。
     */
    fun calculatePreviewSize(
        pageWidth: Int,
        pageHeight: Int,
        targetWidth: Int,
        maxWidth: Int,
        maxHeight: Int,
        maxPixels: Long,
    ): PdfRenderSize? {
        if (
            pageWidth <= 0 ||
            pageHeight <= 0 ||
            targetWidth <= 0 ||
            maxWidth <= 0 ||
            maxHeight <= 0 ||
            maxPixels <= 0L
        ) {
            return null
        }

        val widthLimit = minOf(targetWidth, maxWidth).coerceAtLeast(1)
        // This is the scale at which the page area equals maxPixels; e.g. a 1000x2000 page with a
        // budget of 2,000,000 gives sqrt(1) = 1.0.
        val pixelScale = sqrt(maxPixels.toDouble() / (pageWidth.toDouble() * pageHeight.toDouble()))
        val scale = minOf(
            widthLimit.toDouble() / pageWidth.toDouble(),
            maxHeight.toDouble() / pageHeight.toDouble(),
            pixelScale,
        )
        if (!scale.isFinite() || scale <= 0.0) return null

        // Truncation plus coerceIn keeps each side between 1 and its cap, even for very thin
        // pages.
        var renderWidth = (pageWidth.toDouble() * scale).toInt().coerceIn(1, widthLimit)
        var renderHeight = (pageHeight.toDouble() * scale).toInt().coerceIn(1, maxHeight)

        // Raising a side to 1 can push the area back over budget, so height and then width are
        // trimmed; e.g. a 10000x1 page with maxPixels 5 scales to 223x1, and width is then cut to
        // 5.
        if (renderWidth.toLong() * renderHeight.toLong() > maxPixels) {
            renderHeight = renderHeight.coerceAtMost(
                (maxPixels / renderWidth.toLong()).coerceAtLeast(1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            )
        }
        if (renderWidth.toLong() * renderHeight.toLong() > maxPixels) {
            renderWidth = renderWidth.coerceAtMost(
                (maxPixels / renderHeight.toLong()).coerceAtLeast(1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            )
        }

        return PdfRenderSize(renderWidth, renderHeight)
    }
}
