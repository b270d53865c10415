/*
 * Loads the covers shown in the browser's rows (a comic's first page, or the first comic of a
 * folder) on a small keyed queue. Targets waiting for the same cache key share
 * one load; a view bound to another key drops out of its old load, which is cancelled once nobody
 * waits for it. Decoded covers stay in a small memory cache.
 */
package com.example.comiclab.ui.browser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import com.example.comiclab.ComicArchive
import com.example.comiclab.core.concurrent.BoundedKeyedTaskQueue
import com.example.comiclab.ebook.ReaderFileDetector
import com.example.comiclab.ebook.ReaderFileType
import com.example.comiclab.ui.browser.bookcase.MangaCollectionCoverLoadTracker
import java.io.Closeable
import java.io.File

internal class ArchiveCoverLoader(private val context: Context) : Closeable {
    private val queue = BoundedKeyedTaskQueue(threadCount = 2)
    private val tracker = MangaCollectionCoverLoadTracker<ImageView>()
    private val cache = LruCache<String, Bitmap>(COVER_CACHE_ENTRIES)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Shows the cover of a comic file in [target]; [onCover] runs on the UI thread with the bitmap
     * (null when the archive has no readable first image).
     */
    fun bindArchive(target: ImageView, archive: File, onCover: (ImageView, Bitmap?) -> Unit) =
        bind(target, archiveCoverCacheKey(archive), { decodeArchiveCover(archive) }, onCover)

    /**
     * Shows the cover of the first comic (by name) directly inside [directory].
     */
    fun bindDirectory(target: ImageView, directory: File, onCover: (ImageView, Bitmap?) -> Unit) =
        bind(target, "dir:${directory.absolutePath}:${directory.lastModified()}", {
            firstComic(directory)?.let(::decodeArchiveCover)
        }, onCover)

    fun unbind(target: ImageView) {
        val oldKey = target.tag as? String ?: return
        target.tag = null
        tracker.unregister(oldKey, target)?.let { queue.cancel(oldKey) }
    }

    private fun bind(target: ImageView, key: String, load: () -> Bitmap?, onCover: (ImageView, Bitmap?) -> Unit) {
        if (target.tag != key) unbind(target)
        target.tag = key
        cache.get(key)?.let { onCover(target, it); return }
        if (!tracker.register(key, target)) return
        val requestId = tracker.requestId(key) ?: return
        queue.execute(key, onRejected = { tracker.complete(key, requestId) }) {
            val bitmap = runCatching(load).getOrNull()
            mainHandler.post {
                if (bitmap != null) cache.put(key, bitmap)
                tracker.complete(key, requestId)?.filter { it.tag == key }?.forEach { onCover(it, bitmap) }
            }
        }
    }

    private fun firstComic(directory: File): File? =
        directory.listFiles()
            ?.filter { !it.name.startsWith(".") && isComic(it) }
            ?.minByOrNull { it.name.lowercase() }

    private fun decodeArchiveCover(archive: File): Bitmap? {
        // An archive whose first file is not an image shows no cover.
        val entry = ComicArchive.firstImageEntryIfFirstFileIsImage(archive) ?: return null
        val target = File.createTempFile("cover", ".img", context.cacheDir)
        try {
            if (!ComicArchive.extractImageEntryToFile(archive, entry, target)) return null
            val bytes = target.readBytes()
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sampleSize = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= COVER_MAX_SIZE_PX) sampleSize *= 2
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } finally {
            target.delete()
        }
    }

    override fun close() {
        queue.close()
        tracker.clear()
        cache.evictAll()
    }

    companion object {
        private const val COVER_CACHE_ENTRIES = 96
        private const val COVER_MAX_SIZE_PX = 320

        fun isComic(file: File): Boolean =
            ReaderFileDetector.typeOf(file).let { it == ReaderFileType.IMAGE_ARCHIVE || it == ReaderFileType.PDF }
    }
}
