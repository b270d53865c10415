/*
 * Pairs a copy outcome status with an optional error text that defaults to null.
 */
package com.example.comiclab.core.migration

internal data class ComicMigrationCopyResult(
    val status: ComicMigrationCopyStatus,
    val error: String? = null,
)
