/*
 * STAND-IN for the ncnn OCR network (a 48 px CTC recogniser run by a native library that cannot be
 * had here). Without its model it cannot read text: for each line it returns a plain placeholder
 * computed from the crop, saying that no OCR model ran and giving the line's size in pixels, and
 * sets the direction from the line's shape (taller than wide = vertical "v").
 */
package li.joye.yakuyomi.engine

import android.graphics.Bitmap
import java.io.File
import kotlin.math.roundToInt

class Ocr(modelParamPath: String, private val dictionary: List<String>, private val config: OcrConfig) : AutoCloseable {
    init {
        val bin = File(modelParamPath.removeSuffix(".param") + ".bin")
        check(File(modelParamPath).isFile && bin.isFile) { "Cannot load OCR model" }
        require(dictionary.isNotEmpty()) { "Empty OCR alphabet" }
    }

    /** Fills [TextLine.text] and [TextLine.direction] of each line, whose quad is in [page] pixels. */
    fun recognize(page: Bitmap, lines: List<TextLine>) {
        for (line in lines) {
            val width = (line.quad.maxOf { it.x } - line.quad.minOf { it.x }).coerceIn(0f, page.width.toFloat())
            val height = (line.quad.maxOf { it.y } - line.quad.minOf { it.y }).coerceIn(0f, page.height.toFloat())
            line.direction = if (height > width) "v" else "h"
            line.text = "(no OCR model: text line ${width.roundToInt()}x${height.roundToInt()} px)"
        }
    }

    override fun close() = Unit
}
