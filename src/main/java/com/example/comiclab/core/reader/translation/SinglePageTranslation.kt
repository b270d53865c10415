/*
 * Turns one comic page image into a translated page in two calls that share a working directory.
 * process extracts and checks the page, finds text lines on a downscaled copy, recognises each
 * line, groups the lines into blocks and translates them, reusing a signature-keyed JSON cache. It
 * then erases the text by filling flat backgrounds or running the inpaint network over windows,
 * and writes each repaired window as a numbered PNG patch. render takes the resulting
 * TranslationAnalysis and paints the page strip by strip, with patches and laid-out translations
 * on top. It streams raw RGB to disk and encodes it to a PNG, polling the shared cancelled flag
 * between steps.
 */
package com.example.comiclab.core.reader.translation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AtomicFile
import android.util.Log
import com.example.comiclab.ComicArchive
import com.example.comiclab.core.reader.enhance.StreamingRgbPng
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import li.joye.yakuyomi.engine.Detector
import li.joye.yakuyomi.engine.Grouping
import li.joye.yakuyomi.engine.NcnnBackend
import li.joye.yakuyomi.engine.Ocr
import li.joye.yakuyomi.engine.OcrConfig
import li.joye.yakuyomi.engine.Pt
import li.joye.yakuyomi.engine.TextLine
import li.joye.yakuyomi.engine.TextRegion
import org.json.JSONArray
import org.json.JSONObject

/**
 * The cancelled flag is shared with the caller and checked between stages and inside every
 * parallel task. status receives progress keys such as "detect" or "ocr|3/12". inpaintThreads,
 * inpaintWinograd and inpaintSgemm are passed only to the inpaint network's creation.
 */
