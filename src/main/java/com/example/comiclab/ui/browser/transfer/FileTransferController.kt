/*
 * Tracks at most one pending copy or cut, plus whether its paste is running, as a small state
 * machine. begin and restore set the pending transfer only when nothing is pending or running.
 * startPaste marks that same transfer as running. finishPaste ends the run and clears the pending
 * transfer only when the operation completed, so a failed paste stays pending and can be tried
 * again. exit drops the pending transfer unless a paste is running. The path checks tell the
 * browser whether a file is the source, or whether a directory holds or lies inside it.
 */
package com.example.comiclab.ui.browser.transfer

import com.example.comiclab.core.transfer.DirectoryTransferOperations
import com.example.comiclab.core.transfer.FileTransferOperations
import java.io.File

internal class FileTransferController {
    var pendingTransfer: PendingFileTransfer? = null
        private set

    var isTransferInProgress: Boolean = false
        private set

    /**
     * For a directory source, the source itself and anything beneath it match. Path.startsWith
     * compares whole name elements, so /a/bc does not count as under /a/b.
     */
    fun isPendingTransferSource(file: File): Boolean {
        val transfer = pendingTransfer ?: return false
        val sourceFile = File(transfer.sourcePath)
        return if (transfer.isDirectory) {
            file.absoluteFile.toPath().normalize()
                .startsWith(sourceFile.absoluteFile.toPath().normalize())
        } else {
            file.absoluteFile.toPath().normalize() ==
                sourceFile.absoluteFile.toPath().normalize()
        }
    }

    fun containsPendingTransferSource(directory: File): Boolean {
        val transfer = pendingTransfer ?: return false
        val sourceFile = File(transfer.sourcePath)
        // True when the source lies in the directory, or when a directory source contains the
        // directory, e.g. source /x/comics and directory /x/comics/vol1.
        return isSamePathOrDescendant(candidate = sourceFile, directory = directory) ||
            (transfer.isDirectory && isSamePathOrDescendant(candidate = directory, directory = sourceFile))
    }

    private fun isSamePathOrDescendant(candidate: File, directory: File): Boolean =
        candidate.absoluteFile.toPath().normalize().startsWith(
            directory.absoluteFile.toPath().normalize()
        )

    fun begin(transfer: PendingFileTransfer): Boolean {
        if (pendingTransfer != null || isTransferInProgress) return false
        pendingTransfer = transfer
        return true
    }

    fun restore(transfer: PendingFileTransfer, sourceExists: Boolean): Boolean {
        // A false sourceExists refuses the restore, so nothing becomes pending.
        if (!sourceExists || pendingTransfer != null || isTransferInProgress) return false
        pendingTransfer = transfer
        return true
    }

    fun startPaste(transfer: PendingFileTransfer): Boolean {
        // A transfer that is not == to the pending one is refused.
        if (pendingTransfer != transfer || isTransferInProgress) return false
        isTransferInProgress = true
        return true
    }

    internal fun finishPaste(transfer: PendingFileTransfer, result: FileTransferOperations.Result): Boolean =
        finishPaste(
            transfer,
            result == FileTransferOperations.Result.SUCCESS ||
                result == FileTransferOperations.Result.COPIED_SOURCE_RETAINED
        )

    internal fun finishPaste(
        transfer: PendingFileTransfer,
        result: DirectoryTransferOperations.Result
    ): Boolean = finishPaste(
        transfer,
        result == DirectoryTransferOperations.Result.SUCCESS ||
            result == DirectoryTransferOperations.Result.COPIED_SOURCE_RETAINED
    )

    private fun finishPaste(transfer: PendingFileTransfer, completed: Boolean): Boolean {
        if (pendingTransfer != transfer || !isTransferInProgress) return false
        isTransferInProgress = false
        // On failure the run flag is cleared but the transfer stays pending, so startPaste can
        // accept it again.
        if (completed) pendingTransfer = null
        return true
    }

    fun exit(): Boolean {
        // Clearing during a paste is refused so the running operation keeps its pending state.
        if (isTransferInProgress) return false
        pendingTransfer = null
        return true
    }
}
