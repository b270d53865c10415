/*
 * Snapshot of archive-merge progress: the current stage, the source archive being copied, and
 * completed-of-total counts.
 */
package com.example.comiclab.core.organize

data class ComicArchiveMergeProgress(
    val stage: Stage,
    val sourceArchiveName: String? = null,
    val completed: Int = 0,
    val total: Int = 0,
) {
    enum class Stage {
        SCANNING_ARCHIVES,
        READING_ARCHIVES,
        MERGING_ARCHIVE_ENTRIES,
    }
}
