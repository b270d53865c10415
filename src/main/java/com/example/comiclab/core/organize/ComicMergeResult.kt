/*
 * Describes how a merge ends. Completed reports counts and the names of skipped archives, with a
 * null directory when no images were found. Failed carries the reason the merge stopped before
 * copying.
 */
package com.example.comiclab.core.organize

import java.io.File

/**
 * 表示「将当前目录漫画合并到新图片文件夹」操作的不可变结果。
 */
sealed interface ComicMergeResult {
    /** 合并流程已结束，可以报告部分或完整的结果。 */
    data class Completed(
        val outputDirectory: File?,
        val archiveCount: Int,
        val totalImageCount: Int,
        val copiedCount: Int,
        val failedCount: Int,
        val unreadableArchives: List<String> = emptyList(),
        val archivesWithoutImages: List<String> = emptyList()
    ) : ComicMergeResult

    /** 合并在复制文件前失败。 */
    data class Failed(val failure: Failure) : ComicMergeResult

    enum class Failure {
        OUTPUT_DIRECTORY_CREATION
    }
}
