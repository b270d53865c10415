package com.example.comiclab.ui.browser.bookcase

import java.io.File

/**
 * Passes a tapped or long-pressed collection directory to an optional callback and returns true
 * only when a callback was present.
 */
object MangaCollectionCoverClickHandler {
    fun dispatch(directory: File, callback: ((File) -> Unit)?): Boolean {
        callback?.invoke(directory)
        return callback != null
    }

    fun dispatchLongClick(directory: File, callback: ((File) -> Unit)?): Boolean {
        return dispatch(directory, callback)
    }
}
