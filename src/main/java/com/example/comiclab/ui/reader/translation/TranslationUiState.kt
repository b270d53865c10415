/*
 * Immutable snapshot of translation stage, busy flag, result file and error code.
 */
package com.example.comiclab.ui.reader.translation

import java.io.File

data class TranslationUiState(
    val stage: String = "ready",
    val busy: Boolean = false,
    val result: File? = null,
    val error: String? = null
)