class SinglePageTranslation(
    private val context: Context,
    private val cancelled: AtomicBoolean,
    private val ocrConcurrency: Int,
    private val inpaintConcurrency: Int,
    private val inpaintThreads: Int,
    private val inpaintWinograd: Boolean,
    private val inpaintSgemm: Boolean,
    internal val status: (String) -> Unit,
) {
    /**
     * Uses the default OCR and inpaint concurrency and thread count, and leaves both Winograd and
     * sgemm off.
     */
    constructor(context: Context, cancelled: AtomicBoolean, status: (String) -> Unit) : this(
        context,
        cancelled,
        DEFAULT_OCR_CONCURRENCY,
        DEFAULT_INPAINT_CONCURRENCY,
        DEFAULT_INPAINT_THREADS,
        false,
        false,
        status,
    )

    /**
     * Same as the shortest constructor, but the caller picks the OCR concurrency.
     */
    constructor(context: Context, cancelled: AtomicBoolean, ocrConcurrency: Int, status: (String) -> Unit) : this(
        context,
        cancelled,
        ocrConcurrency,
        DEFAULT_INPAINT_CONCURRENCY,
        DEFAULT_INPAINT_THREADS,
        false,
        false,
        status,
    )

    /**
     * Lets the caller pick both concurrency limits and keeps the default inpaint thread count.
     */
    constructor(
        context: Context,
        cancelled: AtomicBoolean,
        ocrConcurrency: Int,
        inpaintConcurrency: Int,
        status: (String) -> Unit,
    ) : this(
        context,
        cancelled,
        ocrConcurrency,
        inpaintConcurrency,
        DEFAULT_INPAINT_THREADS,
        false,
        false,
        status,
    )

    /**
     * Lets the caller pick every limit except the Winograd and sgemm switches, which stay off.
     */
    constructor(
        context: Context,
        cancelled: AtomicBoolean,
        ocrConcurrency: Int,
        inpaintConcurrency: Int,
        inpaintThreads: Int,
        status: (String) -> Unit,
    ) : this(
        context,
        cancelled,
        ocrConcurrency,
        inpaintConcurrency,
        inpaintThreads,
        false,
        false,
        status,
    )

    /**
     * bounds is the drawing's axis-aligned extent in full-page coordinates, which render uses to
     * skip strips it cannot touch. draw expects a canvas already shifted so that page coordinates
     * apply.
     */
    private class TextDrawing(val bounds: RectF, val draw: (Canvas) -> Unit)

    /**
     * Delegates the check to TranslationModels with this instance's shared flag.
     */
    internal fun checkCancelled() = TranslationModels.checkCancelled(cancelled)

    /**
     * Zero means the inpaint network is not loaded. process releases it after the repair stage
     * only if it was created.
     */
    private var aot = 0L
    private val aotLock = Any()

    /**
     * The inpaint network is loaded lazily, once, by the first window that needs it.
     */
    internal fun aotHandle(models: File): Long = synchronized(aotLock) {
        if (aot == 0L) {
            aot = NcnnBackend.createNetEx(
                File(models, "mit_aot_fixed512.ncnn.param").path,
                File(models, "mit_aot_fixed512.ncnn.bin").path,
                inpaintThreads,
                true,
                true,
                inpaintWinograd,
                inpaintSgemm,
            )
        }
        // If creation returned zero, this throws, and later callers retry creation and
        // throw again.
        check(aot != 0L) { "Cannot load inpaint model" }
        aot
    }

    init {
        // With the companion limits, OCR and inpaint concurrency must each be 1 to 4 and threads 1
        // to 2. Any value outside these ranges fails at construction, before any work starts.
        require(ocrConcurrency in 1..MAX_OCR_CONCURRENCY)
        require(inpaintConcurrency in 1..MAX_INPAINT_CONCURRENCY)
        require(inpaintThreads in 1..MAX_INPAINT_THREADS)
    }

    /**
     * translate is injectable and receives the settings, the block texts in order, the target
     * language and the cancel flag. A non-null modelDirectory skips model download, and a non-null
     * preparedSource skips extraction from the archive.
     */
    fun process(
        archive: File,
        entry: String,
        directory: File,
        settings: TranslationSettings,
        language: String,
        translate: (TranslationSettings, List<String>, String, AtomicBoolean) -> List<String> =
            TranslationApi::translate,
        modelDirectory: File? = null,
        preparedSource: File? = null,
    ): TranslationAnalysis {
        checkCancelled()
        require(!ComicArchive.isPdf(archive)) { "PDF translation is not supported yet" }
        require(TranslationPageSource.supportsEntry(entry)) { "Image format is not supported for translation" }
        // When no model directory is given, models are ensured first, and their progress is
        // reported with a "models|" prefix.
        val models = modelDirectory ?: TranslationModels.ensure(context, cancelled) { status("models|$it") }
        check(NcnnBackend.available) { "Native translation runtime unavailable" }
        status("extract")
        // The extension is copied from the entry name, or "img" when it has no dot. So
        // "ch1/07.webp" becomes "source.webp" and "cover" becomes "source.img".
        val source = preparedSource
            ?: File(
                directory,
                "source.${entry.substringAfterLast('.', "img")}",
            ).also { check(ComicArchive.extractImageEntryToFile(archive, entry, it)) { "Could not extract source page" } }
        // Checked for both paths, so a prepared source that is missing or empty is rejected the
        // same way as a failed extraction.
        check(source.isFile && source.length() > 0L) { "Could not extract source page" }
        // inJustDecodeBounds fills only outWidth and outHeight without allocating pixels, so
        // oversized pages are rejected cheaply.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .also { BitmapFactory.decodeFile(source.path, it) }
        // Each side must be 32 to 16384 pixels and the area at most 80 million. For example,
        // 8000×10000 passes exactly, while 10000×10000 fails.
        require(
            bounds.outWidth in 32..16_384 &&
                bounds.outHeight in 32..16_384 &&
                bounds.outWidth.toLong() * bounds.outHeight <= 80_000_000,
        ) { "Page dimensions exceed translation limit" }
        // Requires 64 MiB plus 6 bytes per pixel of free space. A 2000×3000 page needs 67,108,864
        // + 36,000,000 bytes.
        require(
            directory.usableSpace > 64L * 1024 * 1024 +
                bounds.outWidth.toLong() * bounds.outHeight * 6,
        ) { "Insufficient working storage" }
        // From here on, width and height come from TranslationPageSource, and its orientation is
        // passed through unchanged into the analysis.
        val pageSource = TranslationPageSource(source)
        val width = pageSource.width
        val height = pageSource.height
        val rotation = pageSource.orientation
        // The detection mask outlives the detection step because localMask reads it for every
        // repair window. It is recycled only in the outermost finally.
        var mask: Bitmap? = null
        try {
            status("detect")
            checkCancelled()
            // Halve the detection input until its longer side is at most 1536 pixels.
            var sample = 1
            // For a 5000-pixel side, 5000 and 2500 both exceed 1536, so the loop stops at sample 4
            // (1250 pixels).
            while (maxOf(width, height) / sample > 1_536) sample *= 2
            val small = pageSource.decodeRegion(Rect(0, 0, width, height), sample)
            val xScale: Float
            val yScale: Float
            // The scale vals are assigned inside the try. Kotlin allows this because they are
            // assigned exactly once before use.
            val lines = try {
                val detection = Detector(File(models, "dbnet_detect.ncnn.param").path)
                    .use { it.detect(small) }
                mask = detection.textMask
                // The scales are taken from the decoded bitmap's real size rather than from
                // sample. A 5000-pixel width decoded to 1250 gives exactly 4.0.
                xScale = width.toFloat() / small.width
                yScale = height.toFloat() / small.height
                // Every quad corner is mapped back to full-page coordinates. Later crops and
                // region boxes are all in page pixels.
                detection.lines.map { line ->
                    TextLine(line.quad.map { point -> Pt(point.x * xScale, point.y * yScale) }, line.score)
                }
            } finally {
                // The downscaled page is recycled even when detection throws. The mask stays
                // referenced through mask.
                small.recycle()
            }
            checkCancelled()
            // The limit of 400 lines bounds the number of OCR tasks launched for one page.
            require(lines.isNotEmpty()) { "No text detected" }
            require(lines.size <= 400) { "Too many text regions for a single page" }
            // The OCR alphabet is read from assets, one symbol per line, and handed to the
            // recogniser in that order.
            val alphabet = context.assets.open("translation/alphabet-all-v5.txt")
                .bufferedReader().use { it.readLines() }
            Ocr(
                File(models, "ocr_48px_ctc.ncnn.param").path,
                alphabet,
                OcrConfig(),
            ).use { ocr ->
                // Counts finished lines, so the "ocr|n/total" reports rise monotonically even when
                // tasks finish out of order.
                val completed = AtomicInteger()
                status("ocr|0/${lines.size}")
                // recognizeLines runs every line on Dispatchers.Default, at most ocrConcurrency at
                // a time.
                runBlocking {
                    recognizeLines(lines, Semaphore(ocrConcurrency), this@SinglePageTranslation, width, height, pageSource, ocr, progressLock = Any(), completed)
                }
            }
            // Lines that recognised as blank are dropped before grouping, so they never become
            // blocks or translation inputs.
            val grouped = Grouping.group(lines.filter { it.text.isNotBlank() })
            // The page must yield between 1 and 200 blocks. Either limit fails the whole page.
            require(grouped.isNotEmpty() && grouped.size <= 200) { "No readable text, or too many dialogue blocks" }
            status("translate")
            checkCancelled()
            val sources = grouped.map { it.sourceText }
            // The signature is a lowercase hex SHA-256 of a JSON array of endpoint address, model,
            // language and every source text. A change in any of them, or in block order, misses
            // the cache.
            val signature = MessageDigest.getInstance("SHA-256")
                .digest(
                    JSONArray(
                        listOf(settings.address, settings.model, language) + sources,
                    ).toString().toByteArray(),
                ).joinToString("") { "%02x".format(it) }
            val cache = File(directory, "translations.json")
            // A missing or malformed cache file gives null, which leads to a fresh translation.
            val cached = runCatching { JSONObject(cache.readText()) }.getOrNull()
            // Cached text is used only when the signature matches and parseTranslations accepts
            // the stored blocks for exactly grouped.size entries. Otherwise translate is called
            // and its result overwrites the cache.
            val translations = cached
                ?.takeIf { it.optString("signature") == signature }
                ?.let {
                    runCatching {
                        TranslationPolicy.parseTranslations(it.getString("blocks"), grouped.size)
                    }.getOrNull()
                }
                ?: translate(settings, sources, language, cancelled).also { result ->
                    val blockArray = JSONArray()
                    result.forEachIndexed { index, text ->
                        blockArray.put(JSONObject().put("id", index + 1).put("text", text))
                    }
                    // AtomicFile writes to a side file and replaces the cache only in finishWrite.
                    // When the write throws, moved stays false and failWrite discards the partial
                    // data.
                    val atomicCache = AtomicFile(cache)
                    val stream = atomicCache.startWrite()
                    var moved = false
                    try {
                        stream.write(
                            JSONObject()
                                .put("signature", signature)
                                .put("blocks", blockArray.toString())
                                .toString()
                                .toByteArray(),
                        )
                        atomicCache.finishWrite(stream)
                        moved = true
                    } finally {
                        if (!moved) atomicCache.failWrite(stream)
                    }
                }
            checkCancelled()
            // Translations are paired with blocks by position, so the translator's output order
            // must match sources.
            val blocks = grouped.mapIndexed { index, region ->
                TranslationBlock(region, translations[index])
            }
            // Patches left by an earlier run are deleted, because patch files are numbered by
            // repair task from 0 and every surviving patch file must belong to this analysis.
            directory.listFiles { _, candidate -> candidate.matches(Regex("patch-[0-9]+\\.png")) }
                ?.forEach { it.delete() }
            val repairTasks = mutableListOf<RepairTask>()
            blocks.forEachIndexed { index, block ->
                val region = block.region
                // Each block's box is grown by 28 pixels and clamped to the page. A region
                // starting at x 50 gets left 22, and one at x 10 gets left 0.
                val padding = 28f
                val left = floor(region.x0 - padding).toInt().coerceIn(0, width - 1)
                val top = floor(region.y0 - padding).toInt().coerceIn(0, height - 1)
                val right = ceil(region.x1 + padding).toInt().coerceIn(left + 1, width)
                val bottom = ceil(region.y1 + padding).toInt().coerceIn(top + 1, height)
                // TranslationPolicy.windows splits the padded box into windows. Each window
                // becomes its own task that remembers its block index and region.
                TranslationPolicy.windows(width, height, left, top, right, bottom).forEach { window ->
                    repairTasks += RepairTask(index, region, window)
                }
            }
            val aotCalls = AtomicInteger()
            // The timing counters sum nanoseconds across concurrent tasks, so their totals can
            // exceed wall-clock time.
            val setupNanos = AtomicLong()
            val inputNanos = AtomicLong()
            val inferenceNanos = AtomicLong()
            val outputNanos = AtomicLong()
            val patchNanos = AtomicLong()
            val repairedPatches = try {
                status("inpaint|0/${repairTasks.size}")
                // processResults runs every window on Dispatchers.Default, at most
                // inpaintConcurrency at a time, and writes only each window core's masked pixels.
                val results = runBlocking {
                    processResults(
                        repairTasks, Semaphore(inpaintConcurrency), pageSource, checkNotNull(mask), width, height,
                        setupNanos, aotCalls, inputNanos, inferenceNanos, outputNanos, directory, patchNanos,
                        progressLock = Any(), models, completed = AtomicInteger(),
                    )
                }
                // awaitAll keeps task order, so results line up with repairTasks. A single dark
                // window marks its whole block dark, which later switches to white text.
                results.forEachIndexed { index, result ->
                    if (result.darkBackground) blocks[repairTasks[index].blockIndex].darkBackground = true
                }
                results.mapNotNull { it.patch }
            } finally {
                // The native network is released whether repair succeeds, fails or is cancelled.
                synchronized(aotLock) {
                    if (aot != 0L) NcnnBackend.releaseNet(aot)
                    aot = 0L
                }
            }
            return TranslationAnalysis(
                source,
                width,
                height,
                rotation,
                blocks,
                repairedPatches,
                inpaintCalls = aotCalls.get(),
                repairTiming = RepairTiming(
                    setupNanos.get(),
                    inputNanos.get(),
                    inferenceNanos.get(),
                    outputNanos.get(),
                    patchNanos.get(),
                ),
            )
        } finally {
            // The mask bitmap and page decoder are freed on every exit path, including the early
            // require failures.
            mask?.recycle()
            pageSource.close()
        }
    }

    /**
     * Stretches the downscaled detection mask to full-page size, offset by the window origin, so
     * each window pixel samples its matching mask position with bilinear filtering. It keeps only
     * pixels within 16 pixels of this block's region, so text from neighbouring blocks in the same
     * window is left alone, then dilates the result.
     */
    internal fun localMask(
        small: Bitmap,
        fullWidth: Int,
        fullHeight: Int,
        window: TranslationPolicy.Window,
        region: TextRegion,
    ): BooleanArray {
        val detection = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        return try {
            Canvas(detection).drawBitmap(
                small,
                null,
                RectF(
                    -window.left.toFloat(),
                    -window.top.toFloat(),
                    (fullWidth - window.left).toFloat(),
                    (fullHeight - window.top).toFloat(),
                ),
                Paint(Paint.FILTER_BITMAP_FLAG),
            )
            val pixels = IntArray(window.width * window.height)
            detection.getPixels(pixels, 0, window.width, 0, 0, window.width, window.height)
            // The test reads the lowest byte of each ARGB pixel, which is the blue channel, and
            // treats values above 127 as text.
            val detected = BooleanArray(pixels.size) { index ->
                val x = window.left + index % window.width
                val y = window.top + index / window.width
                (pixels[index] and 255) > 127 &&
                    x >= region.x0 - 16 &&
                    x <= region.x1 + 16 &&
                    y >= region.y0 - 16 &&
                    y <= region.y1 + 16
            }
            // Dilate the mask with a 25-pixel box: first along rows, then along columns.
            val rowDilated = BooleanArray(detected.size)
            // The dilation is separable. Rows go into rowDilated, and columns then go into dilated.
            val dilated = BooleanArray(detected.size)
            val radius = 12
            val span = radius * 2 + 1
            for (y in 0 until window.height) {
                var count = 0
                // This is a running count over a 25-wide window ending at end, written to end -
                // 12. A single hit at column 40 sets columns 28 through 52. The loop runs 12 past
                // the edge so the last outputs are written.
                for (end in 0 until window.width + radius) {
                    if (end < window.width && detected[y * window.width + end]) count++
                    if (end >= span && detected[y * window.width + end - span]) count--
                    if (end >= radius) rowDilated[y * window.width + end - radius] = count > 0
                }
            }
            // The same sliding count runs down each column of the row-dilated mask, giving a 25×25
            // box in total.
            for (x in 0 until window.width) {
                var count = 0
                for (end in 0 until window.height + radius) {
                    if (end < window.height && rowDilated[end * window.width + x]) count++
                    if (end >= span && rowDilated[(end - span) * window.width + x]) count--
                    if (end >= radius) dilated[(end - radius) * window.width + x] = count > 0
                }
            }
            dilated
        } finally {
            detection.recycle()
        }
    }

    /**
     * Returns a single grey to fill the masked pixels when the unmasked pixels around the block
     * are one near-uniform shade of near-white or near-black; otherwise it returns null and the
     * window goes to the inpaint network.
     */
    internal fun flatBackground(
        pixels: IntArray,
        mask: BooleanArray,
        width: Int,
        height: Int,
        window: TranslationPolicy.Window,
        region: TextRegion,
    ): Int? {
        val pad = 8
        // The sampling box is the region grown by 8 pixels, converted to window coordinates and
        // clamped to the window.
        val left = (region.x0 - window.left - pad).toInt().coerceIn(0, width)
        val top = (region.y0 - window.top - pad).toInt().coerceIn(0, height)
        val right = (region.x1 - window.left + pad).toInt().coerceIn(0, width)
        val bottom = (region.y1 - window.top + pad).toInt().coerceIn(0, height)
        var count = 0
        var sum = 0.0
        var squares = 0.0
        for (y in top until bottom) for (x in left until right) {
            val index = y * width + x
            if (mask[index]) continue
            val color = pixels[index]
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            // Any pixel whose channels differ by more than 5 counts as coloured, and the whole
            // window then falls back to inpainting.
            if (maxOf(red, green, blue) - minOf(red, green, blue) > 5) return null
            val luminance = (red + green + blue) / 3.0
            count++
            sum += luminance
            squares += luminance * luminance
        }
        // Fewer than 64 unmasked samples is too little evidence for a flat fill.
        if (count < 64) return null
        val mean = sum / count
        // The variance is computed as E[x²] minus mean² and clamped at zero, since floating
        // rounding can push it slightly negative.
        val deviation = sqrt(max(0.0, squares / count - mean * mean))
        if (deviation > 2.5) return null
        // Only means above 248 or below 7 qualify. Pixels all at (250,251,250) give a mean of
        // 250.33 and a deviation of 0, so the fill is rgb(250,250,250).
        return if (mean > 248.0 || mean < 7.0) {
            Color.rgb(mean.roundToInt(), mean.roundToInt(), mean.roundToInt())
        } else {
            null
        }
    }

    /**
     * Packs the window into the network's fixed 512×512 input and marks masked pixels in alpha. It
     * runs the native call into output, then copies back only the top-left width×height area as
     * opaque RGB.
     */
    internal fun inpaint(
        handle: Long,
        pixels: IntArray,
        mask: BooleanArray,
        width: Int,
        height: Int,
    ): InpaintResult {
        val size = width * height
        if (pixels.size != size || mask.size != size) {
            Log.e(
                "PageTranslation",
                "AOT arrays width=$width height=$height pixels=${pixels.size} mask=${mask.size}",
            )
        }
        require(pixels.size == size && mask.size == size) { "Inpaint input dimensions mismatch" }
        // The model takes a fixed 512x512 planar RGB image in [-1, 1]; edge pixels are repeated as padding.
        val inputStart = System.nanoTime()
        val image = FloatArray(3 * 512 * 512)
        val alpha = FloatArray(512 * 512)
        val output = FloatArray(3 * 512 * 512)
        for (y in 0 until 512) for (x in 0 until 512) {
            // Coordinates past the window edge are clamped to the last row or column. For a
            // 300-wide window, x 400 reads column 299.
            val source = minOf(y, height - 1) * width + minOf(x, width - 1)
            val target = y * 512 + x
            // Masked pixels get alpha 1 and leave the image at 0, which is mid-grey in the [-1, 1]
            // range. Channel 255 maps to 1 and 0 maps to -1.
            if (mask[source]) alpha[target] = 1f else {
                val color = pixels[source]
                image[target] = Color.red(color) / 127.5f - 1f
                image[512 * 512 + target] = Color.green(color) / 127.5f - 1f
                image[512 * 512 * 2 + target] = Color.blue(color) / 127.5f - 1f
            }
        }
        val inputNanos = System.nanoTime() - inputStart
        checkCancelled()
        val nativeStart = System.nanoTime()
        // The native call must return 0. Any other code fails this window and, through awaitAll,
        // the whole page.
        check(NcnnBackend.inpaintAot(handle, image, alpha, 512, output) == 0) { "Inpainting failed" }
        val nativeNanos = System.nanoTime() - nativeStart
        checkCancelled()
        val outputStart = System.nanoTime()
        fun channel(values: FloatArray, index: Int, offset: Int): Int {
            val sample = values[offset + index]
            if (sample.isInfinite() || sample.isNaN()) error("Invalid inpaint output")
            // This inverts the input scaling, so -1 gives 0 and 1 gives 255, with results clamped.
            // A NaN or infinite sample throws instead of producing a colour.
            return ((sample + 1f) * 127.5f).roundToInt().coerceIn(0, 255)
        }
        val repaired = IntArray(size)
        for (target in 0 until size) {
            // Output is planar with a row stride of 512. Window pixel (x, y) is read from y * 512
            // + x in each plane.
            val source = (target / width) * 512 + target % width
            repaired[target] = Color.rgb(
                channel(output, source, 0),
                channel(output, source, 512 * 512),
                channel(output, source, 512 * 512 * 2),
            )
        }
        return InpaintResult(repaired, inputNanos, nativeNanos, System.nanoTime() - outputStart)
    }

    /**
     * Renders from the analysis alone, so it needs the source file and patch files that process
     * left in place. It returns a new PNG and deletes its temporary files on every exit.
     */
    fun render(analysis: TranslationAnalysis, directory: File, style: TranslationStyle): File {
        status("render")
        checkCancelled()
        val raw = File(directory, "render.rgb")
        val pending = File(directory, "render.pending.png")
        // The nanosecond suffix gives each render its own file name, so repeated renders do not
        // overwrite earlier results.
        val output = File(directory, "translated-${System.nanoTime()}.png")
        // Requires 32 MiB plus 6 bytes per pixel of free space, covering the 3-byte raw dump and
        // the encoded output.
        require(
            directory.usableSpace > 32L * 1024 * 1024 +
                analysis.width.toLong() * analysis.height * 6,
        ) { "Insufficient render storage" }
        val source = TranslationPageSource(analysis.source)
        try {
            // All blocks are laid out before any pixel is written. A translation that does not fit
            // fails the render early.
            val drawings = analysis.blocks.map { layout(it, style) }
            FileOutputStream(raw).buffered(128 * 1024).use { sink ->
                val stripHeight = TranslationPolicy.stripHeight(analysis.width)
                for (stripY in 0 until analysis.height step stripHeight) {
                    checkCancelled()
                    // The last strip is shorter. A 1000-pixel page with 384-pixel strips renders
                    // rows 0, 384 and 768, with heights 384, 384 and 232.
                    val stripHeightPixels = min(stripHeight, analysis.height - stripY)
                    val strip =
                        source.decodeRegion(
                            Rect(0, stripY, analysis.width, stripY + stripHeightPixels),
                        )
                    var rendered: Bitmap? = null
                    try {
                        rendered = Bitmap.createBitmap(analysis.width, stripHeightPixels, Bitmap.Config.ARGB_8888)
                        val canvas = Canvas(rendered)
                        // White goes under the decoded strip, so any transparent source pixels
                        // come out white in the RGB output.
                        canvas.drawColor(Color.WHITE)
                        canvas.drawBitmap(strip, 0f, 0f, null)
                        analysis.patches.forEach { patch ->
                            if (patch.top >= stripY + stripHeightPixels || patch.top + patch.height <= stripY) return@forEach
                            checkCancelled()
                            val patchBitmap = BitmapFactory.decodeFile(patch.file.path)
                                ?: error("Missing repair patch")
                            try {
                                canvas.drawBitmap(patchBitmap, patch.left.toFloat(), (patch.top - stripY).toFloat(), null)
                            } finally {
                                patchBitmap.recycle()
                            }
                        }
                        drawings.forEach {
                            // A drawing is skipped when its bounds miss the strip. Drawings that
                            // are kept are shifted up by stripY so their page coordinates land in
                            // the strip bitmap.
                            if (it.bounds.bottom < stripY || it.bounds.top > stripY + stripHeightPixels) return@forEach
                            canvas.save()
                            canvas.translate(0f, -stripY.toFloat())
                            it.draw(canvas)
                            canvas.restore()
                        }
                        // Each row is written as packed RGB with alpha dropped, top to bottom, so
                        // the raw file ends up width × height × 3 bytes.
                        val row = IntArray(analysis.width)
                        val bytes = ByteArray(analysis.width * 3)
                        for (y in 0 until stripHeightPixels) {
                            rendered.getPixels(row, 0, analysis.width, 0, y, analysis.width, 1)
                            row.forEachIndexed { x, color ->
                                val offset = x * 3
                                bytes[offset] = Color.red(color).toByte()
                                bytes[offset + 1] = Color.green(color).toByte()
                                bytes[offset + 2] = Color.blue(color).toByte()
                            }
                            sink.write(bytes)
                        }
                    } finally {
                        strip.recycle()
                        rendered?.recycle()
                    }
                }
            }
            status("encode")
            // The encoder takes the cancel check as a callback, so a long encode can stop part
            // way.
            StreamingRgbPng.write(raw, pending, analysis.width, analysis.height) { checkCancelled() }
            checkCancelled()
            // The timestamped output appears only after encoding completes, through a rename whose
            // failure throws.
            check(pending.renameTo(output))
            return output
        } finally {
            source.close()
            // The raw dump and pending PNG are removed on success and failure alike. Only the
            // renamed output survives.
            raw.delete()
            pending.delete()
        }
    }

    /**
     * Measures the block's text box in its own rotated frame and picks a font size that fits,
     * either as vertical columns or as a centred StaticLayout. It returns the page-space bounds
     * and a draw lambda that rotates into that frame.
     */
    private fun layout(block: TranslationBlock, style: TranslationStyle): TextDrawing {
        val region = block.region
        // The region angle is ignored when the box has no positive width or height.
        val angle = if (region.boxW > 0f && region.boxH > 0f) region.angle else 0f
        val degrees = -angle
        val sourcePoints = region.lines.flatMap { line -> line.quad.flatMap { listOf(it.x, it.y) } }.toFloatArray()
        // Rotating every quad corner by minus the angle straightens the text. The extent of the
        // straightened points then gives the box's width and height, each at least 8.
        Matrix().apply { setRotate(degrees) }.mapPoints(sourcePoints)
        val unrotatedXs = sourcePoints.indices.filter { it % 2 == 0 }.map { sourcePoints[it] }
        val unrotatedYs = sourcePoints.indices.filter { it % 2 == 1 }.map { sourcePoints[it] }
        val width = (unrotatedXs.max() - unrotatedXs.min()).toInt().coerceAtLeast(8)
        val height = (unrotatedYs.max() - unrotatedYs.min()).toInt().coerceAtLeast(8)
        val center = floatArrayOf((unrotatedXs.min() + unrotatedXs.max()) / 2f, (unrotatedYs.min() + unrotatedYs.max()) / 2f)
        // The straightened centre is rotated back by the angle to find the box centre in page
        // coordinates.
        Matrix().apply { setRotate(angle) }.mapPoints(center)
        val centerX = center[0]
        val centerY = center[1]
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            // On a dark block the text is white with a black shadow; otherwise it is black with a
            // white shadow.
            color = if (block.darkBackground) Color.WHITE else Color.BLACK
            typeface = Typeface.create(style.font, Typeface.NORMAL)
            setShadowLayer(2f, 0f, 0f, if (block.darkBackground) Color.BLACK else Color.WHITE)
        }
        // Vertical layout needs both a vertical source region and at least one Han, Hiragana,
        // Katakana or Hangul code point. A Latin-only translation of a vertical bubble is laid out
        // horizontally.
        val vertical = region.direction == "v" && block.text.codePoints().anyMatch {
            Character.UnicodeScript.of(it) in setOf(
                Character.UnicodeScript.HAN,
                Character.UnicodeScript.HIRAGANA,
                Character.UnicodeScript.KATAKANA,
                Character.UnicodeScript.HANGUL,
            )
        }
        val draw: (Canvas) -> Unit = if (vertical) {
            // Each non-whitespace code point becomes its own cell string, so characters outside
            // the BMP stay whole.
            val cells = block.text.codePoints().toArray().filterNot(Character::isWhitespace)
                .map { String(Character.toChars(it)) }
            require(cells.isNotEmpty()) { "Empty translation" }
            // Cell pitch is 1.12 times the font size. A 300-pixel box at size 40 fits floor(300 /
            // 44.8) = 6 rows.
            fun rows(size: Float) = max(1, floor(height / (size * 1.12f)).toInt())
            fun fits(size: Float): Boolean = TranslationPolicy.verticalColumns(cells, rows(size))
                .size * size * 1.12 <= width
            // The search starts at the smaller of 140 and the shorter side and steps down by 1 to
            // 8. It throws if even the final size overflows the width.
            var size = minOf(140f, minOf(width, height).toFloat())
            while (size > 8f && !fits(size)) size -= 1f
            require(fits(size)) { "Translation does not fit its text box; shorten the text" }
            // style.scale is clamped to 0.5..1 and can only shrink the text, never below 8. Size
            // 40 at scale 0.8 gives 32, and rows and columns are recomputed for that size.
            paint.textSize = maxOf(8f, size * style.scale.coerceIn(0.5f, 1f))
            val columnWidth = paint.textSize * 1.12f
            val columns = TranslationPolicy.verticalColumns(cells, rows(paint.textSize))
            ({ canvas: Canvas ->
                // Columns run right to left, centred horizontally in the box.
                columns.forEachIndexed { column, cells ->
                    val x = (width + columns.size * columnWidth) / 2 - (column + 0.5f) * columnWidth
                    cells.forEachIndexed { row, cell ->
                        canvas.save()
                        canvas.translate(x, (row + 0.5f) * columnWidth)
                        // These dashes, ellipses and brackets are turned 90 degrees so they follow
                        // the column direction.
                        if (cell in listOf("ー", "―", "—", "…", "⋯", "‥", "（", "）", "(", ")", "「", "」", "『", "』")) {
                            canvas.rotate(90f)
                        }
                        // The text is offset by half its width and by the midpoint of ascent and
                        // descent, so each glyph is centred on its cell.
                        canvas.drawText(
                            cell,
                            -paint.measureText(cell) / 2f,
                            -(paint.ascent() + paint.descent()) / 2f,
                            paint,
                        )
                        canvas.restore()
                    }
                }
            })
        } else {
            // Horizontal search starts at the box height, bounded to the range 10..140.
            var size = minOf(140f, maxOf(10f, height.toFloat()))
            // build also leaves paint.textSize at the requested size. It wraps at the box width
            // and centres each line.
            fun build(size: Float): StaticLayout {
                paint.textSize = size
                return StaticLayout.Builder.obtain(block.text, 0, block.text.length, TextPaint(paint), width)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setIncludePad(false)
                    .setLineSpacing(0f, 1.05f)
                    .build()
            }
            var measured = build(size)
            // The size drops one step at a time until the wrapped text fits the box height or the
            // size reaches 8.
            while (measured.height > height && size > 8f) {
                size -= 1f
                measured = build(size)
            }
            require(measured.height <= height) { "Translation does not fit its text box; shorten the text" }
            // The final layout uses the scaled size and is centred vertically in the box when
            // drawn.
            val layout = build(maxOf(8f, size * style.scale.coerceIn(0.5f, 1f)))
            ({ canvas: Canvas -> canvas.translate(0f, (height - layout.height) / 2f); layout.draw(canvas) })
        }
        // The unrotated box, centred at the origin, is rotated and moved to the centre. mapRect
        // gives its axis-aligned extent, which is then grown by 3 pixels on every side.
        val bounds = RectF(-width / 2f, -height / 2f, width / 2f, height / 2f)
        Matrix().apply { setRotate(angle); postTranslate(centerX, centerY) }.mapRect(bounds)
        bounds.inset(-3f, -3f)
        // The canvas is moved to the centre, rotated, then moved to the box's top-left, so the
        // inner drawing works in box-local coordinates.
        return TextDrawing(bounds) { canvas ->
            canvas.translate(centerX, centerY)
            canvas.rotate(angle)
            canvas.translate(-width / 2f, -height / 2f)
            draw(canvas)
        }
    }

    /**
     * The defaults match or fall within the maximums checked in init.
     */
    companion object {
        const val DEFAULT_OCR_CONCURRENCY = 4
        const val DEFAULT_INPAINT_CONCURRENCY = 2
        const val DEFAULT_INPAINT_THREADS = 2
        const val MAX_OCR_CONCURRENCY = 4
        const val MAX_INPAINT_CONCURRENCY = 4
        const val MAX_INPAINT_THREADS = 2
    }
}

