/*
 * The user's favourite comics, newest first, each with the time it was added and the file's size
 * and modification time when recorded.
 */
package com.example.comiclab.core.store

import android.content.Context
import org.json.JSONObject
import java.io.File

object FavoriteComicStore {
    /**
     * fileSize and modifiedAt are read from the file when it is recorded; java.io.File gives 0 for
     * both when the file is missing.
     */
    data class Item(val file: File, val addedAt: Long, val fileSize: Long, val modifiedAt: Long)

    /**
     * Entries are matched by absolute path, so a comic has at most one entry and a write replaces
     * any older entry for the same path.
     */
    private val collection = StoredPathCollection<Item>(
        preferencesName = "favorite_comics",
        key = "items",
        fileOf = Item::file,
        withFile = { item, file -> item.copy(file = file) },
        decode = { json ->
            Item(File(json.storedPath()), json.getLong("addedAt"), json.getLong("fileSize"), json.getLong("modifiedAt"))
        },
        encode = { item ->
            JSONObject().put("path", item.file.absolutePath).put("addedAt", item.addedAt)
                .put("fileSize", item.fileSize).put("modifiedAt", item.modifiedAt)
        },
    )

    fun items(context: Context): List<Item> = collection.items(context)

    fun isFavorite(context: Context, file: File): Boolean = collection.contains(context, file)

    /**
     * Recording a comic that is already a favourite moves it to the top with a fresh time, size
     * and modification time.
     */
    fun record(context: Context, file: File) =
        collection.put(context, Item(file, System.currentTimeMillis(), file.length(), file.lastModified()))

    fun remove(context: Context, file: File) = collection.remove(context, file)

    fun clear(context: Context) = collection.clear(context)

    /**
     * Only paths not yet stored are added, then the whole list is sorted by addedAt, newest first;
     * stored A (5) with candidates A (9) and B (7) gives B, A and returns 1.
     */
    fun merge(context: Context, items: List<Item>): Int = collection.merge(context, items) { it.addedAt }

    fun validateReadable(context: Context) = collection.validateReadable(context)

    fun moveDirectory(context: Context, oldDirectory: File, newDirectory: File) =
        collection.moveDirectory(context, oldDirectory, newDirectory)
}
