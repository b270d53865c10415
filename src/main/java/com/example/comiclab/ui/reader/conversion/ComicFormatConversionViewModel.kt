/*
 * Runs one comic archive format conversion in the background and publishes its progress as
 * LiveData states. start claims the shared EnhancementRuntime busy flag, converts the source into
 * a temporary cache file on the io executor, and then streams that file into the destination Uri.
 * Cancellation is cooperative: the cancelled flag is checked between steps and is also handed to
 * the converter. Whatever the outcome, the finally block deletes the work directory, removes
 * partial output unless the run completed, and frees the busy slot.
 */
package com.example.comiclab.ui.reader.conversion

import android.app.Application
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.example.comiclab.core.archive.ComicConversionTarget
import com.example.comiclab.core.archive.ComicFormatConverter
import com.example.comiclab.core.reader.enhance.EnhancementRuntime
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

internal class ComicFormatConversionViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application

    val state = MutableLiveData(ComicFormatConversionState())
    /**
     * Reset to false by each start and set by onCleared; the converter receives this same
     * instance.
     */
    val cancelled = AtomicBoolean()

    /**
     * True only while this instance holds EnhancementRuntime.busy, so repeated acquire calls do
     * not fail against its own claim.
     */
    private var ownsBusySlot = false

    var started = false
        private set

    var target: Uri? = null
        private set

    fun acquireBusySlot(): Boolean {
        if (ownsBusySlot) {
            return true
        }

        // An atomic false-to-true switch lets only one task across the process hold the slot; on
        // failure the busy flag in the state marks the slot as held elsewhere.
        ownsBusySlot = EnhancementRuntime.busy.compareAndSet(false, true)
        if (!ownsBusySlot) {
            state.value = ComicFormatConversionState(failed = true, busy = true)
        }

        return ownsBusySlot
    }

    fun releaseBusySlot() {
        // Once started, the worker's finally block owns the release, so this does nothing.
        if (!started && ownsBusySlot) {
            ownsBusySlot = false
            EnhancementRuntime.busy.set(false)
        }
    }

    fun start(source: File, destination: Uri, targetFormat: ComicConversionTarget) {
        // started is never reset, so a second call is ignored even after the first run ends.
        if (started || !acquireBusySlot()) {
            return
        }

        started = true
        target = destination
        cancelled.set(false)
        state.value = ComicFormatConversionState(percent = 0)

        EnhancementRuntime.io.execute {
            var completed = false
            var workDir: File? = null

            try {
                checkCancelled()

                // A random subdirectory keeps runs from sharing files; an existing directory also
                // passes the check.
                val directory = File(app.cacheDir, "comic-format-conversion/${UUID.randomUUID()}")
                check(directory.mkdirs() || directory.isDirectory)
                workDir = directory
                // Conversion progress is 90 * current / total with total clamped to at least 1, so
                // 3 of 10 entries reports 27 and the value is capped at 90.
                val converted = File(directory, "converted.${targetFormat.extension}")

                // Conversion covers 0-90 %, copying to the destination 95-99 %.
                ComicFormatConverter.convert(
                    source = source,
                    output = converted,
                    target = targetFormat,
                    cancelled = cancelled,
                    onPage = { current, total ->
                        state.postValue(
                            ComicFormatConversionState(
                                percent = (90 * current / total.coerceAtLeast(1)).coerceAtMost(90),
                                page = current,
                                total = total,
                            )
                        )
                    },
                )

                checkCancelled()
                state.postValue(ComicFormatConversionState(percent = 95, saving = true))

                // Mode "wt" truncates, so an older, longer document keeps no trailing bytes.
                val output = app.contentResolver.openOutputStream(destination, "wt")
                    ?: error("Destination is not writable")
                output.use { stream ->
                    converted.inputStream().buffered().use { input ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 32)
                        var copied = 0L
                        var reported = 95

                        while (true) {
                            // Checking before every read lets a cancel stop mid-copy; the partial
                            // destination is then removed in finally.
                            checkCancelled()
                            val read = input.read(buffer)
                            if (read < 0) {
                                break
                            }

                            stream.write(buffer, 0, read)
                            copied += read

                            // With integer division, copying 500 of 1000 bytes gives 95 + 2000 /
                            // 1000 = 97. A state is posted only when this value changes.
                            val next = (95 + 4 * copied / converted.length().coerceAtLeast(1L))
                                .toInt()
                                .coerceAtMost(99)
                            if (next != reported) {
                                reported = next
                                state.postValue(ComicFormatConversionState(percent = reported, saving = true))
                            }
                        }

                        stream.flush()
                    }
                }

                // A cancel that arrives during the final flush still counts as interrupted, so the
                // output is deleted.
                checkCancelled()
                completed = true
                state.postValue(ComicFormatConversionState(percent = 100, done = true))
            } catch (_: CancellationException) {
                state.postValue(ComicFormatConversionState(cancelled = true))
            } catch (error: OutOfMemoryError) {
                postFailure("Conversion ran out of memory", error)
            } catch (error: LinkageError) {
                postFailure("Conversion runtime is unavailable", error)
            } catch (error: Exception) {
                postFailure("Conversion failed", error)
            } finally {
                if (!completed) {
                    removeOutput(destination)
                }

                workDir?.deleteRecursively()
                // The slot is freed on the worker thread while started stays true.
                ownsBusySlot = false
                EnhancementRuntime.busy.set(false)
            }
        }
    }

    private fun postFailure(message: String, error: Throwable) {
        Log.e(TAG, message, error)
        state.postValue(
            if (cancelled.get()) {
                ComicFormatConversionState(cancelled = true)
            } else {
                ComicFormatConversionState(failed = true)
            },
        )
    }

    private fun checkCancelled() {
        if (cancelled.get() || Thread.currentThread().isInterrupted) {
            throw CancellationException()
        }
    }

    /**
     * Tries a document delete first and falls back to ContentResolver.delete. It logs instead of
     * throwing, so the rest of the finally block still runs.
     */
    private fun removeOutput(uri: Uri) {
        try {
            val deleted = runCatching {
                DocumentsContract.isDocumentUri(app, uri) &&
                    DocumentsContract.deleteDocument(app.contentResolver, uri)
            }.getOrDefault(false)

            if (!deleted) {
                app.contentResolver.delete(uri, null, null)
            }
        } catch (error: Throwable) {
            Log.w(TAG, "Could not remove incomplete output", error)
        }
    }

    override fun onCleared() {
        // A running job is only signalled; its worker frees the slot once it stops.
        if (started) {
            cancelled.set(true)
        } else {
            releaseBusySlot()
        }
    }

    private companion object {
        const val TAG = "ComicFormatConversion"
    }
}
