/*
 * One progress report of a copy or move: the stage, the item being handled, how many items and
 * bytes are done out of the totals (zero totals mean not known yet).
 */
package com.example.comiclab.core.transfer

data class FileOperationProgress(
    val stage: Stage,
    val itemName: String? = null,
    val completedItems: Int = 0,
    val totalItems: Int = 0,
    val copiedBytes: Long = 0L,
    val totalBytes: Long = 0L,
) {
    enum class Stage {
        SCANNING,
        COPYING,
        MOVING,
        PUBLISHING_COPY,
        DELETING,
    }
}
