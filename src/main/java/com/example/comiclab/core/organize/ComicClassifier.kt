/*
 * Sorts the comics of one folder by their start marker: the first bracketed tag at the start of
 * the file name, as in "[Circle] Title.zip" or "(Event) [Circle] Title.cbz". Leading tags listed in
 * the start-marker error tags setting (one per line or separated by commas) are not markers and are
 * skipped, so with "Event" listed the second example is sorted under "Circle". Every comic archive
 * directly in the folder that has a marker is copied into <marker>/ inside a new timestamped output
 * folder under the root; the originals stay where they are. Comics without a marker are left out.
 */
package com.example.comiclab.core.organize

import com.example.comiclab.ComicArchive
import com.example.comiclab.core.archive.ArchiveEntryLister
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ComicClassifier {
    private const val OUTPUT_DIRECTORY_PREFIX = "ComicLab_classified_"
    private val OPENING_BRACKETS = mapOf('[' to ']', '【' to '】', '(' to ')', '（' to '）')
    private val TAG_SEPARATORS = Regex("[,，;；\\n\\r]+")
    private val FORBIDDEN_FOLDER_CHARACTERS = Regex("[/\\\\:*?\"<>|\\u0000]")

    data class Progress(
        val stage: Stage,
        val total: Int,
        val completed: Int,
        val currentFileName: String
    )

    enum class Stage {
        SCANNING,
        COPYING
    }

    data class Result(
        val outputDirectory: File?,
        val totalCount: Int,
        val copiedCount: Int,
        val failedCount: Int
    )

    fun classify(root: File, errorTags: String, onProgress: (Progress) -> Unit): Result {
        onProgress(Progress(Stage.SCANNING, 0, 0, ""))
        val ignoredTags = parseErrorTags(errorTags)
        val comics = root.listFiles().orEmpty()
            .filter { file -> !file.name.startsWith(".") && ComicArchive.isSupportedArchive(file) }
            .sortedWith { left, right -> ArchiveEntryLister.naturalEntryNameComparator.compare(left.name, right.name) }
            .mapNotNull { file -> startMarker(file.name, ignoredTags)?.let { marker -> file to marker } }
        // Nothing to sort: no output folder is created.
        if (comics.isEmpty()) return Result(null, 0, 0, 0)

        val outputDirectory = buildOutputDirectory(root)
        if (!outputDirectory.mkdirs()) throw IOException("Cannot create $outputDirectory")
        var copied = 0
        var failed = 0
        comics.forEachIndexed { index, (file, marker) ->
            onProgress(Progress(Stage.COPYING, comics.size, index, file.name))
            val target = File(File(outputDirectory, marker), file.name)
            val ok = runCatching {
                target.parentFile?.mkdirs()
                file.copyTo(target)
                target.setLastModified(file.lastModified())
            }.isSuccess
            if (ok) copied++ else { target.delete(); failed++ }
        }
        onProgress(Progress(Stage.COPYING, comics.size, comics.size, ""))
        return Result(outputDirectory, comics.size, copied, failed)
    }

    /**
     * The folder name for [fileName]: the text of the first leading bracketed tag that is not an
     * error tag (compared without brackets and case), or null when there is none.
     */
    internal fun startMarker(fileName: String, ignoredTags: Set<String>): String? {
        var rest = fileName.trimStart()
        while (true) {
            val closing = OPENING_BRACKETS[rest.firstOrNull() ?: return null] ?: return null
            val end = rest.indexOf(closing, startIndex = 1)
            if (end < 0) return null
            val tag = rest.substring(1, end).trim()
            rest = rest.substring(end + 1).trimStart()
            if (tag.isEmpty() || tag.lowercase(Locale.ROOT) in ignoredTags) continue
            val folderName = tag.replace(FORBIDDEN_FOLDER_CHARACTERS, "_").trimStart('.').trim()
            if (folderName.isNotEmpty()) return folderName
        }
    }

    /** The tags of the setting, brackets removed and lowercased: "[DL], (C99)" gives dl and c99. */
    internal fun parseErrorTags(errorTags: String): Set<String> = errorTags.split(TAG_SEPARATORS)
        .map { tag ->
            val trimmed = tag.trim()
            val closing = trimmed.firstOrNull()?.let { OPENING_BRACKETS[it] }
            (if (closing != null && trimmed.endsWith(closing)) trimmed.substring(1, trimmed.length - 1) else trimmed)
                .trim().lowercase(Locale.ROOT)
        }
        .filter { it.isNotEmpty() }
        .toSet()

    private fun buildOutputDirectory(root: File): File {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date())
        var directory = File(root, OUTPUT_DIRECTORY_PREFIX + stamp)
        var sequence = 1
        while (directory.exists()) {
            directory = File(root, OUTPUT_DIRECTORY_PREFIX + stamp + "_" + String.format(Locale.ROOT, "%03d", sequence))
            sequence++
        }
        return directory
    }
}
