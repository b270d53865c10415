/*
 * Keeps each ebook's reading position (chapter, scroll fraction, coordinate version and, when known,
 * the chapter count) as one JSON value keyed by the file's identity, its canonical path. A stored
 * value that cannot be parsed makes load throw rather than read as absent.
 */
package com.example.comiclab.core.store

import android.content.Context
import android.content.SharedPreferences
import com.example.comiclab.core.settings.ComicLabEbookProgress
import com.example.comiclab.ebook.EbookProgress
import org.json.JSONObject
import java.io.File

object EbookProgressStore {
    private const val PREFS_NAME = "ebook_progress"

    private fun preferences(context: Context): SharedPreferences = PrefsGateway.open(context, PREFS_NAME)

    fun fileIdentity(file: File): String = runCatching { file.canonicalPath }.getOrDefault(file.absolutePath)

    private fun readStored(context: Context, file: File): JSONObject? =
        preferences(context).getString(fileIdentity(file), null)?.let(::JSONObject)

    fun load(context: Context, file: File): EbookProgress? = readStored(context, file)?.let { json ->
        EbookProgress(json.getInt("chapterIndex"), json.getDouble("scrollFraction").toFloat(), json.getInt("coordinateVersion"))
    }

    fun save(context: Context, file: File, progress: EbookProgress, chapterCount: Int?) {
        val value = progress.normalized()
        val json = JSONObject()
            .put("chapterIndex", value.chapterIndex)
            .put("scrollFraction", value.scrollFraction.toDouble())
            .put("coordinateVersion", value.coordinateVersion)
        chapterCount?.takeIf { it > 0 }?.let { json.put("chapterCount", it) }
        preferences(context).edit().putString(fileIdentity(file), json.toString()).apply()
    }

    private fun chapterCount(json: JSONObject): Int? =
        if (json.has("chapterCount")) json.getInt("chapterCount") else null

    /**
     * Position through the whole book on a 0..1000 scale; 0 while the chapter count is unknown.
     */
    fun savedSliderProgress(context: Context, file: File): Int {
        val json = readStored(context, file) ?: return 0
        val count = chapterCount(json)?.takeIf { it > 0 } ?: return 0
        val progress = load(context, file) ?: return 0
        return ((progress.chapterIndex + progress.scrollFraction) / count * 1000f).toInt().coerceIn(0, 1000)
    }

    fun exportSavedProgress(context: Context, files: Set<File>): List<ComicLabEbookProgress> =
        files.mapNotNull { file ->
            val json = runCatching { readStored(context, file) }.getOrNull() ?: return@mapNotNull null
            val progress = runCatching { load(context, file) }.getOrNull() ?: return@mapNotNull null
            ComicLabEbookProgress(file.absolutePath, progress.chapterIndex, progress.scrollFraction, progress.coordinateVersion, chapterCount(json))
        }

    /**
     * Called before a cut of a file or folder: notes the progress stored for the source and returns
     * the step that re-keys it under the target once the move succeeded, or null when the source
     * has no stored progress.
     */
    fun prepareMove(context: Context, source: File): ((File) -> Unit)? {
        val sourceIdentity = fileIdentity(source)
        val moved = preferences(context).all.filter { (key, value) ->
            value is String && BookcaseFolderPaths.isPathInDirectory(key, sourceIdentity)
        }
        if (moved.isEmpty()) return null
        return { target ->
            val targetIdentity = fileIdentity(target)
            val editor = preferences(context).edit()
            moved.forEach { (key, value) ->
                editor.remove(key)
                editor.putString(BookcaseFolderPaths.remapPath(key, sourceIdentity, targetIdentity), value as String)
            }
            editor.apply()
        }
    }
}
