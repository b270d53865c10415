/*
 * The app's settings in one preferences file: the bookcase folders, the reader options the reader
 * and browser read, the start-marker error tags and the enhancement scale. Every ComicLabAppSettings
 * field is kept under its property name, so snapshot and applySnapshot carry the whole set; a value
 * never written reads as null in the snapshot and as its default through the getters.
 */
package com.example.comiclab

import android.content.Context
import android.content.SharedPreferences
import com.example.comiclab.core.settings.ComicLabAppSettings
import com.example.comiclab.core.store.BookcaseFolderPaths
import com.example.comiclab.core.store.PrefsGateway
import java.io.File

/**
 * Each getter and setter opens the preferences through PrefsGateway on every call and keeps no
 * state of its own, so every value lives only in the preferences file under the key shown in its
 * accessor.
 */
object AppSettings {
    private const val PREFS_NAME = "app_settings"
    private const val KEY_BOOKCASE_DIRECTORIES = "bookcaseDirectories"
    /**
     * This is the getter's fallback when nothing is stored, and it lies inside the 2 to 4 range
     * that the getter, setter and applySnapshot all clamp to.
     */
    private const val DEFAULT_ENHANCEMENT_SCALE = 2

    private fun preferences(context: Context): SharedPreferences = PrefsGateway.open(context, PREFS_NAME)

    /**
     * A key never written gives an empty set, and toSet hands callers their own set rather than
     * the one read from the preferences.
     */
    fun bookcaseDirectoryPaths(context: Context): Set<String> =
        preferences(context).getStringSet(KEY_BOOKCASE_DIRECTORIES, null)?.toSet().orEmpty()

    /**
     * With merge the directories are added to the stored ones, otherwise they replace them.
     */
    fun setBookcaseDirectories(context: Context, directories: List<File>, merge: Boolean) {
        // Absolute paths in a linked set make the same folder passed twice collapse into one
        // entry.
        val paths = directories.mapTo(linkedSetOf()) { it.absolutePath }
        // With merge, the stored paths join the new ones and a path in both appears once: stored
        // {/a,/b} with [/b,/c] gives {/b,/c,/a}, while merge false gives {/b,/c}.
        if (merge) paths.addAll(bookcaseDirectoryPaths(context))
        // A new set is stored rather than an edit of the set read back, and apply replaces the
        // whole key at once.
        preferences(context).edit().putStringSet(KEY_BOOKCASE_DIRECTORIES, paths).apply()
    }

    /**
     * Follows a moved folder: the folder itself and any bookcase under it get the new path.
     */
    fun renameBookcaseDirectory(context: Context, oldDirectory: File, newDirectory: File) {
        // Every stored path is passed through remapPath with the old and new absolute paths;
        // collecting into a set means two paths that remap to the same value end up as one entry.
        val paths = bookcaseDirectoryPaths(context).mapTo(linkedSetOf()) {
            BookcaseFolderPaths.remapPath(it, oldDirectory.absolutePath, newDirectory.absolutePath)
        }
        preferences(context).edit().putStringSet(KEY_BOOKCASE_DIRECTORIES, paths).apply()
    }

    /**
     * The stored string is returned as it is, and "right_to_left" is returned only when the key
     * was never written.
     */
    fun getReadingDirection(context: Context): String =
        preferences(context).getString("readingDirection", null) ?: "right_to_left"

    fun setReadingDirection(context: Context, direction: String) =
        preferences(context).edit().putString("readingDirection", direction).apply()

    /**
     * Double-page reading is off until written, while the cover-single, next-manga and
     * file-progress switches below default to on.
     */
    fun isDoublePageReadingEnabled(context: Context): Boolean =
        preferences(context).getBoolean("doublePageReadingEnabled", false)

    fun setDoublePageReadingEnabled(context: Context, enabled: Boolean) =
        preferences(context).edit().putBoolean("doublePageReadingEnabled", enabled).apply()

    fun isDoublePageCoverSingle(context: Context): Boolean =
        preferences(context).getBoolean("doublePageCoverSingle", true)

    fun setDoublePageCoverSingle(context: Context, single: Boolean) =
        preferences(context).edit().putBoolean("doublePageCoverSingle", single).apply()

