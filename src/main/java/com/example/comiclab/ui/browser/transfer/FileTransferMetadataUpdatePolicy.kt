/*
 * Runs the record updates that follow a cut, catching failures so that a throwing update never
 * propagates to the caller.
 */
package com.example.comiclab.ui.browser.transfer

internal object FileTransferMetadataUpdatePolicy {
    fun applyFileCut(
        updateFavorites: () -> Unit,
        updateReadingHistory: () -> Unit,
        updateReaderProgress: () -> Unit = {}
    ) {
        // Favourites and history share one guard, so a throw in updateFavorites skips
        // updateReadingHistory.
        runCatching {
            updateFavorites()
            updateReadingHistory()
        }
        runCatching { updateReaderProgress() }
    }

    fun applyDirectoryCut(
        updateFavoritePaths: () -> Unit,
        updateFavoriteComics: () -> Unit,
        updateReadingHistory: () -> Unit,
        updateBookcasePaths: () -> Unit,
        updateReaderProgress: () -> Unit = {}
    ) {
        // Each directory update has its own guard, so every update is attempted even if an earlier
        // one throws.
        runCatching { updateFavoritePaths() }
        runCatching { updateFavoriteComics() }
        runCatching { updateReadingHistory() }
        runCatching { updateBookcasePaths() }
        runCatching { updateReaderProgress() }
    }
}
