/*
 * Validates a page's dimensions for upscaling and divides it into a grid of tiles. Construction
 * enforces scale 2 to 4, sides of 1 to 16384, scaled sides of at most 32768 and a scaled area of
 * at most 40000000 pixels. It then derives the output size, the tile count and a free-space
 * estimate. tiles() lazily yields each tile with its own bounds and a context margin clamped to
 * the page.
 */
package com.example.comiclab.core.reader.enhance

internal class EnhancementPlan(
    private val width: Int,
    private val height: Int,
    private val tileSize: Int = 256,
    val scale: Int = 2,
) {
    init {
        require(scale in 2..4)
        require(width in 1..16384 && height in 1..16384 &&
            width.toLong() * scale <= 32768L &&
            height.toLong() * scale <= 32768L &&
            width.toLong() * height * scale * scale <= 40000000L
        ) { "Page exceeds the single-page enhancement limit" }
        require(tileSize in 32..256)
    }

    val outputWidth = width * scale
    val outputHeight = height * scale
    /**
     * Ceiling division on each axis: a 1000x700 page with 256-pixel tiles gives 4 columns times 3
     * rows, so 12 tiles.
     */
    val tileCount = ((width + tileSize - 1) / tileSize) *
        ((height + tileSize - 1) / tileSize)
    /**
     * Six bytes per output pixel plus 16 MiB; a 2000x1400 output needs 16800000 + 16777216 =
     * 33577216 bytes.
     */
    val requiredFreeBytes =
        outputWidth.toLong() * outputHeight * 6 + 16777216L

    // Tiles run row by row; each one reads 32 extra pixels of context on every side.
    fun tiles(): Sequence<EnhancementTile> = sequence {
        var top = 0
        while (top < height) {
            var left = 0
            while (left < width) {
                // Edge tiles are clipped to the page: for width 1000 the last column spans 768 to
                // 1000, and its input range runs from 736 to 1000.
                val right = minOf(left + tileSize, width)
                val bottom = minOf(top + tileSize, height)
                yield(
                    EnhancementTile(
                        left = left,
                        top = top,
                        right = right,
                        bottom = bottom,
                        inputLeft = maxOf(0, left - 32),
                        inputTop = maxOf(0, top - 32),
                        inputRight = minOf(width, right + 32),
                        inputBottom = minOf(height, bottom + 32),
                    ),
                )
                left += tileSize
            }
            top += tileSize
        }
    }
}
