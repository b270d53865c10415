/*
 * Pairs an optional translation patch, which may be null, with a dark-background flag.
 */
package com.example.comiclab.core.reader.translation

internal data class RepairWindowResult(
    val patch: TranslationPatch?,
    val darkBackground: Boolean,
)
