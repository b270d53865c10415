/*
 * One path-keyed list kept as a JSON array under a single preferences key, newest first. Reads go
 * through readStoredCollection; a list that cannot be read is left untouched by every change except
 * clear, and validateReadable reports it.
 */
package com.example.comiclab.core.store

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

internal class StoredPathCollection<T>(
    private val preferencesName: String,
    private val key: String,
    private val fileOf: (T) -> File,
    private val withFile: (T, File) -> T,
    private val decode: (JSONObject) -> T,
    private val encode: (T) -> JSONObject,
) {
    private fun read(context: Context): List<T>? =
        readStoredCollection(context, preferencesName, key, decode)

    fun items(context: Context): List<T> = read(context).orEmpty()

    fun validateReadable(context: Context) {
        read(context) ?: error("Cannot read $preferencesName/$key")
    }

    fun contains(context: Context, file: File): Boolean =
        items(context).any { fileOf(it).absolutePath == file.absolutePath }

    fun clear(context: Context) {
        synchronized(this) { PrefsGateway.open(context, preferencesName).edit().remove(key).apply() }
    }

    /**
     * Applies the change to the stored list and writes the result, keeping the first entry for a
     * path; nothing is written when the stored list cannot be read.
     */
    fun update(context: Context, change: (List<T>) -> List<T>) {
        synchronized(this) {
            val current = read(context) ?: return
            val updated = change(current).distinctBy { fileOf(it).absolutePath }
            val array = JSONArray()
            updated.forEach { array.put(encode(it)) }
            PrefsGateway.open(context, preferencesName).edit().putString(key, array.toString()).apply()
        }
    }

    fun put(context: Context, item: T) = update(context) { items ->
        listOf(item) + items.filterNot { fileOf(it).absolutePath == fileOf(item).absolutePath }
    }

    fun remove(context: Context, file: File) = update(context) { items ->
        items.filterNot { fileOf(it).absolutePath == file.absolutePath }
    }

    /**
     * Adds the candidates whose paths are not stored yet, ordered by sortKey newest first, and
     * returns how many were added.
     */
    fun merge(context: Context, candidates: List<T>, sortKey: (T) -> Long): Int {
        var accepted = 0
        update(context) { items ->
            val known = items.mapTo(hashSetOf()) { fileOf(it).absolutePath }
            val added = candidates.filter { known.add(fileOf(it).absolutePath) }
            accepted = added.size
            (items + added).sortedByDescending(sortKey)
        }
        return accepted
    }

    fun moveDirectory(context: Context, oldDirectory: File, newDirectory: File) = update(context) { items ->
        items.map { item ->
            val path = fileOf(item).absolutePath
            val moved = BookcaseFolderPaths.remapPath(path, oldDirectory.absolutePath, newDirectory.absolutePath)
            if (moved == path) item else withFile(item, File(moved))
        }
    }
}
