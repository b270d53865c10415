/*
 * Saves and reads reading progress per archive through ReaderProgressStore, running each write on
 * an executor fetched on demand. save skips a request that the last accepted one already covers.
 * Otherwise it records the new request in latestSave and enqueues it. If the enqueue or the write
 * fails, it clears that record so an identical later request is not skipped. clear drops the
 * record before erasing stored progress, and shutdown stops the executor, after which save returns
 * at once.
 */
package com.example.comiclab.ui.reader.manga

import android.content.Context
import android.util.Log
import com.example.comiclab.core.diagnostics.CrashLogManager
import com.example.comiclab.core.store.ReaderProgressStore
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicReference

internal class MangaReaderProgressController(
    private val context: Context,
    private val executorProvider: () -> ExecutorService
) {
    /**
     * Last accepted request, written by the caller and reset by executor threads; compareAndSet
     * resets it only if no newer request has replaced it since.
     */
    private val latestSave = AtomicReference<SaveRequest?>()

    fun save(
        file: File,
        position: Int,
        offset: Int,
        forceCommit: Boolean,
        coveredPosition: Int? = null,
        totalCount: Int? = null
    ) {
        // The executor is fetched on every call, so a shut-down one silently drops the save.
        val executor = executorProvider()
        if (executor.isShutdown) return
        val archiveKey = ReaderProgressStore.readerArchiveKey(file)
        val request = SaveRequest(archiveKey, position, offset, forceCommit, coveredPosition, totalCount)
        val previous = latestSave.get()
        // Example: a prior forced save of position 5, offset 0 skips a new non-forced save of 5,
        // 0; a prior non-forced save does not skip a forced one.
        if (previous?.covers(request) == true) return
        latestSave.set(request)
        try {
            ReaderProgressStore.enqueueSave(
                context = context,
                archiveKey = archiveKey,
                position = position,
                offset = offset,
                coveredPosition = coveredPosition,
                totalCount = totalCount
            ) { write ->
                executor.execute {
                    val ok = try {
                        // commit is used when forceCommit is set, apply otherwise; a
                        // RuntimeException from either counts as a failed write.
                        if (forceCommit) write.commit() else write.apply()
                    } catch (error: RuntimeException) {
                        Log.w("ComicLabReader", "reader progress write failed", error)
                        false
                    }
                    if (ok) {
                        // The crash-log checkpoint is recorded only after a successful write.
                        CrashLogManager.recordReaderCheckpoint(context, file, position, offset, forceCommit)
                    } else {
                        latestSave.compareAndSet(request, null)
                    }
                }
            }
        } catch (error: RuntimeException) {
            // Clearing the record lets the same request be retried; a RejectedExecutionException
            // is not logged.
            latestSave.compareAndSet(request, null)
            if (error !is RejectedExecutionException) {
                Log.w("ComicLabReader", "reader progress enqueue failed", error)
            }
        }
    }

    fun readPositionAndOffset(file: File): Pair<Int, Int> =
        ReaderProgressStore.readPositionAndOffset(context, file)

    fun clear(file: File) {
        latestSave.set(null)
        ReaderProgressStore.clearSavedReadingProgress(context, file)
    }

    fun shutdown() {
        executorProvider().shutdown()
    }

    private class SaveRequest(
        val archiveKey: String,
        val position: Int,
        val offset: Int,
        val forceCommit: Boolean,
        val coveredPosition: Int?,
        val totalCount: Int?
    ) {
        /**
         * True when every stored field matches and this request is forced or the other is not.
         */
        fun covers(other: SaveRequest): Boolean {
            return archiveKey == other.archiveKey && position == other.position && offset == other.offset &&
                coveredPosition == other.coveredPosition && totalCount == other.totalCount &&
                (forceCommit || !other.forceCommit)
        }
    }
}
