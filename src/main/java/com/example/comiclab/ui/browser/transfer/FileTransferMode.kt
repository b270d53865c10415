/*
 * Names the two transfer kinds: copy keeps the source, cut moves it.
 */
package com.example.comiclab.ui.browser.transfer

internal enum class FileTransferMode {
    COPY,
    CUT
}
