/*
 * Holds the values DirectorySortPolicy compares, and its default reader leaves unused fields at 0.
 */
package com.example.comiclab.ui.browser

internal data class DirectorySortMetadata(
    val isDirectory: Boolean,
    val name: String,
    val modifiedAt: Long,
    val sizeBytes: Long
)
