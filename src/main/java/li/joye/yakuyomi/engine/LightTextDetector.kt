/*
 * Finds text-line boxes in a page bitmap and builds a white-on-black mask of the ink that belongs
 * to those boxes. A page goes through `detectPass` once for full lines and, optionally, a second
 * time for small square marks. The second pass ignores boxes the first pass already found, and the
 * two results are merged in `detect`. Each pass converts the page to gray, then thresholds every
 * pixel against the mean of its neighbourhood, taken from an integral image. It flood-fills the
 * foreground into components and joins components into rows or columns with a union-find. A group
 * survives only if it passes the shape, frame-edge and surrounding checks. `checkCancelled` is
 * called inside every long loop, so a caller can abort the pass by throwing from it.
 */
package li.joye.yakuyomi.engine

import android.graphics.Bitmap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Detects text lines by local luminance contrast: each pixel is compared with the mean of its
 * neighbourhood, foreground pixels are labelled into connected components, and components are
 * grouped into rows and columns. Boxes are only kept when they pass a set of shape and
 * surrounding checks.
 */
object LightTextDetector {

    /**
     * Checks only a thin ring around the box. The box qualifies when that ring is mostly
     * near-white or near-black ground, or, with [allowMidtones], mostly within two neighbouring
     * gray bands.
     */
    internal fun hasSimpleSurrounding(
        gray: IntArray, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int,
        allowMidtones: Boolean = false,
        strictBackground: Boolean = false,
    ): Boolean {
        // The ring width is 30% of the shorter box side, clamped to 3..12 pixels. A 40×20 box gets
        // 6, a 100×50 box gets 12 instead of 15, and a 5×5 box gets 3 instead of 2.
        val margin = (min(r - l, b - t) * 0.3f).roundToInt().coerceIn(3, 12)
        val x0 = max(0, l - margin); val y0 = max(0, t - margin)
        val x1 = min(w, r + margin); val y1 = min(h, b + margin)
        var bright = 0; var dark = 0; var total = 0
        val hist = IntArray(8)
        for (y in y0 until y1) for (x in x0 until x1) {
            // The box uses exclusive right and bottom edges, matching the `r`/`b` that
            // `detectPass` passes in.
            if (y in t until b && x in l until r) continue   // skip the box interior
            val v = gray[y * w + x]
            // A pixel can count toward `bright` or `dark` and still land in one of the eight
            // 32-wide bands; `v / 32` stays in 0..7 because gray values are 0..255.
            if (v >= 235) bright++; if (v <= 20) dark++
            hist[v / 32]++; total++
        }
        // Largest share held by two neighbouring 32-level gray bands.
        var midtones = 0
        // Example: bands 3 and 4 holding 90 and 70 of 200 ring pixels give a `midtones` value of
        // 160.
        for (i in 0 until 7) midtones = max(midtones, hist[i] + hist[i + 1])
        // With 200 ring pixels, the box needs 60 bright or dark pixels (80 when strict), or 150
        // pixels in two neighbouring bands when midtones are allowed. A box whose ring falls
        // entirely off the page has `total` 0 and is rejected.
        return total > 0 && (
            max(bright, dark) * 10 >= total * (if (strictBackground) 4 else 3) ||
                (allowMidtones && midtones * 4 >= total * 3))
    }

    fun detect(
        page: Bitmap,
        allowMidtones: Boolean = false,
        allowShort: Boolean = false,
        suppressContainedShort: Boolean = false,
        strictBackground: Boolean = false,
        checkCancelled: () -> Unit = {},
    ): Detection {
        // The first pass looks only for multi-component lines and may keep up to 400 of them.
        val first = detectPass(page, allowMidtones, shortOnly = false, exclude = emptyList(), maxLines = 400, suppressContainedShort = false, strictBackground, checkCancelled)
        // When the short pass is off or the budget is already used, the first result is returned
        // as is and its mask stays with the caller.
        if (!allowShort || first.lines.size >= 400) return first
        return try {
            // The short pass gets only the remaining line budget. It skips boxes that overlap
            // lines found in the first pass.
            val second = detectPass(page, allowMidtones, shortOnly = true, exclude = first.lines, maxLines = 400 - first.lines.size, suppressContainedShort, strictBackground, checkCancelled)
            try {
                val w = page.width; val h = page.height
                val a = IntArray(w * h)
                val b = IntArray(w * h)
                first.textMask.getPixels(a, 0, w, 0, 0, w, h)
                second.textMask.getPixels(b, 0, w, 0, 0, w, h)
                // Both masks hold only black or white pixels, so checking the low byte of the
                // second mask turns this loop into a union of the two masks.
                for (i in a.indices) if ((b[i] and 0xff) > 127) a[i] = 0xFFFFFFFF.toInt()
                // Each finally block recycles its intermediate mask whether the merge succeeds or
                // throws, so only this newly created bitmap reaches the caller.
                Detection(first.lines + second.lines, Bitmap.createBitmap(a, w, h, Bitmap.Config.ARGB_8888))
            } finally {
                second.textMask.recycle()
            }
        } finally {
            first.textMask.recycle()
        }
    }

