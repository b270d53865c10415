/*
 * A group of recognised lines that read as one block (one speech bubble or caption): its lines in
 * reading order, its direction ("h" or "v"), its rotation in degrees, the size of its box in its
 * own rotated frame, its axis-aligned bounds in page pixels and its joined source text.
 */
package li.joye.yakuyomi.engine

class TextRegion(
    val lines: List<TextLine>,
    val direction: String,
    val angle: Float,
    val boxW: Float,
    val boxH: Float,
    val x0: Float,
    val y0: Float,
    val x1: Float,
    val y1: Float,
    val sourceText: String,
)