/*
 * Repairs a page's masked regions window by window, running one coroutine per repair task on the
 * default dispatcher while a shared semaphore limits how many windows are worked on at once. Each
 * window's pixels are filled either with one flat background colour or with an AOT inpainting
 * pass. Its core rectangle is written out as a PNG patch. Timing counters, the AOT call count and
 * the completed count are shared atomics. The page source, the AOT handle and progress reporting
 * each take their own lock, because windows run concurrently.
 */

private suspend fun SinglePageTranslation.processResults(
    repairTasks: List<RepairTask>, semaphore: Semaphore,
    source: TranslationPageSource, smallMask: Bitmap, w: Int, h: Int,
    setupNanos: AtomicLong, aotCalls: AtomicInteger, inputNanos: AtomicLong,
    inferenceNanos: AtomicLong, outputNanos: AtomicLong, directory: File,
    patchNanos: AtomicLong, progressLock: Any,
    models: File, completed: AtomicInteger
): List<RepairWindowResult> = repairAll(
    repairTasks,
    semaphore,
    source,
    smallMask,
    w,
    h,
    setupNanos,
    aotCalls,
    inputNanos,
    inferenceNanos,
    outputNanos,
    directory,
    patchNanos,
    progressLock,
    models,
    completed
)

private suspend fun SinglePageTranslation.repairAll(
    repairTasks: List<RepairTask>,
    semaphore: Semaphore,
    source: TranslationPageSource,
    smallMask: Bitmap,
    w: Int,
    h: Int,
    setupNanos: AtomicLong,
    aotCalls: AtomicInteger,
    inputNanos: AtomicLong,
    inferenceNanos: AtomicLong,
    outputNanos: AtomicLong,
    directory: File,
    patchNanos: AtomicLong,
    progressLock: Any,
    models: File,
    completed: AtomicInteger
): List<RepairWindowResult> = coroutineScope {
    // Results come back in the order of repairTasks because awaitAll keeps the order of the
    // deferreds; the index doubles as the patch file number, so every window writes to its own
    // file.
    repairTasks.mapIndexed { taskIndex, task -> async(Dispatchers.Default) { repairWindow(
        semaphore,
        task,
        source,
        smallMask,
        w,
        h,
        setupNanos,
        aotCalls,
        inputNanos,
        inferenceNanos,
        outputNanos,
        directory,
        taskIndex,
        patchNanos,
        progressLock,
        models,
        completed,
        repairTasks
    ) } }.awaitAll()
}

