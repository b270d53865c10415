/*
 * Groups recognised text lines into regions, one per speech bubble or caption. Two lines join when
 * they run the same way, have a similar thickness, overlap along their length and lie at most one
 * line thickness apart across it; joining is transitive (union-find). Horizontal lines are read
 * top to bottom and joined with spaces, vertical columns right to left and joined directly.
 */
package li.joye.yakuyomi.engine

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object Grouping {

    fun group(lines: List<TextLine>): List<TextRegion> {
        val boxes = lines.map { line ->
            floatArrayOf(line.quad.minOf { it.x }, line.quad.minOf { it.y }, line.quad.maxOf { it.x }, line.quad.maxOf { it.y })
        }
        val parent = IntArray(lines.size) { it }
        fun root(index: Int): Int {
            var i = index
            while (parent[i] != i) i = parent[i]
            return i
        }
        for (i in lines.indices) for (j in 0 until i) {
            if (lines[i].direction != lines[j].direction) continue
            val a = boxes[i]
            val b = boxes[j]
            val vertical = lines[i].direction == "v"
            // Thickness is the size across the line: the height of a row, the width of a column.
            val thicknessA = if (vertical) a[2] - a[0] else a[3] - a[1]
            val thicknessB = if (vertical) b[2] - b[0] else b[3] - b[1]
            if (max(thicknessA, thicknessB) > min(thicknessA, thicknessB) * 2f) continue
            // Overlap along the line and gap across it; a negative gap means the boxes touch.
            val overlap = if (vertical) min(a[3], b[3]) - max(a[1], b[1]) else min(a[2], b[2]) - max(a[0], b[0])
            val gap = if (vertical) max(a[0], b[0]) - min(a[2], b[2]) else max(a[1], b[1]) - min(a[3], b[3])
            if (overlap > 0f && gap <= max(thicknessA, thicknessB)) parent[root(i)] = root(j)
        }
        val groups = LinkedHashMap<Int, MutableList<Int>>()
        for (i in lines.indices) groups.getOrPut(root(i)) { mutableListOf() } += i
        return groups.values.map { members ->
            val vertical = lines[members.first()].direction == "v"
            // Reading order: rows from the top, columns from the right.
            val ordered = if (vertical) members.sortedByDescending { boxes[it][2] } else members.sortedBy { boxes[it][1] }
            region(ordered.map { lines[it] }, if (vertical) "v" else "h")
        }.sortedWith(compareBy({ it.y0 }, { -it.x1 }))
    }

    private fun region(lines: List<TextLine>, direction: String): TextRegion {
        // The angle is the mean slope of the lines' top edges (quads run top-left, top-right,
        // bottom-right, bottom-left), in degrees.
        val angle = lines.map { line ->
            Math.toDegrees(atan2((line.quad[1].y - line.quad[0].y).toDouble(), (line.quad[1].x - line.quad[0].x).toDouble()))
        }.average().toFloat()
        // The box size is measured in the region's own frame: every corner is turned back by the
        // angle before taking its extent.
        val radians = Math.toRadians(-angle.toDouble())
        val points = lines.flatMap { it.quad }
        val xs = points.map { (it.x * cos(radians) - it.y * sin(radians)).toFloat() }
        val ys = points.map { (it.x * sin(radians) + it.y * cos(radians)).toFloat() }
        return TextRegion(
            lines = lines,
            direction = direction,
            angle = angle,
            boxW = xs.max() - xs.min(),
            boxH = ys.max() - ys.min(),
            x0 = points.minOf { it.x },
            y0 = points.minOf { it.y },
            x1 = points.maxOf { it.x },
            y1 = points.maxOf { it.y },
            sourceText = lines.joinToString(if (direction == "v") "" else " ") { it.text.trim() },
        )
    }
}
