/*
 * Runs one archive translation on a background worker and writes the translated archive into a
 * caller-chosen document URI, publishing progress as ArchiveTranslationExportState values. start
 * claims the shared EnhancementRuntime busy flag, translates into a fresh directory under the app
 * cache, then streams the result file into the destination. Progress runs from 0 to 95 during
 * translation and from 95 to 99 during the copy, and reaches 100 only when the export is done. The
 * cancelled flag is checked between steps. Any run that does not complete deletes the destination
 * and the work directory, and always releases the busy flag.
 */
package com.example.comiclab.ui.reader.translation

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.example.comiclab.core.reader.enhance.EnhancementRuntime
import com.example.comiclab.core.reader.translation.ArchiveTranslation
import com.example.comiclab.core.reader.translation.TranslationModels
import com.example.comiclab.core.reader.translation.TranslationSettingsStore
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Archive translation worker. It uses the application context and works
 * under the app cache, copying the result into the selected document only
 * once translation has finished. Unfinished output is removed.
 */
class ArchiveTranslationExportViewModel(
    application: Application
) : AndroidViewModel(application) {
    /**
     * Set directly on the calling thread before the worker starts, then posted from the worker.
     */
    val state = MutableLiveData(ArchiveTranslationExportState())
    /**
     * Shared with ArchiveTranslation.translate and read through checkCancelled; reset to false
     * when a run starts.
     */
    val cancelled = AtomicBoolean(false)
    private val app = application
    /**
     * Limits start to one run per ViewModel; later calls return without touching state.
     */
    var started = false
        private set
    var target: Uri? = null
        private set

    fun start(source: File, destination: Uri, language: String) {
        if (started) return
        started = true
        target = destination
        // Another job already holds the flag, so the destination is removed and failure is
        // reported. The flag is not released here because this call never took it.
        if (!EnhancementRuntime.busy.compareAndSet(false, true)) {
            removeOutput(destination)
            state.value = ArchiveTranslationExportState(
                failed = true,
                busy = true
            )
            return
        }
        cancelled.set(false)
        // LiveData.setValue must run on the main thread, so start has to be called there.
        state.value = ArchiveTranslationExportState(percent = 0, stage = "models")
        EnhancementRuntime.worker.execute {
            // Becomes true only after the last cancellation check, so the finally block deletes
            // the destination on every failure or cancel.
            var completed = false
            var workDir: File? = null
            try {
                checkCancelled()
                val settings = TranslationSettingsStore.load(app)
                val dir = File(
                    app.cacheDir,
                    "archive-translation/${UUID.randomUUID()}"
                )
                workDir = dir
                // mkdirs returns false when the directory already exists, which isDirectory
                // accepts. Any other failure throws IllegalStateException and takes the failure
                // path.
                check(dir.mkdirs() || dir.isDirectory)
                val result = ArchiveTranslation.translate(
                    context = app,
                    source = source,
                    directory = dir,
                    cancelled = cancelled,
                    language = language,
                    settings = settings
                ) { page, count, pageProgress, stage, translated, kept ->
                    // Translation covers 0..95 %, the copy to the destination the rest.
                    val percent = if (page > 0 && count > 0) {
                        (((page - 1L) * 100L + pageProgress.coerceAtLeast(0)) *
                            95L / (count.toLong() * 100L)).toInt()
                    } else 0
                    // For example, page 3 of 10 at 50 % gives (200 + 50) * 95 / 1000 = 23. A
                    // negative pageProgress counts as 0, and Long arithmetic keeps large page
                    // counts from overflowing.
                    state.postValue(
                        ArchiveTranslationExportState(
                            percent = percent,
                            page = page,
                            total = count,
                            stage = stage,
                            translatedPages = translated,
                            keptOriginalPages = kept
                        )
                    )
                }
                checkCancelled()
                // Mode "wt" truncates the destination, so a shorter result leaves no old bytes
                // behind.
                val stream = app.contentResolver.openOutputStream(
                    destination,
                    "wt"
                ) ?: error("Destination is not writable")
                stream.use { output ->
                    result.file.inputStream().buffered().use { input ->
                        val bytes = ByteArray(256 * 1024)
                        var copied = 0L
                        var lastPercent = -1
                        var read: Int
                        while (true) {
                            checkCancelled()
                            read = input.read(bytes)
                            if (read < 0) break
                            output.write(bytes, 0, read)
                            copied += read
                            // Half of a 1000-byte file gives 95 + 500 * 4 / 1000 = 97. An empty
                            // file divides by 1 instead of 0, and the cap of 99 keeps 100 for the
                            // done state.
                            val percent = 95 +
                                (copied * 4L / result.file.length().coerceAtLeast(1L))
                                    .toInt()
                            // Posts only when the whole percent changes, not once per 256 KiB
                            // buffer.
                            if (percent != lastPercent) {
                                state.postValue(
                                    ArchiveTranslationExportState(
                                        percent = percent.coerceAtMost(99),
                                        page = result.translatedPages +
                                            result.keptOriginalPages,
                                        total = result.translatedPages +
                                            result.keptOriginalPages,
                                        stage = "save",
                                        translatedPages = result.translatedPages,
                                        keptOriginalPages = result.keptOriginalPages
                                    )
                                )
                                lastPercent = percent
                            }
                        }
                        output.flush()
                    }
                }
                // A cancel that arrives during or after the copy still counts as cancelled, and
                // the written output is removed.
                checkCancelled()
                completed = true
                val total = result.translatedPages + result.keptOriginalPages
                state.postValue(
                    ArchiveTranslationExportState(
                        percent = 100,
                        page = total,
                        total = total,
                        stage = "done",
                        translatedPages = result.translatedPages,
                        keptOriginalPages = result.keptOriginalPages,
                        done = true
                    )
                )
            } catch (_: CancellationException) {
                // Caught ahead of Exception because java.util.concurrent.CancellationException is
                // an IllegalStateException, which the next clause would otherwise take as a
                // failure.
                state.postValue(ArchiveTranslationExportState(cancelled = true))
            } catch (error: Exception) {
                Log.w("ArchiveTranslation", "Export failed (${error.javaClass.simpleName})")
                state.postValue(ArchiveTranslationExportState(failed = true))
            } catch (error: LinkageError) {
                // Native library load errors are LinkageErrors and are reported as failures. Other
                // Errors are not caught and propagate after the finally block.
                Log.w("ArchiveTranslation", "Native translation runtime unavailable (${error.javaClass.simpleName})")
                state.postValue(ArchiveTranslationExportState(failed = true))
            } catch (_: OutOfMemoryError) {
                Log.w("ArchiveTranslation", "Translation ran out of memory")
                state.postValue(ArchiveTranslationExportState(failed = true))
            } finally {
                if (!completed) removeOutput(destination)
                workDir?.deleteRecursively()
                // Released last, after cleanup, so a new run cannot start while this one's files
                // are still being removed.
                EnhancementRuntime.busy.set(false)
            }
        }
    }

    private fun checkCancelled() = TranslationModels.checkCancelled(cancelled)

    private fun removeOutput(uri: Uri) {
        runCatching {
            // Non-document URIs, or document URIs that deleteDocument does not delete, fall back
            // to ContentResolver.delete.
            if (!DocumentsContract.isDocumentUri(app, uri) ||
                !DocumentsContract.deleteDocument(app.contentResolver, uri)
            ) app.contentResolver.delete(uri, null, null)
        }.onFailure {
            // Errors are only logged, so cleanup inside the finally block never replaces the
            // outcome already posted.
            Log.w(
                "ArchiveTranslation",
                "Could not remove incomplete output (${it.javaClass.simpleName})"
            )
        }
    }

    override fun onCleared() {
        // Only signals the worker, which stops at its next checkCancelled and then runs its own
        // cleanup.
        cancelled.set(true)
    }
}
