/*
 * Writes a text report of folders with similar names below a root folder. Every folder under the
 * root (hidden ones and their contents skipped) is compared with every other by name: case,
 * spaces and punctuation are ignored, and two names count as similar when their edit distance
 * leaves at least SIMILARITY_PERCENT percent of the longer name alike. The report is written into
 * the root as a new timestamped .txt file; each line's text comes from the caller's formatter with
 * these arguments: TITLE, NO_PAIRS none; GENERATED_AT date-time, ROOT_DIRECTORY path (strings);
 * SIMILARITY_RULE percent, DIRECTORY_COUNT, PAIR_COUNT (Ints); PAIR_SIMILARITY pair number and
 * percent (Ints); NAME_A, PATH_A, NAME_B, PATH_B (strings).
 */
package com.example.comiclab.core.organize

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DirectorySimilarityScanner {
    internal const val SIMILARITY_PERCENT = 80
    private const val REPORT_FILE_PREFIX = "ComicLab_similar_directories_"
    private const val REPORT_FILE_SUFFIX = ".txt"

    private data class SimilarPair(val first: File, val second: File, val percent: Int)

    fun createReport(
        root: File,
        messageFormatter: (DirectorySimilarityReportMessage, Array<Any>) -> String,
        onProgress: (DirectorySimilarityProgress) -> Unit
    ): DirectorySimilarityReport {
        onProgress(DirectorySimilarityProgress(DirectorySimilarityProgress.Stage.SCANNING_DIRECTORIES))
        val directories = mutableListOf<File>()
        collectDirectories(root, directories, onProgress)
        val keys = directories.map { directory -> comparisonKey(directory.name) }

        val pairs = mutableListOf<SimilarPair>()
        for (i in directories.indices) {
            onProgress(DirectorySimilarityProgress(DirectorySimilarityProgress.Stage.COMPARING_DIRECTORY_NAMES, i, directories.size))
            for (j in i + 1 until directories.size) {
                val percent = similarityPercent(keys[i], keys[j])
                if (percent >= SIMILARITY_PERCENT) pairs += SimilarPair(directories[i], directories[j], percent)
            }
        }
        onProgress(DirectorySimilarityProgress(DirectorySimilarityProgress.Stage.COMPARING_DIRECTORY_NAMES, directories.size, directories.size))
        pairs.sortWith(compareByDescending<SimilarPair> { it.percent }.thenBy { it.first.path }.thenBy { it.second.path })

        val now = Date()
        fun line(message: DirectorySimilarityReportMessage, vararg arguments: Any) = messageFormatter(message, arrayOf(*arguments))
        val text = buildString {
            appendLine(line(DirectorySimilarityReportMessage.TITLE))
            appendLine(line(DirectorySimilarityReportMessage.GENERATED_AT, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(now)))
            appendLine(line(DirectorySimilarityReportMessage.ROOT_DIRECTORY, root.absolutePath))
            appendLine(line(DirectorySimilarityReportMessage.SIMILARITY_RULE, SIMILARITY_PERCENT))
            appendLine(line(DirectorySimilarityReportMessage.DIRECTORY_COUNT, directories.size))
            appendLine(line(DirectorySimilarityReportMessage.PAIR_COUNT, pairs.size))
            appendLine()
            if (pairs.isEmpty()) appendLine(line(DirectorySimilarityReportMessage.NO_PAIRS))
            pairs.forEachIndexed { index, pair ->
                appendLine(line(DirectorySimilarityReportMessage.PAIR_SIMILARITY, index + 1, pair.percent))
                appendLine(line(DirectorySimilarityReportMessage.NAME_A, pair.first.name))
                appendLine(line(DirectorySimilarityReportMessage.PATH_A, pair.first.absolutePath))
                appendLine(line(DirectorySimilarityReportMessage.NAME_B, pair.second.name))
                appendLine(line(DirectorySimilarityReportMessage.PATH_B, pair.second.absolutePath))
                appendLine()
            }
        }
        val outputFile = buildOutputFile(root, now)
        outputFile.writeText(text)
        return DirectorySimilarityReport(outputFile, directories.size, pairs.size)
    }

    private fun collectDirectories(directory: File, found: MutableList<File>, onProgress: (DirectorySimilarityProgress) -> Unit) {
        directory.listFiles().orEmpty()
            .filter { child -> child.isDirectory && !child.name.startsWith(".") }
            .sortedBy { child -> child.name }
            .forEach { child ->
                found += child
                onProgress(DirectorySimilarityProgress(DirectorySimilarityProgress.Stage.SCANNING_DIRECTORIES, found.size))
                collectDirectories(child, found, onProgress)
            }
    }

    /** Letters and digits only, lowercased; a name with neither is kept whole. */
    internal fun comparisonKey(name: String): String =
        name.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit).ifEmpty { name.lowercase(Locale.ROOT) }

    /** 100 minus the edit distance as a share of the longer key, rounded down. */
    internal fun similarityPercent(first: String, second: String): Int {
        val longest = maxOf(first.length, second.length)
        if (longest == 0) return 100
        return (longest - editDistance(first, second)) * 100 / longest
    }

    private fun editDistance(first: String, second: String): Int {
        var previous = IntArray(second.length + 1) { it }
        var current = IntArray(second.length + 1)
        for (i in 1..first.length) {
            current[0] = i
            for (j in 1..second.length) {
                val cost = if (first[i - 1] == second[j - 1]) 0 else 1
                current[j] = minOf(previous[j] + 1, current[j - 1] + 1, previous[j - 1] + cost)
            }
            val swap = previous; previous = current; current = swap
        }
        return previous[second.length]
    }

    private fun buildOutputFile(root: File, timestamp: Date): File {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(timestamp)
        var file = File(root, REPORT_FILE_PREFIX + stamp + REPORT_FILE_SUFFIX)
        var sequence = 1
        while (file.exists()) {
            file = File(root, REPORT_FILE_PREFIX + stamp + "_" + String.format(Locale.ROOT, "%03d", sequence) + REPORT_FILE_SUFFIX)
            sequence++
        }
        return file
    }
}
