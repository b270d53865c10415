/*
 * Lists every outcome a migration copy can report, including preview and cancellation.
 */
package com.example.comiclab.core.migration

internal enum class ComicMigrationCopyStatus {
    PREVIEW_ONLY,
    COPIED,
    ALREADY_EXISTS,
    CANCELLED,
    FAILED,
}
