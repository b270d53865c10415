/*
 * Checks one page end to end: a page with two drawn text lines is packed into a comic ZIP,
 * analysed by process against the local translation service set up by the fixture, then drawn by
 * render. The analysis must hold a single block whose text the service tagged with the target
 * language. Its repair patches, laid over a copy of the page, must remove every dark pixel inside
 * the block's region. The rendered page must carry new ink there while a pixel far from the text
 * keeps its original colour.
 */
package com.example.comiclab.core.reader.translation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import com.example.comiclab.stubs.TranslationServer
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SinglePageTranslationTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Counts pixels with a red channel below 128 in the half-open rectangle [left, right) x [top,
     * bottom); the fixture's background has red 240 or 250, so only text ink falls under the
     * threshold.
     */
    private fun darkPixels(bitmap: Bitmap, left: Int, top: Int, right: Int, bottom: Int): Int {
        var count = 0
        for (y in top until bottom) for (x in left until right) if (Color.red(bitmap.getPixel(x, y)) < 128) count++
        return count
    }

    /**
     * `use` closes the server even when an assertion fails; install must run before process,
     * because TranslationSettingsStore.load reads back the settings it saves.
     */
    @Test
    fun pageTextIsErasedAndTheTranslationDrawn() = TranslationServer("stub-key").use { server ->
        TranslationTestFixture.install(context, server)
        val work = File(context.cacheDir, "page").apply { mkdirs() }
        // A 640x400 page whose lines have baselines at 120 + 40 = 160 and 160 + 60 = 220 and start
        // at x = 150, so the pixel (20, 20) checked at the end lies above and left of all text.
        val page = TranslationTestFixture.page(640, 400, 150f, 120f, listOf("HELLO THERE", "FRIEND ZONE"))
        val comic = TranslationTestFixture.comic(File(context.cacheDir, "comic.cbz"), listOf(page))
        val engine = SinglePageTranslation(context, AtomicBoolean()) {}

        // page01.png is the entry name comic() gives the first page, since index 0 is formatted as
        // %02d of index + 1.
        val analysis = engine.process(comic, "page01.png", work, TranslationSettingsStore.load(context), "English")
        // render returns a file, which is decoded back into a bitmap for the pixel checks.
        val rendered = BitmapFactory.decodeFile(engine.render(analysis, work, TranslationStyle()).path)

        // One block for both lines, its text marked by the service with the target language.
        assertEquals(1, analysis.blocks.size)
        val block = analysis.blocks.single()
        assertTrue(block.text, block.text.startsWith("[English] "))
        // The region's float bounds are truncated to ints, so the counted rectangle can differ
        // from the region by up to a pixel on each edge.
        val left = block.region.x0.toInt(); val top = block.region.y0.toInt()
        val right = block.region.x1.toInt(); val bottom = block.region.y1.toInt()
        // The repair patches alone leave no ink in the text area ...
        val repaired = page.copy(Bitmap.Config.ARGB_8888, true)
        // Each patch is decoded from its file and drawn at its own left/top offset on the mutable
        // copy, which gives the repaired page with no translated text on it.
        analysis.patches.forEach { Canvas(repaired).drawBitmap(BitmapFactory.decodeFile(it.file.path), it.left.toFloat(), it.top.toFloat(), null) }
        // Without real ink in the original region (over 500 dark pixels), a count of zero after
        // repair would prove nothing.
        assertTrue(darkPixels(page, left, top, right, bottom) > 500)
        assertEquals(0, darkPixels(repaired, left, top, right, bottom))
        // ... and the rendered page has the translation drawn there, the rest untouched.
        assertTrue(darkPixels(rendered, left, top, right, bottom) > 20)
        // A pixel outside the block must come through rendering unchanged.
        assertEquals(page.getPixel(20, 20), rendered.getPixel(20, 20))
    }
}
