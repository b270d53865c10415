/*
 * The user's favourite folders, newest first, each with the time it was added.
 */
package com.example.comiclab.core.store

import android.content.Context
import org.json.JSONObject
import java.io.File

object FavoritePathStore {
    data class Item(val directory: File, val addedAt: Long)

    /**
     * Folders are matched by absolute path, so each folder has at most one entry.
     */
    private val collection = StoredPathCollection<Item>(
        preferencesName = "favorite_paths",
        key = "items",
        fileOf = Item::directory,
        withFile = { item, directory -> item.copy(directory = directory) },
        decode = { json -> Item(File(json.storedPath()), json.getLong("addedAt")) },
        encode = { item -> JSONObject().put("path", item.directory.absolutePath).put("addedAt", item.addedAt) },
    )

    fun items(context: Context): List<Item> = collection.items(context)

    fun isFavorite(context: Context, directory: File): Boolean = collection.contains(context, directory)

    /**
     * Recording a folder that is already a favourite moves it to the top with the current time.
     */
    fun record(context: Context, directory: File) =
        collection.put(context, Item(directory, System.currentTimeMillis()))

    fun remove(context: Context, directory: File) = collection.remove(context, directory)

    fun clear(context: Context) = collection.clear(context)

    /**
     * Only folders not yet stored are added, and the list is then re-sorted by addedAt, newest
     * first; returns how many were added.
     */
    fun merge(context: Context, items: List<Item>): Int = collection.merge(context, items) { it.addedAt }

    /**
     * Throws when the stored list cannot be parsed, where items would return an empty list.
     */
    fun validateReadable(context: Context) = collection.validateReadable(context)

    /**
     * Entries at or below oldDirectory get the remapped path and keep their addedAt; the other
     * entries are left as they were.
     */
    fun moveDirectory(context: Context, oldDirectory: File, newDirectory: File) =
        collection.moveDirectory(context, oldDirectory, newDirectory)
}
