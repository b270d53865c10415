/*
 * Runs OCR on a page's detected text lines in parallel, with the semaphore capping how many run at
 * once. Each task crops a padded region around its line, recognizes it and writes the result back
 * onto the original line. A shared counter reports progress, and awaitAll makes the call return
 * only after every line is done.
 */
package com.example.comiclab.core.reader.translation

import android.graphics.Rect
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import li.joye.yakuyomi.engine.Ocr
import li.joye.yakuyomi.engine.Pt
import li.joye.yakuyomi.engine.TextLine

internal suspend fun recognizeLines(
    lines: List<TextLine>,
    semaphore: Semaphore,
    translation: SinglePageTranslation,
    w: Int,
    h: Int,
    source: TranslationPageSource,
    ocr: Ocr,
    progressLock: Any,
    completed: AtomicInteger
) = coroutineScope {
    lines.map { line ->
        async(Dispatchers.Default) {
            semaphore.withPermit {
                translation.checkCancelled()
                // Padded bounding box of the line, clamped to the page
                val pad = 24f
                val left = floor(line.quad.minOf { it.x } - pad).toInt().coerceAtLeast(0)
                val top = floor(line.quad.minOf { it.y } - pad).toInt().coerceAtLeast(0)
                val right = ceil(line.quad.maxOf { it.x } + pad).toInt().coerceAtMost(w)
                val bottom = ceil(line.quad.maxOf { it.y } + pad).toInt().coerceAtMost(h)
                val rect = Rect(left, top, right, bottom)
                // The area cap means 2000 by 2000 pixels passes and 2001 by 2000 throws; a line
                // lying wholly off the page gives zero width and also throws.
                require(rect.width() > 0 && rect.height() > 0 && rect.width().toLong() * rect.height() <= 4_000_000L) {
                    "OCR region exceeds memory budget"
                }
                // The source is shared by all tasks, so its decodes are done one at a time.
                val crop = synchronized(source) { source.decodeRegion(rect) }
                try {
                    // The quad is shifted into crop coordinates: point (130, 80) with the crop
                    // starting at (100, 50) becomes (30, 30).
                    val cropLine = TextLine(
                        line.quad.map { point -> Pt(point.x - rect.left, point.y - rect.top) },
                        line.score
                    )
                    ocr.recognize(
                        crop,
                        listOf(cropLine)
                    )
                    // Checking again after OCR means a cancelled run does not write its result
                    // onto the line.
                    translation.checkCancelled()
                    line.text = cropLine.text
                    line.direction = cropLine.direction
                    synchronized(progressLock) {
                        // Incrementing inside the lock keeps status counts in increasing order.
                        translation.status("ocr|${completed.incrementAndGet()}/${lines.size}")
                    }
                } finally {
                    // Frees the crop's bitmap even when OCR or a cancellation check throws.
                    crop.recycle()
                }
            }
        }
    }.awaitAll()
}
