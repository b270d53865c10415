/*
 * Checks, before an import writes anything, that a settings snapshot can be applied: the stored
 * settings must read back with their types and the incoming values must be in range.
 */
package com.example.comiclab.core.settings

import android.content.Context
import com.example.comiclab.AppSettings

object AppSettingsStore {
    fun validateSnapshotApply(context: Context, settings: ComicLabAppSettings) {
        AppSettings.snapshot(context)
        settings.enhancementScale?.let { require(it in 2..4) { "Enhancement scale $it is not 2 to 4" } }
        settings.readingDirection?.let { require(it.isNotBlank()) { "Blank reading direction" } }
    }
}
