/*
 * Holds one popup menu row: its label, highlight state and click action.
 */
package com.example.comiclab.ui.browser.toolbar

internal data class RoundedPopupMenuItem(
    val label: String,
    val isSelected: Boolean = false,
    val onClick: () -> Unit
)
