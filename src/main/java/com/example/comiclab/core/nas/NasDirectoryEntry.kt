/*
 * Holds one NAS listing row; isParent is false unless a caller sets it.
 */
package com.example.comiclab.core.nas

data class NasDirectoryEntry(
    val name: String,
    val relativePath: String,
    val isDirectory: Boolean,
    val sizeBytes: Long,
    val modifiedAt: Long,
    val isParent: Boolean = false,
)
