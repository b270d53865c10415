/*
 * Writes a ComicLabConfiguration as JSON, each value under its property name (absent when null),
 * and reads such a document back. A document that is not a JSON object of version 1 is refused as a
 * whole; within a list, an element that is not a complete entry is dropped and counted as skipped.
 */
package com.example.comiclab.core.settings

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ComicLabConfigurationJson {
    /**
     * decode accepts only this version, while encode writes configuration.version as given, so a
     * document reads back only when that field equals VERSION.
     */
    const val VERSION = 1
    const val INVALID_DOCUMENT_MESSAGE = "Not a ComicLab configuration file"

    fun encode(configuration: ComicLabConfiguration): String {
        val settings = configuration.appSettings
        // Every list is written even when empty; nullable entry fields and all app settings go
        // through putOpt, which leaves the key out for null rather than writing JSON null.
        return JSONObject()
            .put("version", configuration.version)
            .put("exportedAt", configuration.exportedAt)
            .put("favoriteComics", JSONArray(configuration.favoriteComics.map {
                JSONObject().put("path", it.path).put("addedAt", it.addedAt).put("fileSize", it.fileSize).put("modifiedAt", it.modifiedAt)
            }))
            .put("favoritePaths", JSONArray(configuration.favoritePaths.map {
                JSONObject().put("path", it.path).put("addedAt", it.addedAt)
            }))
            .put("readingHistory", JSONArray(configuration.readingHistory.map {
                JSONObject().put("path", it.path).put("lastReadAt", it.lastReadAt).put("fileSize", it.fileSize).put("modifiedAt", it.modifiedAt)
            }))
            .put("bookcasePaths", JSONArray(configuration.bookcasePaths))
            .put("mangaReadingProgress", JSONArray(configuration.mangaReadingProgress.map {
                // An absent coveredPosition or totalCount is read back as null by intOrNull, since
                // isNull is true for a missing key.
                JSONObject().put("path", it.path).put("position", it.position).put("offset", it.offset)
                    .putOpt("coveredPosition", it.coveredPosition).putOpt("totalCount", it.totalCount)
            }))
            .put("ebookReadingProgress", JSONArray(configuration.ebookReadingProgress.map {
                // scrollFraction is widened to Double here; decode reads it with getDouble and
                // narrows it back to Float.
                JSONObject().put("path", it.path).put("chapterIndex", it.chapterIndex)
                    .put("scrollFraction", it.scrollFraction.toDouble()).put("coordinateVersion", it.coordinateVersion)
                    .putOpt("chapterCount", it.chapterCount)
            }))
            .put("appSettings", JSONObject()
                .putOpt("darkModeEnabled", settings.darkModeEnabled)
                .putOpt("languageTag", settings.languageTag)
                .putOpt("readingDirection", settings.readingDirection)
                .putOpt("doublePageReadingEnabled", settings.doublePageReadingEnabled)
                .putOpt("doublePageCoverSingle", settings.doublePageCoverSingle)
                .putOpt("volumeKeyPageTurn", settings.volumeKeyPageTurn)
                .putOpt("nextMangaEnabled", settings.nextMangaEnabled)
                .putOpt("autoHideSystemBars", settings.autoHideSystemBars)
                .putOpt("startMarkerErrorTags", settings.startMarkerErrorTags)
                .putOpt("customReaderBrightnessEnabled", settings.customReaderBrightnessEnabled)
                .putOpt("enhancementScale", settings.enhancementScale)
                .putOpt("customReaderBrightness", settings.customReaderBrightness)
                .putOpt("showFileReadingProgress", settings.showFileReadingProgress))
            .toString(2)
    }

    /**
     * Throws IllegalArgumentException with INVALID_DOCUMENT_MESSAGE when the text is not a version 1
     * configuration object.
     */
    fun decode(json: String): ComicLabConfigurationDecodeResult {
        val root = try {
            // optInt gives -1 for a missing version, so an object without one is refused like
            // version 2; invalid JSON or a non-object text raises JSONException, which is rethrown
            // with the same message and kept as the cause.
            JSONObject(json).takeIf { it.optInt("version", -1) == VERSION }
        } catch (e: JSONException) {
            throw IllegalArgumentException(INVALID_DOCUMENT_MESSAGE, e)
        } ?: throw IllegalArgumentException(INVALID_DOCUMENT_MESSAGE)
        // One counter is shared by every list, bookcase paths included, and returned in the
        // result; app settings never add to it.
        var skipped = 0
        // A missing or non-array key yields an empty list without counting. An element that is not
        // an object, or lacks a field decodeEntry needs, throws JSONException and is dropped and
        // counted; any other exception still escapes decode.
        fun <T> entries(name: String, decodeEntry: (JSONObject) -> T): List<T> {
            val array = root.optJSONArray(name) ?: return emptyList()
            return (0 until array.length()).mapNotNull { index ->
                try {
                    decodeEntry(array.getJSONObject(index))
                } catch (e: JSONException) {
                    skipped += 1
                    null
                }
            }
        }
        // A missing or blank path invalidates the whole entry, so {"path": " ", "addedAt": 1} is
        // skipped.
        fun JSONObject.path(): String = getString("path").takeIf { it.isNotBlank() } ?: throw JSONException("blank path")
        // Absent or explicit null gives null; a present value that getInt cannot read throws and
        // drops the entry.
        fun JSONObject.intOrNull(name: String): Int? = if (isNull(name)) null else getInt(name)
        // Each element must be a non-blank string; a number or object such as 5 is dropped and
        // counted rather than converted.
        val bookcasePaths = root.optJSONArray("bookcasePaths")?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                (array.opt(index) as? String)?.takeIf { it.isNotBlank() } ?: run { skipped += 1; null }
            }
        }.orEmpty()
        // A missing appSettings object decodes as settings with every field null.
        val settings = root.optJSONObject("appSettings") ?: JSONObject()
        // Settings are read leniently: a value of the wrong type becomes null instead of failing
        // or counting, so "darkModeEnabled": "true" gives null.
        fun bool(name: String) = settings.opt(name) as? Boolean
        // Any JSON number is truncated to Int, so an enhancementScale of 2.9 becomes 2.
        fun int(name: String) = (settings.opt(name) as? Number)?.toInt()
        fun string(name: String) = settings.opt(name) as? String
        // The version is read again from root, where it is already known to equal VERSION; a
        // missing exportedAt decodes as 0.
        val configuration = ComicLabConfiguration(
            root.getInt("version"),
            root.optLong("exportedAt", 0L),
            favoriteComics = entries("favoriteComics") {
                // All four fields are required; getLong throws for an absent or non-numeric value.
                ComicLabFavoriteComic(it.path(), it.getLong("addedAt"), it.getLong("fileSize"), it.getLong("modifiedAt"))
            },
            favoritePaths = entries("favoritePaths") { ComicLabFavoritePath(it.path(), it.getLong("addedAt")) },
            readingHistory = entries("readingHistory") {
                ComicLabHistoryEntry(it.path(), it.getLong("lastReadAt"), it.getLong("fileSize"), it.getLong("modifiedAt"))
            },
            bookcasePaths = bookcasePaths,
            mangaReadingProgress = entries("mangaReadingProgress") {
                ComicLabMangaProgress(it.path(), it.getInt("position"), it.getInt("offset"), it.intOrNull("coveredPosition"), it.intOrNull("totalCount"))
            },
            ebookReadingProgress = entries("ebookReadingProgress") {
                // A missing coordinateVersion defaults to 2, but a key present with JSON null
                // makes getInt throw, so that entry is dropped.
                ComicLabEbookProgress(
                    it.path(), it.getInt("chapterIndex"), it.getDouble("scrollFraction").toFloat(),
                    if (it.has("coordinateVersion")) it.getInt("coordinateVersion") else 2, it.intOrNull("chapterCount")
                )
            },
            appSettings = ComicLabAppSettings(
                darkModeEnabled = bool("darkModeEnabled"),
                languageTag = string("languageTag"),
                readingDirection = string("readingDirection"),
                doublePageReadingEnabled = bool("doublePageReadingEnabled"),
                doublePageCoverSingle = bool("doublePageCoverSingle"),
                volumeKeyPageTurn = bool("volumeKeyPageTurn"),
                nextMangaEnabled = bool("nextMangaEnabled"),
                autoHideSystemBars = bool("autoHideSystemBars"),
                startMarkerErrorTags = string("startMarkerErrorTags"),
                customReaderBrightnessEnabled = bool("customReaderBrightnessEnabled"),
                enhancementScale = int("enhancementScale"),
                customReaderBrightness = int("customReaderBrightness"),
                showFileReadingProgress = bool("showFileReadingProgress"),
            )
        )
        return ComicLabConfigurationDecodeResult(configuration, skipped)
    }
}
