/*
 * Copies or moves one file into a folder without ever replacing a file already there. A move is
 * first tried as a rename (TransferFileMove's no-replace move, or a java.nio rename on the same file
 * system). Otherwise the bytes are copied to a hidden staging file beside the target while being
 * hashed, the staging file is published at the target through TransferFileMove, and for a move the
 * source is deleted only while it still matches what was copied. Names for the rename dialog are
 * suggested and checked here too.
 */
package com.example.comiclab.core.transfer

import java.io.File
import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files

object FileTransferOperations {
    internal const val STAGING_PREFIX = ".comiclab-transfer-"
    private const val STAGING_SUFFIX = ".tmp"
    internal const val INTERRUPTED_MESSAGE = "File transfer interrupted"
    private val FORBIDDEN_NAME_CHARACTERS = "/\\:*?\"<>|\u0000"

    enum class Result {
        SUCCESS,
        TARGET_EXISTS,
        SOURCE_NOT_FILE,
        COPIED_SOURCE_RETAINED,
        COPY_INCOMPLETE,
        DESTINATION_NOT_DIRECTORY,
        FAILED,
    }

    /** The first free "name (n).ext" in [destinationDirectory]. */
    fun suggestedName(name: String, destinationDirectory: File): String {
        val dot = name.lastIndexOf('.')
        val base = if (dot > 0) name.substring(0, dot) else name
        val extension = if (dot > 0) name.substring(dot) else ""
        var number = 1
        while (File(destinationDirectory, "$base ($number)$extension").exists()) number++
        return "$base ($number)$extension"
    }

    /**
     * The trimmed [input], keeping the source's extension ("b" for "a.cbz" gives "b.cbz"); null
     * when the name is blank, hidden or holds a character shared storage refuses.
     */
    fun targetFileName(sourceName: String, input: String): String? {
        val name = input.trim()
        if (!isUsableName(name)) return null
        val extension = sourceName.substringAfterLast('.', "")
        return if (extension.isEmpty() || name.endsWith(".$extension", ignoreCase = true)) name else "$name.$extension"
    }

    internal fun isUsableName(name: String): Boolean =
        name.isNotEmpty() && !name.startsWith('.') && name.none { it in FORBIDDEN_NAME_CHARACTERS }

    fun transfer(source: File, target: File, move: Boolean, onProgress: (FileOperationProgress) -> Unit): Result {
        if (!source.isFile) return Result.SOURCE_NOT_FILE
        val destinationDirectory = target.absoluteFile.parentFile
        if (destinationDirectory == null || !destinationDirectory.isDirectory) return Result.DESTINATION_NOT_DIRECTORY
        if (target.exists()) return Result.TARGET_EXISTS
        if (move) {
            onProgress(FileOperationProgress(FileOperationProgress.Stage.MOVING, source.name, 0, 1))
            when (renameWithoutReplace(source, target)) {
                TransferFileMove.Result.MOVED -> return Result.SUCCESS
                TransferFileMove.Result.TARGET_EXISTS -> return Result.TARGET_EXISTS
                // Another file system (or a failed rename): copy, publish, then delete the source.
                else -> Unit
            }
        }
        val staging = runCatching { File.createTempFile(STAGING_PREFIX, STAGING_SUFFIX, destinationDirectory) }.getOrNull()
            ?: return Result.FAILED
        val totalBytes = source.length()
        var copiedBytes = 0L
        val snapshot = try {
            TransferFileMove.copyFileWithDigest(source, staging, INTERRUPTED_MESSAGE) { bytes ->
                copiedBytes += bytes
                onProgress(FileOperationProgress(FileOperationProgress.Stage.COPYING, source.name, 0, 1, copiedBytes, totalBytes))
            }
        } catch (_: Exception) {
            staging.delete()
            return Result.FAILED
        }
        staging.setLastModified(snapshot.lastModified)
        when (publish(staging, target, source.name, onProgress)) {
            TransferFileMove.Publication.MOVED, TransferFileMove.Publication.COPIED -> Unit
            TransferFileMove.Publication.TARGET_EXISTS -> { staging.delete(); return Result.TARGET_EXISTS }
            TransferFileMove.Publication.INCOMPLETE -> return Result.COPY_INCOMPLETE
            TransferFileMove.Publication.FAILED -> { staging.delete(); return Result.FAILED }
        }
        if (!move) return Result.SUCCESS
        onProgress(FileOperationProgress(FileOperationProgress.Stage.DELETING, source.name, 0, 1))
        // A source changed during the copy is kept: the copy no longer stands for it.
        return if (TransferFileMove.matchesMetadataAndContent(snapshot) && source.delete()) Result.SUCCESS
        else Result.COPIED_SOURCE_RETAINED
    }

    /** Publishes a finished staging copy; the java.nio fallback is reported as "publishing copy". */
    internal fun publish(
        staging: File,
        target: File,
        itemName: String,
        onProgress: (FileOperationProgress) -> Unit
    ): TransferFileMove.Publication = TransferFileMove.publish(staging, target, TransferFileMove::move) {
        onProgress(FileOperationProgress(FileOperationProgress.Stage.PUBLISHING_COPY, itemName))
    }

    /**
     * Renames [source] to [target] unless [target] exists. Without the native library a rename on
     * one file system goes through java.nio, which also refuses an existing target; across file
     * systems UNAVAILABLE is returned so the caller copies.
     */
    internal fun renameWithoutReplace(source: File, target: File): TransferFileMove.Result {
        val nativeResult = TransferFileMove.move(source, target)
        if (nativeResult != TransferFileMove.Result.UNAVAILABLE) return nativeResult
        return try {
            if (Files.getFileStore(source.toPath()) != Files.getFileStore(target.absoluteFile.parentFile.toPath())) {
                return TransferFileMove.Result.UNAVAILABLE
            }
            Files.move(source.toPath(), target.toPath())
            TransferFileMove.Result.MOVED
        } catch (_: FileAlreadyExistsException) {
            TransferFileMove.Result.TARGET_EXISTS
        } catch (_: IOException) {
            TransferFileMove.Result.FAILED
        }
    }
}
