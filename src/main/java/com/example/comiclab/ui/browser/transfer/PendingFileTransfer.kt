/*
 * The copy or cut waiting for a paste: the source's absolute path, the mode, and whether the source
 * was a folder when it was marked.
 */
package com.example.comiclab.ui.browser.transfer

internal data class PendingFileTransfer(
    val sourcePath: String,
    val mode: FileTransferMode,
    val isDirectory: Boolean
)