    /**
     * Reports whether the box overlaps any existing line with an intersection-over-union of at
     * least 0.6, comparing against each line's axis-aligned bounds.
     */
    private fun similarBox(lines: List<TextLine>, l: Float, t: Float, r: Float, b: Float): Boolean {
        val area = (r - l) * (b - t)
        for (line in lines) {
            val ol = line.quad.minOf { it.x }; val ot = line.quad.minOf { it.y }
            val or = line.quad.maxOf { it.x }; val ob = line.quad.maxOf { it.y }
            // The intersection is 0 when the boxes don't meet on either axis. Example: two 10×10
            // boxes offset by 2 px in x share 80, out of a union of 120, giving 0.67, which counts
            // as a match.
            val inter = max(0f, min(r, or) - max(l, ol)) * max(0f, min(b, ob) - max(t, ot))
            val union = area + (or - ol) * (ob - ot) - inter
            if (union > 0f && inter / union >= 0.6f) return true
        }
        return false
    }

    /**
     * Reports whether at least 85% of the box lies inside a line no more than four times its area,
     * so small marks inside much larger lines still count as new.
     */
    private fun containedInComparableLine(lines: List<TextLine>, l: Float, t: Float, r: Float, b: Float): Boolean {
        val area = (r - l) * (b - t)
        if (area <= 0f) return false
        return lines.any { line ->
            val ol = line.quad.minOf { it.x }; val ot = line.quad.minOf { it.y }
            val or = line.quad.maxOf { it.x }; val ob = line.quad.maxOf { it.y }
            val lineArea = (or - ol) * (ob - ot)
            val inter = max(0f, min(r, or) - max(l, ol)) * max(0f, min(b, ob) - max(t, ot))
            lineArea <= area * 4f && inter >= area * 0.85f
        }
    }

    /**
     * Dark here means a gray value of 32 or below.
     */
    private fun isDark(gray: IntArray, w: Int, x: Int, y: Int) = gray[y * w + x] <= 32

    /**
     * Treats a box as lying on a frame or panel border when one of its outer rows or columns is at
     * least 75% dark.
     */
    private fun hasLongFrameEdge(gray: IntArray, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int): Boolean {
        // Rows are checked only when the box spans at least half the page width, and columns only
        // when it spans at least half the height, so short lines are never rejected here.
        if ((r - l) * 2 >= w) for (y in intArrayOf(t, b - 1)) {
            var dark = 0
            for (x in l until r) if (isDark(gray, w, x, y)) dark++
            if (dark * 4 >= (r - l) * 3) return true
        }
        if ((b - t) * 2 >= h) for (x in intArrayOf(l, r - 1)) {
            var dark = 0
            for (y in t until b) if (isDark(gray, w, x, y)) dark++
            if (dark * 4 >= (b - t) * 3) return true
        }
        return false
    }

