/*
 * Copies a file to a document Uri on a background executor and publishes progress as
 * EnhancementExportState through LiveData. For a book, ArchiveSuperResolution first enhances the
 * archive into a scratch directory, and the result is then copied. start acts only once per
 * instance. Book exports also hold the global EnhancementRuntime.busy flag, so only one runs at a
 * time. Cancellation is cooperative: the cancelled flag makes checkCancelled throw between steps,
 * and the finally block removes incomplete output, the scratch directory and the owned image.
 */
package com.example.comiclab.ui.reader.enhance

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.example.comiclab.core.reader.enhance.ArchiveSuperResolution
import com.example.comiclab.core.reader.enhance.EnhancementRuntime
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class EnhancementExportViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application
    val state = MutableLiveData(EnhancementExportState())
    /**
     * Passed to the enhancer and polled by checkCancelled; once set, work stops at the next check
     * with a cancelled state.
     */
    val cancelled = AtomicBoolean()
    var started = false
        private set
    var target: Uri? = null
        private set
    /**
     * Deleted when the worker ends however it ends, or in onCleared if start never ran.
     */
    private var ownedImage: File? = null

    fun ownImage(file: File) { ownedImage = file }

    fun start(source: File, destination: Uri, book: Boolean, scale: Int = 2) {
        if (started) return
        started = true
        target = destination
        // compareAndSet takes the flag atomically; if another book export holds it, the
        // destination is removed and a failed, busy state is posted.
        if (book && !EnhancementRuntime.busy.compareAndSet(false, true)) {
            removeOutput(destination)
            state.value = EnhancementExportState(failed = true, busy = true)
            return
        }
        state.value = EnhancementExportState(percent = 0)
        val executor = if (book) EnhancementRuntime.worker else EnhancementRuntime.io
        executor.execute {
            var workDir: File? = null
            var completed = false
            try {
                checkCancelled()
                val output = if (book) {
                    // A random name keeps each run's scratch files apart; if mkdirs fails, check
                    // throws and the run ends as failed.
                    workDir = File(app.cacheDir, "archive-enhancement/${UUID.randomUUID()}")
                        .also { check(it.mkdirs()) }
                    var lastProgress = EnhancementExportState()
                    // Enhancement fills 0..95% of the overall progress; copying the result fills the rest.
                    ArchiveSuperResolution.enhance(app, source, workDir, cancelled, scale = scale) { page, total, pagePct ->
                        val overall = (((page - 1L) * 100 + pagePct) * 95 / (total * 100L)).toInt()
                        val next = EnhancementExportState(overall, page, total, pagePct)
                        // Posting only changed states keeps identical updates off the main thread.
                        if (next != lastProgress) {
                            state.postValue(next)
                            lastProgress = next
                        }
                    }
                } else source
                checkCancelled()
                // "wt" truncates any existing content; a null stream reaches error() and is
                // reported as a failure.
                app.contentResolver.openOutputStream(destination, "wt")?.use { out ->
                    BufferedInputStream(FileInputStream(output), 8192).use { input ->
                        val buffer = ByteArray(256 * 1024)
                        var copied = 0L
                        var lastPercent = -1
                        while (true) {
                            checkCancelled()
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            copied += read
                            // coerceAtLeast(1) avoids dividing by zero for an empty file; a book
                            // half copied gives 95+2 = 97, and neither branch reaches 100 here.
                            val percent = if (book) 95 + (copied * 4 / output.length().coerceAtLeast(1L)).toInt()
                            else (copied * 99 / output.length().coerceAtLeast(1L)).toInt()
                            if (percent != lastPercent) {
                                state.postValue(EnhancementExportState(percent = percent))
                                lastPercent = percent
                            }
                        }
                        out.flush()
                    }
                } ?: error("Destination is not writable")
                checkCancelled()
                // Set only after the last cancel check, so a cancel during the flush still deletes
                // the output.
                completed = true
                state.postValue(EnhancementExportState(percent = 100, done = true))
            } catch (cancellation: CancellationException) {
                state.postValue(EnhancementExportState(cancelled = true))
            } catch (exception: Exception) {
                Log.e(TAG, "Export failed", exception)
                state.postValue(EnhancementExportState(failed = true))
            } catch (error: LinkageError) {
                Log.e(TAG, "Native runtime unavailable", error)
                state.postValue(EnhancementExportState(failed = true))
            } catch (error: OutOfMemoryError) {
                Log.e(TAG, "Export memory exhausted", error)
                state.postValue(EnhancementExportState(failed = true))
            } finally {
                if (!completed) removeOutput(destination)
                workDir?.deleteRecursively()
                ownedImage?.delete()
                // Released only by a run that took it; the early return at start never reaches
                // here.
                if (book) EnhancementRuntime.busy.set(false)
            }
        }
    }

    private fun checkCancelled() {
        if (cancelled.get()) throw CancellationException()
    }

    private fun removeOutput(uri: Uri) {
        runCatching {
            // If the Uri is not a document or deleteDocument returns false, ContentResolver.delete
            // is tried; any exception is only logged.
            if (!DocumentsContract.isDocumentUri(app, uri) ||
                !DocumentsContract.deleteDocument(app.contentResolver, uri)
            ) {
                app.contentResolver.delete(uri, null, null)
            }
        }.onFailure { Log.w(TAG, "Could not remove incomplete document", it) }
    }

    override fun onCleared() {
        // The worker is not interrupted; it stops at its next check and cleans up itself.
        cancelled.set(true)
        if (!started) ownedImage?.delete()
    }

    private companion object { const val TAG = "EnhancementExport" }
}
