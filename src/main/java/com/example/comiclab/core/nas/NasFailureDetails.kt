/*
 * Pairs a string resource ID for the user-facing message with a diagnostic code string.
 */
package com.example.comiclab.core.nas

import androidx.annotation.StringRes

data class NasFailureDetails(
    @StringRes val messageResId: Int,
    val diagnosticCode: String
)
