/*
 * The copied or cut source waiting to be pasted: its absolute path, the mode and whether it was a
 * folder when the transfer began.
 */
package com.example.comiclab.ui.browser.transfer

internal data class PendingFileTransfer(
    val sourcePath: String,
    val mode: FileTransferMode,
    val isDirectory: Boolean
)
