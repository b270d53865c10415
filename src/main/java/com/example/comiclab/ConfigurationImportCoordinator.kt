/*
 * Runs one configuration import at a time: the payload is loaded on the background executor, then
 * on the main thread the runtime is refreshed with the imported settings and every listener hears
 * of the summary, or of the failure if loading or refreshing threw.
 */
package com.example.comiclab

import android.content.Context
import android.net.Uri
import com.example.comiclab.core.settings.ComicLabAppSettings
import com.example.comiclab.core.settings.ComicLabConfigurationImportSummary
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class ConfigurationImportCoordinator(
    private val backgroundExecutor: ExecutorService,
    private val mainThreadPoster: (Runnable) -> Unit,
    private val loadPayload: (Context, Uri) -> ConfigurationImportPayload,
    private val refreshRuntime: (Context, ComicLabAppSettings) -> Unit
) {
    /**
     * Called on the main thread.
     */
    interface Listener {
        fun onConfigurationImported(summary: ComicLabConfigurationImportSummary)
        fun onConfigurationImportFailed(error: Throwable)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private val running = AtomicBoolean(false)

    fun addListener(listener: Listener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun isRunning(): Boolean = running.get()

    /**
     * Returns false without starting while an import is running.
     */
    fun start(context: Context, uri: Uri): Boolean {
        if (!running.compareAndSet(false, true)) return false
        val appContext = context.applicationContext
        try {
            backgroundExecutor.execute {
                val loaded = runCatching { loadPayload(appContext, uri) }
                mainThreadPoster(Runnable {
                    val result = loaded.mapCatching { payload ->
                        refreshRuntime(appContext, payload.appSettings)
                        payload.summary
                    }
                    running.set(false)
                    result.fold(
                        onSuccess = { summary -> listeners.forEach { it.onConfigurationImported(summary) } },
                        onFailure = { error -> listeners.forEach { it.onConfigurationImportFailed(error) } }
                    )
                })
            }
        } catch (e: RuntimeException) {
            running.set(false)
            throw e
        }
        return true
    }
}
