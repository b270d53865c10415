/*
 * Sorts a directory listing. It reads the order saved in preferences, gathers the metadata for
 * each file once, and then orders directories before files, then by the chosen key, with ties
 * broken by ascending name. The default metadata reader asks the file system only for the field
 * the order needs, and it turns any exception into false or 0.
 */
package com.example.comiclab.ui.browser

import android.content.SharedPreferences
import java.io.File
import java.util.Locale

internal object DirectorySortPolicy {

    fun savedOrder(prefs: SharedPreferences): DirectorySortOrder {
        val saved = prefs.getString("sort_mode", null)
        // A missing value or a string that matches no constant name exactly falls back to
        // NAME_ASC.
        return DirectorySortOrder.entries.firstOrNull { it.name == saved }
            ?: DirectorySortOrder.NAME_ASC
    }

    fun sort(
        files: List<File>,
        order: DirectorySortOrder,
        metadataReader: (File) -> DirectorySortMetadata = { file -> readMetadata(file, order) }
    ): List<File> {
        // Metadata is read once per file before sorting, not on every comparison, and sortedWith
        // is stable, so fully equal entries keep their input order.
        return files
            .map { file -> file to metadataReader(file) }
            .sortedWith { left, right ->
                val (leftFile, leftMetadata) = left
                val (rightFile, rightMetadata) = right
                when {
                    // Boolean compareTo ranks true above false, so swapping the arguments puts
                    // directories first. For a directory on the left and a file on the right,
                    // false.compareTo(true) gives -1.
                    leftMetadata.isDirectory != rightMetadata.isDirectory ->
                        rightMetadata.isDirectory.compareTo(leftMetadata.isDirectory)
                    else -> {
                        val primary = when (order) {
                            DirectorySortOrder.NAME_ASC ->
                                compareNames(leftMetadata.name, rightMetadata.name)
                            DirectorySortOrder.NAME_DESC ->
                                compareNames(rightMetadata.name, leftMetadata.name)
                            DirectorySortOrder.MODIFIED_ASC ->
                                leftMetadata.modifiedAt.compareTo(rightMetadata.modifiedAt)
                            DirectorySortOrder.MODIFIED_DESC ->
                                rightMetadata.modifiedAt.compareTo(leftMetadata.modifiedAt)
                            DirectorySortOrder.SIZE_ASC ->
                                leftMetadata.sizeBytes.compareTo(rightMetadata.sizeBytes)
                            DirectorySortOrder.SIZE_DESC ->
                                rightMetadata.sizeBytes.compareTo(leftMetadata.sizeBytes)
                        }
                        // The tie-break is always ascending by name, so under MODIFIED_DESC two
                        // files with the same timestamp, named b and a, come out as a, b.
                        if (primary != 0) primary
                        else compareNames(leftMetadata.name, rightMetadata.name)
                    }
                }
            }
            .map { it.first }
    }

    private fun readMetadata(
        file: File,
        order: DirectorySortOrder
    ): DirectorySortMetadata {
        val isDirectory = runCatching { file.isDirectory }.getOrDefault(false)
        val modifiedAt = if (isModifiedOrder(order)) {
            runCatching { file.lastModified() }.getOrDefault(0L)
        } else {
            0L
        }
        // Directories always get size 0, so under the size orders they end up ordered by name.
        val sizeBytes = if (isSizeOrder(order) && !isDirectory) {
            val isFile = runCatching { file.isFile }.getOrDefault(false)
            if (isFile) runCatching { file.length() }.getOrDefault(0L) else 0L
        } else {
            0L
        }
        return DirectorySortMetadata(
            isDirectory = isDirectory,
            name = file.name,
            modifiedAt = modifiedAt,
            sizeBytes = sizeBytes
        )
    }

    private fun compareNames(left: String, right: String): Int {
        val caseInsensitive = left.lowercase(Locale.ROOT)
            .compareTo(right.lowercase(Locale.ROOT))
        // Lowercasing with Locale.ROOT compares names without case and independently of locale.
        // Names that differ only in case, such as A and a, fall back to a raw comparison, which
        // puts A (65) before a (97).
        return if (caseInsensitive != 0) caseInsensitive else left.compareTo(right)
    }

    private fun isModifiedOrder(order: DirectorySortOrder): Boolean =
        order == DirectorySortOrder.MODIFIED_ASC || order == DirectorySortOrder.MODIFIED_DESC

    private fun isSizeOrder(order: DirectorySortOrder): Boolean =
        order == DirectorySortOrder.SIZE_ASC || order == DirectorySortOrder.SIZE_DESC
}
