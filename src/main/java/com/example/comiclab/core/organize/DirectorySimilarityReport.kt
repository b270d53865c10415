/*
 * Holds the output file and the directory and pair counts of a similarity report.
 */
package com.example.comiclab.core.organize

import java.io.File

data class DirectorySimilarityReport(
    val outputFile: File,
    val directoryCount: Int,
    val pairCount: Int,
)
