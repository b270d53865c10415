/*
 * Repairs a page's masked regions window by window, running one coroutine per repair task on the
 * default dispatcher while a shared semaphore limits how many windows are worked on at once. Each
 * window's pixels are filled either with one flat background colour or with an AOT inpainting
 * pass. Its core rectangle is written out as a PNG patch. Timing counters, the AOT call count and
 * the completed count are shared atomics. The page source, the AOT handle and progress reporting
 * each take their own lock, because windows run concurrently.
 */
package com.example.comiclab.core.reader.translation

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

private suspend fun SinglePageTranslation.processResults(
    repairTasks: List<RepairTask>, semaphore: Semaphore,
    source: TranslationPageSource, smallMask: Ref.ObjectRef<Bitmap?>, w: Int, h: Int,
    setupNanos: AtomicLong, aotCalls: AtomicInteger, inputNanos: AtomicLong,
    inferenceNanos: AtomicLong, outputNanos: AtomicLong, directory: File,
    patchNanos: AtomicLong, progressLock: Any, aotLock: Any, aot: Ref.LongRef,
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
    aotLock,
    aot,
    models,
    completed
)

private suspend fun SinglePageTranslation.repairAll(
    repairTasks: List<RepairTask>,
    semaphore: Semaphore,
    source: TranslationPageSource,
    smallMask: Ref.ObjectRef<Bitmap?>,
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
    aotLock: Any,
    aot: Ref.LongRef,
    models: File,
    completed: AtomicInteger
): List<RepairWindowResult> = coroutineScope {
    // Results come back in the order of repairTasks because awaitAll keeps the order of the
    // deferreds; the index doubles as the patch file number, so every window writes to its own
    // file.
    repairTasks.mapIndexed { i2, task -> async(Dispatchers.Default) { repairWindow(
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
        i2,
        patchNanos,
        progressLock,
        aotLock,
        aot,
        models,
        completed,
        repairTasks
    ) } }.awaitAll()
}

private suspend fun SinglePageTranslation.repairWindow(
    semaphore: Semaphore,
    task: RepairTask,
    source: TranslationPageSource,
    smallMask: Ref.ObjectRef<Bitmap?>,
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
    aotLock: Any,
    aot: Ref.LongRef,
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
            val mask =
                checkNotNull(smallMask.element).localMask(w, h, window, task.region)
            // The lambda returns a non-null result at the first masked index, so its body runs at
            // most once; when no pixel is masked, patch is null and the window yields no patch.
            val patch = mask.indices.firstNotNullOfOrNull { index ->
                if (!mask[index]) return@firstNotNullOfOrNull null
                val pixels = IntArray(crop.width * crop.height)
                crop.getPixels(pixels, 0, crop.width, 0, 0, crop.width, crop.height)
                val background = flatBackground(pixels, mask, crop.width, crop.height, window, task.region)
                // localLegacy is set only for a flat background whose red channel is below 64, for
                // example 0x202020; an inpainted window always reports false.
                val localLegacy = background != null && Color.red(background) < 64
                setupNanos.addAndGet(System.nanoTime() - setupStart)
                val inpainted = if (background != null) {
                    IntArray(pixels.size) { background }
                } else {
                    aotCalls.incrementAndGet()
                    // processAotHandle gets the shared handle through aotLock and the aot
                    // reference, so concurrent windows go through one place to obtain it.
                    val handle = processAotHandle(
                        aotLock,
                        aot,
                        models,
                        this@repairWindow
                    )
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
                            val source = (window.coreTop + y - window.top) * crop.width +
                                window.coreLeft + x - window.left
                            // Unmasked pixels stay 0, which is fully transparent, so only repaired
                            // pixels cover the page; masked ones are forced to alpha 0xff, since
                            // OR-ing 0xff000000 leaves the low 32 bits opaque.
                            if (mask[source]) repairedPixels[y * rw + x] =
                                (0xff000000 or inpainted[source].toLong()).toInt()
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
                    RepairWindowResult(TranslationPatch(out, window.coreLeft, window.coreTop, rw, rh), localLegacy)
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
            this@repairWindow.status.invoke("inpaint|${completed.incrementAndGet()}/${repairTasks.size}")
        }
        return result
    }
}