private suspend fun SinglePageTranslation.repairWindow(
    semaphore: Semaphore,
    task: RepairTask,
    source: TranslationPageSource,
    smallMask: Bitmap,
    w: Int,
    h: Int,
    setupNanos: AtomicLong,
    aotCalls: AtomicInteger,
    inputNanos: AtomicLong,
    inferenceNanos: AtomicLong,
    outputNanos: AtomicLong,
    directory: File,
    taskIndex: Int,
    patchNanos: AtomicLong,
    progressLock: Any,
    models: File,
    completed: AtomicInteger,
    repairTasks: List<RepairTask>
): RepairWindowResult {
    // Everything, including the progress report, happens while a permit is held.
    semaphore.withPermit {
        checkCancelled()
        val window = task.window
        val setupStart = System.nanoTime()
        // Decoding is serialized on the source object, so concurrent windows never call
        // decodeRegion at the same time.
        val crop = synchronized(source) {
            source.decodeRegion(Rect(window.left, window.top, window.right, window.bottom))
        }
            .let {
                // Later indexing assumes the crop is exactly window.width by window.height; a
                // decoded region of another size is rescaled to match, and the unscaled bitmap is
                // recycled even if scaling throws.
                if (it.width == window.width && it.height == window.height) {
                    it
                } else {
                    Log.w(
                        "PageTranslation",
                        "AOT crop ${it.width}x${it.height}; expected ${window.width}x${window.height}"
                    )
                    try {
                        Bitmap.createScaledBitmap(it, window.width, window.height, true)
                    } finally {
                        it.recycle()
                    }
                }
            }
        val result = try {
            val mask = localMask(smallMask, w, h, window, task.region)
            // The lambda returns a non-null result at the first masked index, so its body runs at
            // most once; when no pixel is masked, patch is null and the window yields no patch.
            val patch = mask.indices.firstNotNullOfOrNull { index ->
                if (!mask[index]) return@firstNotNullOfOrNull null
                val pixels = IntArray(crop.width * crop.height)
                crop.getPixels(pixels, 0, crop.width, 0, 0, crop.width, crop.height)
                val background = flatBackground(pixels, mask, crop.width, crop.height, window, task.region)
                // darkBackground is set only for a flat background whose red channel is below 64, for
                // example 0x202020; an inpainted window always reports false.
                val darkBackground = background != null && Color.red(background) < 64
                setupNanos.addAndGet(System.nanoTime() - setupStart)
                val inpainted = if (background != null) {
                    IntArray(pixels.size) { background }
                } else {
                    aotCalls.incrementAndGet()
                    // aotHandle creates the shared network once under its lock, so concurrent
                    // windows go through one place to obtain it.
                    val handle = aotHandle(models)
                    val aotResult = inpaint(handle, pixels, mask, crop.width, crop.height)
                    inputNanos.addAndGet(aotResult.inputNanos)
                    inferenceNanos.addAndGet(aotResult.inferenceNanos)
                    outputNanos.addAndGet(aotResult.outputNanos)
                    aotResult.pixels
                }
                // Write the repaired core region as a PNG patch
                val rw = window.coreRight - window.coreLeft
                val rh = window.coreBottom - window.coreTop
                val writeStart = System.nanoTime()
                val repairedPatch = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888)
                try {
                    val repairedPixels = IntArray(rw * rh)
                    for (y in 0 until rh) {
                        for (x in 0 until rw) {
                            // This maps core coordinates into crop coordinates; with left 100, top
                            // 50, coreLeft 132, coreTop 82 and crop width 512, pixel (0,0) reads
                            // index 32*512+32 = 16416.
                            val cropIndex = (window.coreTop + y - window.top) * crop.width +
                                window.coreLeft + x - window.left
                            // Unmasked pixels stay 0, which is fully transparent, so only repaired
                            // pixels cover the page; masked ones are forced to alpha 0xff, since
                            // OR-ing 0xff000000 leaves the low 32 bits opaque.
                            if (mask[cropIndex]) repairedPixels[y * rw + x] =
                                (0xff000000 or inpainted[cropIndex].toLong()).toInt()
                        }
                    }
                    repairedPatch.setPixels(repairedPixels, 0, rw, 0, 0, rw, rh)
                    val out = File(directory, "patch-$taskIndex.png")
                    FileOutputStream(out).use {
                        // A failed compression throws IllegalStateException instead of returning a
                        // patch that points at a broken file.
                        check(
                            repairedPatch.compress(
                                Bitmap.CompressFormat.PNG,
                                100,
                                it
                            )
                        )
                    }
                    RepairWindowResult(TranslationPatch(out, window.coreLeft, window.coreTop, rw, rh), darkBackground)
                } finally {
                    // The patch bitmap is recycled and the write time recorded whether or not
                    // writing succeeded.
                    repairedPatch.recycle()
                    patchNanos.addAndGet(System.nanoTime() - writeStart)
                }
            }
            // Setup time was already added for the masked path, so it is added here only when no
            // patch was built.
            if (patch == null) setupNanos.addAndGet(System.nanoTime() - setupStart)
            (patch ?: RepairWindowResult(null, false))
        } finally {
            crop.recycle()
        }
        // The counter increments atomically, and the lock keeps status calls from overlapping,
        // giving reports like inpaint|3/8.
        synchronized(progressLock) {
            status("inpaint|${completed.incrementAndGet()}/${repairTasks.size}")
        }
        return result
    }
}
