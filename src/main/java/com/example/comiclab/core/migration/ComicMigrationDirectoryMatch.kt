/*
 * Pairs a candidate directory with the rule that caused it to match.
 */
package com.example.comiclab.core.migration

import java.io.File

internal data class ComicMigrationDirectoryMatch(
    val directory: File,
    val reason: ComicMigrationMatchReason,
)
