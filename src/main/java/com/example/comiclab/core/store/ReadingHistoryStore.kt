/*
 * The files the user opened, most recently read first, each with the time it was last read and
 * the file's size and modification time at that moment.
 */
package com.example.comiclab.core.store

import android.content.Context
import org.json.JSONObject
import java.io.File

object ReadingHistoryStore {
    data class Item(val file: File, val lastReadAt: Long, val fileSize: Long, val modifiedAt: Long)

    private val collection = StoredPathCollection<Item>(
        preferencesName = "reading_history",
        key = "items",
        fileOf = Item::file,
        withFile = { item, file -> item.copy(file = file) },
        decode = { json ->
            Item(File(json.storedPath()), json.getLong("lastReadAt"), json.getLong("fileSize"), json.getLong("modifiedAt"))
        },
        encode = { item ->
            JSONObject().put("path", item.file.absolutePath).put("lastReadAt", item.lastReadAt)
                .put("fileSize", item.fileSize).put("modifiedAt", item.modifiedAt)
        },
    )

    fun items(context: Context): List<Item> = collection.items(context)

    /**
     * Moves the file to the top with the current time; called on every reader or ebook open.
     */
    fun record(context: Context, file: File) =
        collection.put(context, Item(file, System.currentTimeMillis(), file.length(), file.lastModified()))

    fun remove(context: Context, file: File) = collection.remove(context, file)

    fun clear(context: Context) = collection.clear(context)

    fun merge(context: Context, items: List<Item>): Int = collection.merge(context, items) { it.lastReadAt }

    fun validateReadable(context: Context) = collection.validateReadable(context)

    fun moveDirectory(context: Context, oldDirectory: File, newDirectory: File) =
        collection.moveDirectory(context, oldDirectory, newDirectory)
}
