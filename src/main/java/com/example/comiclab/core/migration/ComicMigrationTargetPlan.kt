/*
 * Bundles one comic file with its start marker and the directories planned for it.
 */
package com.example.comiclab.core.migration

import java.io.File

internal data class ComicMigrationTargetPlan(
    val comicFile: File,
    val startMarker: String,
    val directories: List<File>,
)
