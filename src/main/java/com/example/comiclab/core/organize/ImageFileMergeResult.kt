/*
 * Sealed result type: either Completed, with a nullable output directory plus folder, image,
 * copied and failed counts, or Failed with one enumerated cause.
 */
package com.example.comiclab.core.organize

import java.io.File

sealed interface ImageFileMergeResult {
    data class Completed(
        val outputDirectory: File?,
        val folderCount: Int,
        val totalImageCount: Int,
        val copiedCount: Int,
        val failedCount: Int
    ) : ImageFileMergeResult

    enum class Failure {
        OUTPUT_DIRECTORY_CREATION
    }

    data class Failed(
        val failure: Failure
    ) : ImageFileMergeResult
}
