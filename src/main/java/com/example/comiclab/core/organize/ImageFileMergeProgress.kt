/*
 * Snapshot of merge progress: the current stage, the source directory being copied, and
 * completed-of-total counts.
 */
package com.example.comiclab.core.organize

data class ImageFileMergeProgress(
    val stage: Stage,
    val sourceDirectoryName: String? = null,
    val completed: Int = 0,
    val total: Int = 0,
) {
    enum class Stage {
        SCANNING_DIRECTORIES,
        READING_DIRECTORIES,
        COPYING_IMAGES,
    }
}
