/*
 * Connects one process-wide ConfigurationImportCoordinator to Android. It is given a single-thread
 * executor and a poster onto the main looper. Its load step reads the URI as UTF-8 text, decodes
 * it and merges it into ComicLabConfigurationStore. A refresh step applies the decoded app
 * settings through AppSettings. The public functions only forward to that one coordinator, so
 * listeners and running state are shared across the whole process.
 */
package com.example.comiclab

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.example.comiclab.core.settings.ComicLabConfigurationJson
import com.example.comiclab.core.settings.ComicLabConfigurationStore
import java.io.InputStreamReader
import java.util.concurrent.Executors

object ProcessConfigurationImportCoordinator {
    /**
     * Created once when the object first initializes and bound to the main looper, so posted
     * actions run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * If the resolver returns no stream, the loader throws through error with the localized
     * open-failure message. Otherwise the payload pairs the merge summary with the decoded app
     * settings.
     */
    private val coordinator = ConfigurationImportCoordinator(
        backgroundExecutor = Executors.newSingleThreadExecutor(),
        mainThreadPoster = { action -> mainHandler.post(action) },
        loadPayload = { context, uri ->
            val json = context.contentResolver.openInputStream(uri)
                ?.use { input -> InputStreamReader(input, Charsets.UTF_8).use { reader -> reader.readText() } }
                ?: error(context.getString(R.string.configuration_open_input_failed))
            val decoded = ComicLabConfigurationJson.decode(json)
            val summary = ComicLabConfigurationStore.importAndMerge(
                context,
                decoded.configuration,
                decoded.skippedEntries,
                false
            )
            ConfigurationImportPayload(summary, decoded.configuration.appSettings)
        },
        refreshRuntime = { context, appSettings ->
            AppSettings.applySnapshot(context, appSettings)
        }
    )

    fun addListener(listener: ConfigurationImportCoordinator.Listener) {
        coordinator.addListener(listener)
    }

    fun removeListener(listener: ConfigurationImportCoordinator.Listener) {
        coordinator.removeListener(listener)
    }

    fun isRunning(): Boolean = coordinator.isRunning()

    fun start(context: Context, uri: Uri): Boolean = coordinator.start(context, uri)
}
