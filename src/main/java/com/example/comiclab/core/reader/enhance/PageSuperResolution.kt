/*
 * Upscales one page image into a PNG in a working directory, tile by tile, through the native
 * engine. enhance reads the page size and builds an EnhancementPlan. It then opens or reuses an
 * engine handle, preferring the GPU and falling back to the CPU. The next tile is decoded on
 * EnhancementRuntime.decoder while the current one is inferred, so at most two tile bitmaps are
 * live at once. Inferred rows are written at their place in a raw RGB file, which StreamingRgbPng
 * encodes; the EXIF orientation is copied and the pending file is renamed to the result. handle is
 * shared across calls, and close releases it.
 */
package com.example.comiclab.core.reader.enhance

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.media.ExifInterface
import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

internal class PageSuperResolution(
    private val context: Context,
    private val reuseModel: Boolean = false,
    private val scale: Int = 2,
) : Closeable {
    /**
     * Low-RAM devices get fewer engine threads and 128-pixel instead of 256-pixel plan tiles.
     */
    private val lowMemory = context.getSystemService(ActivityManager::class.java).isLowRamDevice
    /**
     * Engine threads are 2 on low-RAM devices, otherwise the processor count clamped to 1..4; for
     * example, 8 cores gives 4.
     */
    private val threads = if (lowMemory) 2 else {
        Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
    }
    /**
     * Engine handle, with 0 meaning none; it survives between calls only when reuseModel is true.
     */
    private var handle = 0L
    /**
     * Whether the current handle runs on the GPU; passed to every onProgress call.
     */
    private var gpu = false

    /**
     * Throws CancellationException when cancelled is set or the thread is interrupted, and
     * rethrows any other failure only after cleanup. Progress runs 0–90 for tiles, 90–99 for
     * encoding, and 100 once published.
     */
    fun enhance(
        source: File,
        directory: File,
        cancelled: AtomicBoolean,
        preferGpu: Boolean = true,
        onProgress: (Int, Boolean) -> Unit,
    ): File {
        checkCancelled(cancelled)
        // Reads only the image dimensions, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.absolutePath, bounds)
        val plan = EnhancementPlan(
            bounds.outWidth,
            bounds.outHeight,
            if (lowMemory) 128 else 256,
            scale,
        )
        // Checks free space against the plan's estimate before any file is written.
        require(directory.usableSpace >= plan.requiredFreeBytes) { "Insufficient storage" }
        val rgb = File(directory, "enhanced.rgb")
        val pending = File(directory, "enhanced.pending.png")
        val output = File(directory, "enhanced.png")
        // Refuses to overwrite an earlier result.
        require(!output.exists()) { "Result already exists" }
        // Declared outside try so the finally block can release whatever was acquired.
        var decoder: BitmapRegionDecoder? = null
        var next: Future<Pair<EnhancementTile, Bitmap>>? = null
        // Any failure is held here and rethrown after cleanup.
        var thrown: Throwable? = null
        try {
            // A handle kept from an earlier call with reuseModel is reused together with its gpu
            // flag.
            if (handle == 0L) {
                gpu = preferGpu
                // A GPU attempt that throws IllegalStateException or returns 0 falls back to
                // creating a CPU engine.
                handle = if (preferGpu) {
                    try {
                        NativeSuperResolution.create(context.assets, true, threads, scale)
                    } catch (ignored: IllegalStateException) { 0L }
                } else 0L
                gpu = handle != 0L
                if (handle == 0L) {
                    handle = NativeSuperResolution.create(context.assets, false, threads, scale)
                }
            }
            check(handle != 0L) { "Could not initialize enhancement engine" }
            onProgress(0, gpu)
            checkCancelled(cancelled)
            decoder = BitmapRegionDecoder.newInstance(source.absolutePath, false)
                ?: error("Cannot decode original image")
            // One iterator feeds all prefetch calls, so tiles are taken in plan order.
            val tiles = plan.tiles().iterator()
            // Upscaled tiles are assembled as raw RGB rows in an intermediate file before PNG encoding.
            RandomAccessFile(rgb, "rw").use { intermediate ->
                intermediate.setLength(plan.outputWidth.toLong() * plan.outputHeight * 3)
                var completed = 0
                // Starts decoding the first tile; the loop ends when prefetch returns null after
                // the last tile.
                next = prefetch(tiles, decoder, cancelled)
                while (next != null) {
                    checkCancelled(cancelled)
                    // Blocks until the tile is decoded; a decode failure surfaces here.
                    val (tile, bitmap) = next.get()
                    // Cleared before the next submit so that, if submitting fails, the finally
                    // block cannot recycle this already-consumed bitmap a second time.
                    next = null
                    try {
                        // Queues the following tile's decode so it overlaps with this tile's
                        // inference.
                        next = prefetch(tiles, decoder, cancelled)
                        checkCancelled(cancelled)
                        val rgbPixels = try {
                            inferTile(bitmap, tile)
                        } catch (failure: IllegalStateException) {
                            // Only a GPU failure is retried; a CPU failure propagates.
                            if (!gpu) throw failure
                            // GPU inference failed: recreate the engine on the CPU and retry the tile.
                            checkCancelled(cancelled)
                            // Releases the GPU handle before creating the CPU one.
                            close()
                            gpu = false
                            handle = NativeSuperResolution.create(context.assets, false, threads, scale)
                            check(handle != 0L) { "CPU fallback failed" }
                            inferTile(bitmap, tile)
                        }
                        checkCancelled(cancelled)
                        // Tile size in output pixels; for example, a 256x256 tile at scale 2
                        // becomes 512x512, with 1536 bytes per row.
                        val tileWidth = (tile.right - tile.left) * scale
                        val tileHeight = (tile.bottom - tile.top) * scale
                        val rowBytes = tileWidth * 3
                        repeat(tileHeight) { row ->
                            val y = scale * tile.top.toLong() + row
                            // Offsets are computed as Long because width*height*3 can exceed the
                            // Int range. For example, with width 4000, top 0, left 256, scale 2
                            // and row 1: (1*4000 + 512)*3 = 13536.
                            intermediate.seek((y * plan.outputWidth + scale * tile.left.toLong()) * 3)
                            intermediate.write(rgbPixels, row * rowBytes, rowBytes)
                        }
                        // Tiles fill progress 0..90 by integer division; for example, 3 of 12
                        // tiles gives 270/12 = 22.
                        completed++
                        onProgress(completed * 90 / plan.tileCount, gpu)
                    } finally {
                        // The tile bitmap is freed whether inference succeeded or failed.
                        bitmap.recycle()
                    }
                }
            }
            // Counts rows passed to the encoder callback, which also lets cancellation stop
            // encoding.
            var rows = 0
            StreamingRgbPng.write(rgb, pending, plan.outputWidth, plan.outputHeight) {
                checkCancelled(cancelled)
                rows++
                if (rows % 64 == 0) {
                    // Every 64 rows, progress advances within 90..99; for example, row 640 of 3200
                    // gives 90 + 5760/3200 = 91.
                    onProgress(90 + minOf(9, rows * 9 / plan.outputHeight), gpu)
                }
            }
            // A missing or unreadable orientation counts as normal.
            val orientation = runCatching {
                ExifInterface(source.absolutePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )
            }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            // Only orientations 2..8 are copied, so the upscaled image displays the same way as
            // the original.
            if (orientation in 2..8) {
                ExifInterface(pending.absolutePath).run {
                    setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
                    saveAttributes()
                }
            }
            checkCancelled(cancelled)
            // The result appears only by this rename, so a partially encoded PNG is not left under
            // the output name.
            check(pending.renameTo(output)) { "Could not publish enhanced image" }
            onProgress(100, gpu)
        } catch (throwable: Throwable) {
            thrown = throwable
        } finally {
            // If a prefetched tile is still queued after a failure, waits for it and recycles its
            // bitmap, ignoring any error that future raises.
            try { next?.get()?.second?.recycle() } catch (ignored: Exception) { }
            decoder?.recycle()
            // Without reuseModel, the engine is released after every page.
            if (!reuseModel) close()
            // Temporary files are removed in every case; the result is also deleted if
            // cancellation was requested, even after it was published.
            rgb.delete()
            pending.delete()
            if (cancelled.get()) output.delete()
        }
        thrown?.let { throw it }
        return output
    }

    /**
     * Both the flag and thread interruption count as cancellation; this is checked between costly
     * steps and inside decode tasks.
     */
    private fun checkCancelled(cancelled: AtomicBoolean) {
        if (cancelled.get() || Thread.currentThread().isInterrupted) {
            throw CancellationException()
        }
    }

    /**
     * Takes the next tile on the calling thread and decodes its input region on
     * EnhancementRuntime.decoder; returns null once the tiles are exhausted.
     */
    private fun prefetch(
        tiles: Iterator<EnhancementTile>,
        decoder: BitmapRegionDecoder,
        cancelled: AtomicBoolean,
    ): Future<Pair<EnhancementTile, Bitmap>>? {
        if (!tiles.hasNext()) return null
        val tile = tiles.next()
        return EnhancementRuntime.decoder.submit(Callable {
            checkCancelled(cancelled)
            val inputRegion = Rect(tile.inputLeft, tile.inputTop, tile.inputRight, tile.inputBottom)
            val regionOptions = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val region = decoder.decodeRegion(inputRegion, regionOptions)
                ?: error("Cannot decode source tile")
            // Opaque regions are returned exactly as decoded.
            if (!region.hasAlpha()) return@Callable tile to region
            // Transparent regions are flattened onto a white background.
            var flattened: Bitmap? = null
            try {
                flattened = Bitmap.createBitmap(
                    region.width,
                    region.height,
                    Bitmap.Config.ARGB_8888,
                )
                Canvas(flattened).apply {
                    drawColor(Color.WHITE)
                    drawBitmap(region, 0f, 0f, null)
                }
                tile to flattened
            } catch (throwable: Throwable) {
                // On failure, the new bitmap is freed as well, while finally recycles the decoded
                // region on every path.
                flattened?.recycle()
                throw throwable
            } finally {
                region.recycle()
            }
        })
    }

    /**
     * Infers only the tile's area within the input bitmap, at its offset from the input origin;
     * for example, tile left 256 with inputLeft 240 starts at x 16.
     */
    private fun inferTile(bitmap: Bitmap, tile: EnhancementTile): ByteArray {
        return NativeSuperResolution.infer(
            handle,
            bitmap,
            tile.left - tile.inputLeft,
            tile.top - tile.inputTop,
            tile.right - tile.left,
            tile.bottom - tile.top,
        )
    }

    /**
     * Releases the engine; repeated calls do nothing once handle is 0. enhance also calls this
     * before its CPU fallback.
     */
    override fun close() {
        if (handle != 0L) NativeSuperResolution.release(handle)
        handle = 0L
    }
}
