/*
 * Names the rules for matching a directory: an exact name, a contained marker, or KANA_ROMAJI.
 */
package com.example.comiclab.core.migration

internal enum class ComicMigrationMatchReason {
    EXACT_NAME,
    CONTAINS_MARKER,
    KANA_ROMAJI,
}
