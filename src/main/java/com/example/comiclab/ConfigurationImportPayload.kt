/*
 * What a configuration import hands back once merged: the summary of counts and the app settings
 * that still have to be applied to the running app.
 */
package com.example.comiclab

import com.example.comiclab.core.settings.ComicLabAppSettings
import com.example.comiclab.core.settings.ComicLabConfigurationImportSummary

data class ConfigurationImportPayload(
    val summary: ComicLabConfigurationImportSummary,
    val appSettings: ComicLabAppSettings
)