    private fun detectPass(
        page: Bitmap, allowMidtones: Boolean, shortOnly: Boolean, exclude: List<TextLine>, maxLines: Int, suppressContainedShort: Boolean, strictBackground: Boolean,
        checkCancelled: () -> Unit,
    ): Detection {
        val w = page.width
        val h = page.height
        // Throws for an empty page or one above 4,000,000 pixels, which bounds the several
        // full-page arrays allocated below. A 2000×2000 page is still accepted.
        require(w > 0 && h > 0 && w.toLong() * h <= 4_000_000)
        val pixels = IntArray(w * h).also { page.getPixels(it, 0, w, 0, 0, w, h) }
        // Grayscale by luminance composited over white, so transparent pixels read as paper.
        val gray = IntArray(w * h)
        for (i in pixels.indices) {
            val p = pixels[i]
            val a = p ushr 24
            // The weights 77 + 150 + 29 sum to 256, so shifting right by 8 keeps luminance in
            // 0..255.
            val l = ((p shr 16 and 0xff) * 77 + (p shr 8 and 0xff) * 150 + (p and 0xff) * 29) shr 8
            // With alpha 0 the result is 255 (white), and with alpha 255 it is the plain
            // luminance.
            gray[i] = (l * a + 255 * (255 - a)) / 255
        }
        // An integral image for the local-mean threshold.
        val integral = LongArray((w + 1) * (h + 1))
        for (y in 0 until h) {
            checkCancelled()
            var row = 0L
            for (x in 0 until w) {
                row += gray[y * w + x]
                // The integral image has one extra zero row and column. Cell (y+1, x+1) holds the
                // sum of gray over rows 0..y and columns 0..x, so any window sum takes four
                // lookups.
                integral[(y + 1) * (w + 1) + (x + 1)] = integral[y * (w + 1) + (x + 1)] + row
            }
        }

        val lines = ArrayList<TextLine>()
        val mask = IntArray(w * h) { 0xFF000000.toInt() }
        // A dark-on-light pass and a light-on-dark pass.
        for (sign in intArrayOf(-1, 1)) {
            // A pixel is foreground when it differs from its window's mean by at least 24
            // in this pass's polarity.
            val halfWin = max(12, min(w, h) / 60)
            // The half-window is at least 12, giving a 25×25 window, and grows with the page: a
            // 1200-pixel short side gives 20, or 41×41. The window is clipped at page edges.
            val fg = BooleanArray(w * h)
            for (y in 0 until h) {
                checkCancelled()
                val y0 = max(0, y - halfWin); val y1 = min(h, y + halfWin + 1)
                for (x in 0 until w) {
                    val x0 = max(0, x - halfWin); val x1 = min(w, x + halfWin + 1)
                    val sum = integral[y1 * (w + 1) + x1] - integral[y0 * (w + 1) + x1] -
                        integral[y1 * (w + 1) + x0] + integral[y0 * (w + 1) + x0]
                    // Dividing by the clipped window area keeps the mean correct near borders.
                    val mean = (sum / ((x1 - x0) * (y1 - y0))).toInt()
                    // With `sign` −1, foreground is ink at least 24 darker than its surroundings;
                    // with `sign` 1, it is at least 24 lighter.
                    fg[y * w + x] = (gray[y * w + x] - mean) * sign >= 24
                }
            }

            // Connected components (8-neighbour flood fill).
            val labels = IntArray(w * h)
            // Each pixel is marked −1 as it is pushed, so it is pushed at most once and a stack of
            // `w * h` entries can't overflow.
            val stack = IntArray(w * h)
            val comps = ArrayList<Component>()
            var label = 0
            for (i in fg.indices) {
                if (i % w == 0) checkCancelled()
                if (!fg[i] || labels[i] != 0) continue
                label += 1
                stack[0] = i
                labels[i] = -1
                var sp = 1
                var area = 0
                var l = w; var t = h; var r = 0; var b = 0
                while (sp > 0) {
                    val p = stack[--sp]
                    val x = p % w; val y = p / w
                    // Labels start at 1, so a positive label means a pixel is assigned and 0 means
                    // it was never visited.
                    labels[p] = label
                    area += 1
                    if (area % 4096 == 0) checkCancelled()
                    l = min(l, x); r = max(r, x); t = min(t, y); b = max(b, y)
                    for (dy in -1..1) for (dx in -1..1) {
                        val nx = x + dx; val ny = y + dy
                        if (nx !in 0 until w || ny !in 0 until h) continue
                        val q = ny * w + nx
                        if (fg[q] && labels[q] == 0) { labels[q] = -1; stack[sp++] = q }
                    }
                }
                val gw = r - l + 1; val gh = b - t + 1
                // Drop specks and components too large to be a glyph.
                if (area < 3 || gw < 2 || gh < 3 || gw > w / 6 || gh > h / 6) continue
                // Components past 2500 still keep their labels but join no line, so their pixels
                // never reach the mask.
                if (comps.size >= 2500) continue   // bound the merge below on a busy page
                comps.add(Component(l, t, r, b, label, area))
            }
            // Labels of components that ended up in a kept line.
            val kept = BooleanArray(label + 1)

            // Group components into lines: first horizontal rows (aligned vertical centres,
            // similar heights), then vertical columns (aligned horizontal centres, similar widths).
            for (horizontal in booleanArrayOf(true, false)) {
                // A fresh union-find is built for each orientation, so one component can belong to
                // both a row and a column.
                val dsu = IntArray(comps.size) { it }
                fun root(x: Int): Int {
                    var i = x
                    while (dsu[i] != i) i = dsu[i]
                    return i
                }
                for (i in comps.indices) {
                    checkCancelled()
                    val a = comps[i]
                    for (j in 0 until i) {
                        val c = comps[j]
                        val ok = if (horizontal) {
                            // These are doubled centres, so the test keeps the two centres within
                            // half the taller height. Example: heights 20 and 14 pass the size
                            // test (20 ≤ 28), need centres within 10 px, and allow a horizontal
                            // gap of up to 30 px.
                            val ca = a.top + a.bottom; val cc = c.top + c.bottom
                            abs(ca - cc) <= maxOf(a.h, c.h) &&
                                maxOf(a.h, c.h) <= minOf(a.h, c.h) * 2 &&
                                // Allow a gap of up to 1.5 glyph heights.
                                max(a.left, c.left) - min(a.right, c.right) <= maxOf(a.h, c.h) * 1.5
                        } else {
                            // Columns use the same rule with widths, but allow a vertical gap of
                            // up to two widths. When the components overlap, the gap is negative.
                            val ca = a.left + a.right; val cc = c.left + c.right
                            abs(ca - cc) <= maxOf(a.w, c.w) &&
                                maxOf(a.w, c.w) <= minOf(a.w, c.w) * 2 &&
                                max(a.top, c.top) - min(a.bottom, c.bottom) <= maxOf(a.w, c.w) * 2
                        }
                        // Pointing one root at the other merges the two groups; `root` follows
                        // parent links until it reaches a self-parent.
                        if (ok) dsu[root(i)] = root(j)
                    }
                }
                val groups = LinkedHashMap<Int, ArrayList<Int>>()
                // Groups are keyed by root and listed in order of their first component.
                for (i in comps.indices) groups.getOrPut(root(i)) { ArrayList() } += i
                // An ordinary line needs at least three components; a short mark may be one.
                for (members in groups.values) if (members.size >= (if (shortOnly) 1 else 3) && lines.size < maxLines) {
                    val cs = members.map { comps[it] }
                    // The group's bounding box, clipped to the page.
                    val l = cs.minOf { it.left }.toFloat(); val t = cs.minOf { it.top }.toFloat()
                    // The right and bottom edges are made exclusive, so the box covers its last
                    // pixel.
                    val r = min(w, cs.maxOf { it.right } + 1).toFloat()
                    val b = min(h, cs.maxOf { it.bottom } + 1).toFloat()
                    if (shortOnly) {
                        val bw = r - l; val bh = b - t
                        if (min(bw, bh) < 6f) continue
                        // A short mark must be small and close to square.
                        if (max(bw, bh) > max(24f, min(w, h) / 8f) || max(bw / bh, bh / bw) >= 1.35f) continue
                        // Example: a 20×16 box with 100 ink pixels has density 0.31, inside the
                        // allowed 0.08..0.75.
                        val ink = cs.sumOf { it.pixels }
                        val density = ink / (bw * bh)
                        if (density !in 0.08f..0.75f) continue
                        // Skip a box that largely overlaps a line already found.
                        if (similarBox(exclude, l, t, r, b) || similarBox(lines, l, t, r, b)) continue
                        // Optionally skip a box that sits inside a comparable existing line.
                        if (suppressContainedShort && containedInComparableLine(exclude, l, t, r, b)) continue
                    } else if (if (horizontal) (r - l) < (b - t) * 1.35f else (b - t) < (r - l) * 1.35f) continue
                    // An ordinary line must also be at least 1.35 times longer than it is thick in
                    // its own direction.
                    val thickness = if (horizontal) cs.maxOf { it.h } else cs.maxOf { it.w }
                    val span = if (horizontal) b - t else r - l
                    // This rejects groups stacked over several rows. With glyphs at most 20 px
                    // tall, a row box 60 px tall exceeds 50 and is dropped.
                    if (span > thickness * 2.5f) continue
                    // An ordinary line must not lie on a long dark frame edge; short marks skip
                    // this check.
                    if (!shortOnly && hasLongFrameEdge(gray, w, h, l.toInt(), t.toInt(), r.toInt(), b.toInt())) continue
                    if (!hasSimpleSurrounding(gray, w, h, l.toInt(), t.toInt(), r.toInt(), b.toInt(), allowMidtones, strictBackground)) continue
                    // The quad runs top-left, top-right, bottom-right, bottom-left.
                    lines.add(TextLine(listOf(Pt(l, t), Pt(r, t), Pt(r, b), Pt(l, b)), 1f))
                    for (i in members) kept[comps[i].label] = true
                }
            }
            // Every pixel of a component in a kept line goes into the text mask.
            for (i in labels.indices) if (labels[i] > 0 && kept[labels[i]]) mask[i] = 0xFFFFFFFF.toInt()
        }
        // `lines` and `mask` collect results across both polarities and both orientations, and the
        // `maxLines` cap applies to their combined count.
        return Detection(lines, Bitmap.createBitmap(mask, w, h, Bitmap.Config.ARGB_8888))
    }

    /**
     * The edges are inclusive pixel coordinates, so a one-pixel component has `w` and `h` of 1.
     * `pixels` is the component's foreground area.
     */
    private data class Component(val left: Int, val top: Int, val right: Int, val bottom: Int, val label: Int, val pixels: Int) {
        val w: Int get() = right - left + 1
        val h: Int get() = bottom - top + 1
    }
}
