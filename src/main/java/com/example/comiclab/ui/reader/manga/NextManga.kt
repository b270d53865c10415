/*
 * Finds the next image archive or PDF after current among its siblings. The siblings are sorted by
 * the given order, and names starting with a dot are ignored. Returns null when there is no
 * parent, current is not among the listed entries, or no later file qualifies. Throws IOException
 * when the directory cannot be listed.
 */
package com.example.comiclab.ui.reader.manga

import com.example.comiclab.ebook.ReaderFileDetector
import com.example.comiclab.ebook.ReaderFileType
import com.example.comiclab.ui.browser.DirectorySortOrder
import com.example.comiclab.ui.browser.DirectorySortPolicy
import java.io.File
import java.io.IOException

@Throws(IOException::class)
fun findNextManga(
    current: File,
    order: DirectorySortOrder
): File? {
    val parent = current.parentFile ?: return null
    val children = parent.listFiles() ?: throw IOException("Cannot list comic directory")
    val sorted = DirectorySortPolicy.sort(
        children.filterNot { child -> child.name.startsWith(".") },
        order
    )
    // File equality compares paths, so current must have the same path form as the listed
    // children.
    val currentIndex = sorted.indexOf(current)
    if (currentIndex < 0) return null
    return sorted.drop(currentIndex + 1).firstOrNull { file ->
        when (ReaderFileDetector.typeOf(file)) {
            ReaderFileType.IMAGE_ARCHIVE, ReaderFileType.PDF -> true
            else -> false
        }
    }
}
