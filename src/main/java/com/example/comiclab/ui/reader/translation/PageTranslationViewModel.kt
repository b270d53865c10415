/*
 * Runs a single-page translation job on the shared enhancement worker and reports its progress
 * through LiveData. start claims the runtime-wide busy flag, processes the page once and caches
 * the analysis, renders it in the requested style, then passes the outcome to publish, which
 * applies it on the main thread. Result files are reference-counted through retainFile and
 * releaseFile, and previews are counted separately. Once the model is cleared and nothing is
 * running, pending, previewed or held, cleanup deletes the per-instance cache directory. All
 * mutable bookkeeping is guarded by the instance monitor.
 */
package com.example.comiclab.ui.reader.translation

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.example.comiclab.core.reader.enhance.EnhancementRuntime
import com.example.comiclab.core.reader.translation.SinglePageTranslation
import com.example.comiclab.core.reader.translation.TranslationAnalysis
import com.example.comiclab.core.reader.translation.TranslationSettingsStore
import com.example.comiclab.core.reader.translation.TranslationStyle
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class PageTranslationViewModel(
    private val app: Application
) : AndroidViewModel(app) {

    val state = MutableLiveData(TranslationUiState())
    val cancelled = AtomicBoolean()
    /**
     * A random subdirectory for each instance, so one model's cleanup removes only its own files.
     */
    val directory = File(app.cacheDir, "page-translation/${UUID.randomUUID()}")

    private val main = Handler(Looper.getMainLooper())
    private var running = false
    /**
     * True from the moment publish posts a state until the main thread applies it, which blocks
     * both start and cleanup during that gap.
     */
    private var pendingPublication = false
    private var disposed = false
    private var previews = 0
    private var cleanupScheduled = false
    @Volatile
    var analysis: TranslationAnalysis? = null
        private set
    /**
     * The archive, entry and language the analysis was made for; another page or language
     * processes anew.
     */
    @Volatile
    private var analysisKey: List<String>? = null
    @Volatile
    private var processingStage = "ready"
    private var latestResult: File? = null
    private val retiredResults = mutableSetOf<File>()
    /**
     * Counts the holders of each result file; a retired file is deleted only once its count is
     * gone.
     */
    private val fileUsers = mutableMapOf<File, Int>()

    @Synchronized
    fun retainFile(file: File) {
        fileUsers[file] = (fileUsers[file] ?: 0) + 1
    }

    @Synchronized
    fun releaseFile(file: File) {
        // For example, two retains followed by one release leave 1; the second release removes the
        // key, and pruneResults can then delete the file if it was retired.
        val remaining = checkNotNull(fileUsers[file]) { "Unbalanced translation file release" } - 1
        if (remaining == 0) fileUsers.remove(file) else fileUsers[file] = remaining
        pruneResults()
    }

    // Drops retired results that nobody holds anymore, deleting their files.
    private fun pruneResults() {
        // An entry leaves the set only when it is unheld and either already missing or
        // successfully deleted; a failed delete keeps it for a later prune.
        retiredResults.removeAll { file ->
            !fileUsers.containsKey(file) && (!file.exists() || file.delete())
        }
    }

    private fun publish(value: TranslationUiState) {
        synchronized(this) { pendingPublication = true }
        main.post {
            synchronized(this) {
                // Showing a new file retires the old one; republishing the same file, as cancelled
                // and failed runs do with the previous result, retires nothing.
                if (latestResult != value.result) {
                    latestResult?.let(retiredResults::add)
                }
                latestResult = value.result
                // After onCleared the LiveData is left untouched, but the bookkeeping still runs
                // so cleanup can proceed.
                if (!disposed) state.value = value
                pendingPublication = false
                pruneResults()
                cleanup()
            }
        }
    }

    @Synchronized
    fun acquirePreview() {
        previews += 1
    }

    @Synchronized
    fun releasePreview() {
        previews -= 1
        cleanup()
    }

    fun start(
        archive: File,
        entry: String,
        language: String,
        style: TranslationStyle
    ) {
        synchronized(this) {
            // Allows one job per model, and none while a finished outcome is still queued for the
            // main thread.
            if (running || pendingPublication || disposed) return
            // The busy flag is shared across the runtime; if another enhancement holds it, only
            // the error field is set to "busy" and the rest of the state is kept.
            if (!EnhancementRuntime.busy.compareAndSet(false, true)) {
                state.value = (state.value ?: TranslationUiState())
                    .copy(error = "busy")
                return
            }
            running = true
            cancelled.set(false)
            processingStage = "models"
            // Kept so that cancelled or failed runs go on showing the earlier result.
            val previous = state.value?.result
            state.value = TranslationUiState("models", true, previous, null)
            EnhancementRuntime.worker.execute {
                try {
                    // mkdirs returns false when the directory already exists, so isDirectory lets
                    // reruns pass.
                    check(directory.mkdirs() || directory.isDirectory)
                    val engine = SinglePageTranslation(app, cancelled) { value ->
                        processingStage = value
                        state.postValue(TranslationUiState(value, true, previous, null))
                    }
                    // Only a successful process stores the analysis, so a failed run retries from
                    // the start next time.
                    val key = listOf(archive.path, entry, language)
                    val parsed = analysis?.takeIf { analysisKey == key } ?: engine.process(
                        archive,
                        entry,
                        directory,
                        TranslationSettingsStore.load(app),
                        language
                    ).also { analysis = it; analysisKey = key }
                    processingStage = "render"
                    val result = engine.render(parsed, directory, style)
                    publish(TranslationUiState("done", false, result, null))
                } catch (_: CancellationException) {
                    publish(TranslationUiState("cancelled", false, previous, null))
                } catch (error: Exception) {
                    logSafeFailure(error)
                    publish(TranslationUiState("failed", false, previous, safeError(error)))
                } catch (error: LinkageError) {
                    logSafeFailure(error)
                    publish(TranslationUiState("failed", false, previous, "native"))
                } catch (error: OutOfMemoryError) {
                    logSafeFailure(error)
                    publish(TranslationUiState("failed", false, previous, "memory"))
                } finally {
                    // Released in finally on every outcome, before running is cleared.
                    EnhancementRuntime.busy.set(false)
                    synchronized(this) {
                        running = false
                        // Covers the case where onCleared arrived while the job was still running.
                        cleanup()
                    }
                }
            }
        }
    }

    fun cancel() = cancelled.set(true)

    /**
     * Sets the cancel flag for a running job; deletion waits until the job, the pending
     * publication, previews and file holders are all done.
     */
    override fun onCleared() = synchronized(this) {
        disposed = true
        cancelled.set(true)
        cleanup()
    }

    // Removes the working directory once the model is cleared and nothing uses its files.
    private fun cleanup() {
        // Any of these means files may still be read or written; whichever of them finishes last
        // calls cleanup again.
        if (!disposed || running || pendingPublication || previews != 0 || fileUsers.isNotEmpty() ||
            cleanupScheduled
        ) {
            return
        }
        // Prevents the deletion from being scheduled twice.
        cleanupScheduled = true
        analysis = null
        EnhancementRuntime.io.execute { directory.deleteRecursively() }
    }

    /**
     * Maps exception messages to short codes by substring, and the order matters: a message
     * containing both "storage" and "limit" yields "storage". Messages that begin with "AI HTTP "
     * are passed through whole.
     */
    private fun safeError(error: Exception): String = when {
        error.message?.contains("Automatic translation is disabled") == true ->
            "translation_disabled"
        error.message?.contains("Model package is not installed") == true ->
            "models_missing"
        error.message?.contains("Model package is incomplete or damaged") == true ->
            "models_missing"
        error.message?.startsWith("AI HTTP ") == true -> error.message.orEmpty()
        error.message?.contains("does not fit") == true -> "overflow"
        error.message?.contains("No text") == true ||
            error.message?.contains("No readable") == true -> "no_text"
        error.message?.contains("storage", ignoreCase = true) == true -> "storage"
        error.message?.contains("limit", ignoreCase = true) == true ||
            error.message?.contains("budget", ignoreCase = true) == true ||
            error.message?.contains("supported", ignoreCase = true) == true -> "limit"
        else -> "processing"
    }

    /**
     * Logs only the stage, class names and top frames, never the exception message.
     */
    private fun logSafeFailure(error: Throwable) {
        val stage = processingStage.replace('|', '/')
        val cause = error.cause?.javaClass?.simpleName ?: "none"
        Log.e(
            "PageTranslation",
            "Failed at stage=$stage type=${error.javaClass.simpleName} " +
                "frame=${error.topFrame()} cause=$cause causeFrame=${error.cause.topFrame()}"
        )
    }

    /**
     * Formats the first stack frame as Class.method:line, or "none" when the throwable is null or
     * its trace is empty.
     */
    private fun Throwable?.topFrame(): String {
        val frame = this?.stackTrace?.firstOrNull() ?: return "none"
        return "${frame.className.substringAfterLast('.')}." +
            "${frame.methodName}:${frame.lineNumber}"
    }
}
