/*
 * Copies or moves a whole folder into another folder under a chosen name, never replacing what is
 * there and never into the folder itself or one of its descendants. A move is first tried as one
 * rename. Otherwise every file is copied, hashed, into a hidden staging folder beside the target,
 * the staging folder is published at the target through TransferFileMove, and for a move each
 * source file is deleted only while it still matches its copy; anything left keeps the source
 * folder and is reported as COPIED_SOURCE_RETAINED.
 */
package com.example.comiclab.core.transfer

import java.io.File
import java.nio.file.Files

object DirectoryTransferOperations {
    enum class Result {
        SUCCESS,
        TARGET_EXISTS,
        SOURCE_NOT_DIRECTORY,
        DESTINATION_INSIDE_SOURCE,
        COPIED_SOURCE_RETAINED,
        COPY_INCOMPLETE,
        DESTINATION_NOT_DIRECTORY,
        INVALID_TARGET_NAME,
        FAILED,
    }

    /** Why a folder name cannot be used. */
    enum class CreateDirectoryResult {
        EMPTY_NAME,
        HIDDEN_NAME,
        INVALID_NAME,
    }

    /** True for the source itself and every folder below it (whole path elements are compared). */
    fun isDestinationInsideSource(source: File, destinationDirectory: File): Boolean =
        destinationDirectory.absoluteFile.toPath().normalize().startsWith(source.absoluteFile.toPath().normalize())

    /** The first free "name (n)" in [destinationDirectory]. */
    fun suggestedName(name: String, destinationDirectory: File): String {
        var number = 1
        while (File(destinationDirectory, "$name ($number)").exists()) number++
        return "$name ($number)"
    }

    fun directoryNameError(name: String): CreateDirectoryResult? = when {
        name.isBlank() -> CreateDirectoryResult.EMPTY_NAME
        name.startsWith('.') -> CreateDirectoryResult.HIDDEN_NAME
        !FileTransferOperations.isUsableName(name) -> CreateDirectoryResult.INVALID_NAME
        else -> null
    }

    fun transfer(
        source: File,
        destinationDirectory: File,
        targetName: String,
        move: Boolean,
        onProgress: (FileOperationProgress) -> Unit
    ): Result {
        if (!source.isDirectory) return Result.SOURCE_NOT_DIRECTORY
        if (!destinationDirectory.isDirectory) return Result.DESTINATION_NOT_DIRECTORY
        if (directoryNameError(targetName) != null) return Result.INVALID_TARGET_NAME
        if (isDestinationInsideSource(source, destinationDirectory)) return Result.DESTINATION_INSIDE_SOURCE
        val target = File(destinationDirectory, targetName)
        if (target.exists()) return Result.TARGET_EXISTS
        if (move) {
            onProgress(FileOperationProgress(FileOperationProgress.Stage.MOVING, source.name, 0, 1))
            when (FileTransferOperations.renameWithoutReplace(source, target)) {
                TransferFileMove.Result.MOVED -> return Result.SUCCESS
                TransferFileMove.Result.TARGET_EXISTS -> return Result.TARGET_EXISTS
                else -> Unit
            }
        }

        val directories = mutableListOf<String>()
        val files = mutableListOf<Pair<File, String>>()
        if (!scan(source, "", directories, files, onProgress)) return Result.FAILED
        val totalBytes = files.sumOf { (file, _) -> file.length() }
        val staging = runCatching {
            Files.createTempDirectory(destinationDirectory.toPath(), FileTransferOperations.STAGING_PREFIX).toFile()
        }.getOrNull() ?: return Result.FAILED
        val snapshots = mutableListOf<TransferFileMove.CopiedFileSnapshot>()
        try {
            directories.forEach { relativePath -> check(File(staging, relativePath).mkdirs()) }
            var copiedBytes = 0L
            files.forEachIndexed { index, (file, relativePath) ->
                val copy = File(staging, relativePath)
                val snapshot = TransferFileMove.copyFileWithDigest(file, copy, FileTransferOperations.INTERRUPTED_MESSAGE) { bytes ->
                    copiedBytes += bytes
                    onProgress(FileOperationProgress(FileOperationProgress.Stage.COPYING, file.name, index, files.size, copiedBytes, totalBytes))
                }
                copy.setLastModified(snapshot.lastModified)
                snapshots += snapshot
                onProgress(FileOperationProgress(FileOperationProgress.Stage.COPYING, file.name, index + 1, files.size, copiedBytes, totalBytes))
            }
        } catch (_: Exception) {
            staging.deleteRecursively()
            return Result.FAILED
        }
        when (FileTransferOperations.publish(staging, target, source.name, onProgress)) {
            TransferFileMove.Publication.MOVED, TransferFileMove.Publication.COPIED -> Unit
            TransferFileMove.Publication.TARGET_EXISTS -> { staging.deleteRecursively(); return Result.TARGET_EXISTS }
            TransferFileMove.Publication.INCOMPLETE -> return Result.COPY_INCOMPLETE
            TransferFileMove.Publication.FAILED -> { staging.deleteRecursively(); return Result.FAILED }
        }
        if (!move) return Result.SUCCESS

        snapshots.forEachIndexed { index, snapshot ->
            onProgress(FileOperationProgress(FileOperationProgress.Stage.DELETING, snapshot.file.name, index, snapshots.size))
            if (TransferFileMove.matchesMetadataAndContent(snapshot)) snapshot.file.delete()
        }
        // Deepest folders first; a folder that still holds anything stays.
        directories.asReversed().forEach { relativePath -> File(source, relativePath).delete() }
        source.delete()
        return if (source.exists()) Result.COPIED_SOURCE_RETAINED else Result.SUCCESS
    }

    /** Lists folders (parents first) and files below [directory]; false when a folder cannot be read. */
    private fun scan(
        directory: File,
        relativePath: String,
        directories: MutableList<String>,
        files: MutableList<Pair<File, String>>,
        onProgress: (FileOperationProgress) -> Unit
    ): Boolean {
        val children = directory.listFiles() ?: return false
        for (child in children) {
            val childPath = if (relativePath.isEmpty()) child.name else "$relativePath/${child.name}"
            if (child.isDirectory) {
                directories += childPath
                if (!scan(child, childPath, directories, files, onProgress)) return false
            } else {
                files += child to childPath
                onProgress(FileOperationProgress(FileOperationProgress.Stage.SCANNING, child.name, files.size))
            }
        }
        return true
    }
}
