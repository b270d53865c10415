package li.joye.yakuyomi.engine

import org.junit.Assert.assertEquals
import org.junit.Test

class GroupingTest {
    private fun line(l: Float, t: Float, r: Float, b: Float, text: String, direction: String = "h") =
        TextLine(listOf(Pt(l, t), Pt(r, t), Pt(r, b), Pt(l, b)), 1f).also { it.text = text; it.direction = direction }

    @Test
    fun nearbyLinesFormOneRegionInReadingOrder() {
        val regions = Grouping.group(
            listOf(
                line(100f, 140f, 260f, 170f, "second"),
                line(90f, 100f, 270f, 130f, "first"),
                line(600f, 100f, 700f, 130f, "elsewhere"),
                // Two vertical columns side by side, read right to left.
                line(300f, 300f, 330f, 500f, "left", "v"),
                line(340f, 300f, 370f, 480f, "right", "v"),
            ),
        )

        // Regions at the same height are ordered right to left, as manga reads.
        assertEquals(listOf("elsewhere", "first second", "rightleft"), regions.map { it.sourceText })
        assertEquals(listOf(90f, 100f, 270f, 170f), regions[1].let { listOf(it.x0, it.y0, it.x1, it.y1) })
        assertEquals("v", regions[2].direction)
    }
}
