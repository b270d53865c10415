/*
 * Splits a page into full-width horizontal strips small enough to decode one at a time. Strip
 * height is the tightest of three budgets (display height, source pixels, decoded pixels), then
 * floored at a minimum. Strips come back top to bottom with consecutive indices and together cover
 * rows 0 to sourceHeight exactly.
 */
package com.example.comiclab.ui.reader.manga.page

import android.graphics.Rect
import kotlin.math.roundToInt

private const val PDF_TILE_MIN_SOURCE_HEIGHT = 128
private const val TILE_MAX_DECODED_PIXELS = 4_000_000L
private const val TILE_MAX_DISPLAY_HEIGHT = 2400
private const val TILE_MAX_SOURCE_PIXELS = 4_000_000
private const val TILE_MIN_SOURCE_HEIGHT = 512

fun buildPageTiles(
    sourceWidth: Int,
    sourceHeight: Int,
    imageWidth: Int,
    tileDecodeWidth: Int,
    isPdfSource: Boolean
): List<PageTile> {
    // Tile height is bounded by the displayed height, the source pixel budget and the decoded pixel budget.
    val displayTileHeight = (sourceWidth * TILE_MAX_DISPLAY_HEIGHT.toFloat() / imageWidth)
        .roundToInt()
    val memoryTileHeight = TILE_MAX_SOURCE_PIXELS / sourceWidth.coerceAtLeast(1)
    val sourceTileHeight = memoryTileHeight.coerceAtLeast(TILE_MIN_SOURCE_HEIGHT)
    // Decoded pixels per strip are tileDecodeWidth squared times height over sourceWidth;
    // sourceWidth 2000 at decode width 1000 allows 4,000,000*2000/1,000,000 = 8000 rows.
    val decodeTileHeight = if (tileDecodeWidth > 0 && sourceWidth > 0) {
        (TILE_MAX_DECODED_PIXELS * sourceWidth.toFloat() / (tileDecodeWidth * tileDecodeWidth.toFloat())).roundToInt()
    } else {
        sourceTileHeight
    }
    val minTileHeight = if (isPdfSource) PDF_TILE_MIN_SOURCE_HEIGHT else TILE_MIN_SOURCE_HEIGHT
    // The floor is applied last, so it overrides every budget; PDF sources allow thinner strips.
    val tileHeight = minOf(displayTileHeight, sourceTileHeight, decodeTileHeight)
        .coerceAtLeast(minTileHeight)

    val tiles = mutableListOf<PageTile>()
    var top = 0
    var index = 0
    while (top < sourceHeight) {
        // The final strip is clipped to sourceHeight and may be shorter; sourceHeight of 0 or less
        // yields no tiles.
        val bottom = (top + tileHeight).coerceAtMost(sourceHeight)
        tiles += PageTile(
            index = index,
            sourceRect = Rect(0, top, sourceWidth, bottom)
        )
        index += 1
        top = bottom
    }
    return tiles
}