    fun isNextMangaEnabled(context: Context): Boolean =
        preferences(context).getBoolean("nextMangaEnabled", true)

    fun setNextMangaEnabled(context: Context, enabled: Boolean) =
        preferences(context).edit().putBoolean("nextMangaEnabled", enabled).apply()

    fun isShowFileReadingProgress(context: Context): Boolean =
        preferences(context).getBoolean("showFileReadingProgress", true)

    fun setShowFileReadingProgress(context: Context, show: Boolean) =
        preferences(context).edit().putBoolean("showFileReadingProgress", show).apply()

    /**
     * Gives an empty string both when never written and when an empty string was stored.
     */
    fun getStartMarkerErrorTags(context: Context): String =
        preferences(context).getString("startMarkerErrorTags", null).orEmpty()

    fun setStartMarkerErrorTags(context: Context, tags: String) =
        preferences(context).edit().putString("startMarkerErrorTags", tags).apply()

    /**
     * The upscale factor for page enhancement, 2 to 4.
     */
    fun getEnhancementScale(context: Context): Int =
        preferences(context).getInt("enhancementScale", DEFAULT_ENHANCEMENT_SCALE).coerceIn(2, 4)

    /**
     * Clamps before storing, so 1 is saved as 2 and 9 as 4; the getter clamps again for values
     * that came in another way.
     */
    fun setEnhancementScale(context: Context, scale: Int) =
        preferences(context).edit().putInt("enhancementScale", scale.coerceIn(2, 4)).apply()

    /**
     * Reads every stored setting with its own type, so a value of the wrong type throws here.
     */
    fun snapshot(context: Context): ComicLabAppSettings {
        // Opened once so every field below is read from the same preferences object.
        val preferences = preferences(context)
        // The contains check comes first because getBoolean needs a default; without it an unset
        // key would read as false, not null, and applySnapshot would later write that false back
        // as if it had been chosen.
        fun bool(key: String) = if (preferences.contains(key)) preferences.getBoolean(key, false) else null
        // Same as bool: an unset number stays null instead of becoming 0.
        fun int(key: String) = if (preferences.contains(key)) preferences.getInt(key, 0) else null
        // getString already gives null for a missing key, so no contains check is needed.
        fun string(key: String) = preferences.getString(key, null)
        return ComicLabAppSettings(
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
    }

    /**
     * Writes every non-null field and returns how many were written.
     */
    fun applySnapshot(context: Context, settings: ComicLabAppSettings): Int {
        // Counts only values that reached the editor.
        var applied = 0
        // One editor collects all writes so a single apply stores them together.
        val editor = preferences(context).edit()
        // Dispatches on the runtime type; null returns before counting, so a null field leaves the
        // stored value as it was instead of removing it.
        fun put(key: String, value: Any?) {
            when (value) {
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is String -> editor.putString(key, value)
                else -> return
            }
            // Reached only after one of the three puts.
            applied += 1
        }
        put("darkModeEnabled", settings.darkModeEnabled)
        put("languageTag", settings.languageTag)
        put("readingDirection", settings.readingDirection)
        put("doublePageReadingEnabled", settings.doublePageReadingEnabled)
        put("doublePageCoverSingle", settings.doublePageCoverSingle)
        put("volumeKeyPageTurn", settings.volumeKeyPageTurn)
        put("nextMangaEnabled", settings.nextMangaEnabled)
        put("autoHideSystemBars", settings.autoHideSystemBars)
        put("startMarkerErrorTags", settings.startMarkerErrorTags)
        put("customReaderBrightnessEnabled", settings.customReaderBrightnessEnabled)
        // Clamped as setEnhancementScale does, so 6 is written as 4, while null stays null and is
        // skipped.
        put("enhancementScale", settings.enhancementScale?.coerceIn(2, 4))
        put("customReaderBrightness", settings.customReaderBrightness)
        put("showFileReadingProgress", settings.showFileReadingProgress)
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so the count is returned without waiting for the disk.
        editor.apply()
        // For example, settings with only readingDirection and enhancementScale set return 2.
        return applied
    }
}
