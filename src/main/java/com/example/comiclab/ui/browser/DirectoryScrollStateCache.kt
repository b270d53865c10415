/*
 * Stores scroll states keyed by absolute path, so relative and absolute forms of the same
 * directory share one entry. restore replaces all stored states, and snapshot returns them in
 * insertion order.
 */
package com.example.comiclab.ui.browser

import java.io.File

internal class DirectoryScrollStateCache(
    initialStates: Iterable<FileListScrollState> = emptyList()
) {
    private val states = LinkedHashMap<String, FileListScrollState>()

    init {
        restore(initialStates)
    }

    fun save(state: FileListScrollState) {
        // absolutePath resolves a relative path against the working directory but keeps ..
        // segments and symlinks, so such variants remain separate keys.
        val canonicalPath = File(state.directoryPath).absolutePath
        states[canonicalPath] = state.copy(directoryPath = canonicalPath)
    }

    fun get(directoryPath: String): FileListScrollState? {
        return states[File(directoryPath).absolutePath]
    }

    fun snapshot(): List<FileListScrollState> = states.values.toList()

    fun restore(savedStates: Iterable<FileListScrollState>) {
        states.clear()
        savedStates.forEach(::save)
    }
}
