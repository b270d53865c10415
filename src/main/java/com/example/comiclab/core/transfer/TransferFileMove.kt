/*
 * Publishes a staged file or directory at a target path without overwriting anything already
 * there. It also copies files while hashing them, so a later check can tell whether the source
 * changed. publish tries the supplied move function first; when that reports UNAVAILABLE, the
 * caller's hook runs and publishFallback emulates a no-replace move with java.nio calls.
 * copyFileWithDigest records a source's length, timestamp and SHA-256. matchesMetadata and
 * matchesMetadataAndContent later re-check that snapshot against the file on disk.
 */
package com.example.comiclab.core.transfer

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.security.MessageDigest

internal object TransferFileMove {
    /**
     * Evaluated once, when the object is first used; if the library is missing, every move call
     * returns UNAVAILABLE without reaching the external function.
     */
    private val nativeAvailable = try {
        System.loadLibrary("comiclab_filetransfer")
        true
    } catch (_: UnsatisfiedLinkError) {
        false
    }

    /**
     * Atomically moves [source] only when [target] does not already exist.
     */
    fun move(source: File, target: File): Result {
        if (!nativeAvailable) return Result.UNAVAILABLE
        // Native status codes map as 0 to MOVED, 1 to TARGET_EXISTS and 2 to UNAVAILABLE; any
        // other code, for example -1, becomes FAILED.
        return when (moveNoReplace(pathBytes(source), pathBytes(target))) {
            0 -> Result.MOVED
            1 -> Result.TARGET_EXISTS
            2 -> Result.UNAVAILABLE
            else -> Result.FAILED
        }
    }

    /**
     * Publishes [staging] at [target]. Without a [move] function a plain
     * non-replacing move is used; when [move] reports [Result.UNAVAILABLE],
     * [onPublishingCopy] is called and the fallback publication runs.
     */
    @Suppress("ReturnCount")
    fun publish(
        staging: File,
        target: File,
        move: ((File, File) -> Result)?,
        onPublishingCopy: () -> Unit,
    ): Publication {
        // With no move function the hook is never called; only UNAVAILABLE from a supplied
        // function leads to the fallback path.
        if (move == null) return publishMoved(staging, target)
        return when (move(staging, target)) {
            Result.MOVED -> Publication.MOVED
            Result.TARGET_EXISTS -> Publication.TARGET_EXISTS
            Result.UNAVAILABLE -> {
                onPublishingCopy()
                publishFallback(staging, target)
            }
            Result.FAILED -> Publication.FAILED
        }
    }

    internal data class CopiedFileSnapshot(
        val file: File,
        val length: Long,
        val lastModified: Long,
        val sha256: ByteArray,
    )

    /**
     * Streams sourceFile into targetFile while feeding the same bytes into SHA-256, so the hash
     * and length describe exactly what was written. The snapshot names the source, not the copy,
     * for later revalidation. onBytesCopied receives per-chunk counts, not running totals.
     */
    internal fun copyFileWithDigest(
        sourceFile: File,
        targetFile: File,
        interruptionMessage: String,
        onBytesCopied: (Long) -> Unit = {},
    ): CopiedFileSnapshot {
        // Capture metadata before streaming so the snapshot reflects the
        // source as it was when the copy began.
        val sourceLastModified = sourceFile.lastModified()
        val digest = MessageDigest.getInstance("SHA-256")
        var length = 0L
        FileInputStream(sourceFile).use { input ->
            FileOutputStream(targetFile).use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    // Checked before each chunk, so an interrupt stops the copy within one buffer
                    // and leaves whatever was already written in targetFile.
                    if (Thread.currentThread().isInterrupted) {
                        throw InterruptedException(interruptionMessage)
                    }
                    // The source file is never deleted here.
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    length += read
                    onBytesCopied(read.toLong())
                }
                output.flush()
            }
        }
        return CopiedFileSnapshot(
            file = sourceFile,
            length = length,
            lastModified = sourceLastModified,
            sha256 = digest.digest(),
        )
    }

    // Validate bytes, not only size and timestamp. A same-size edit that keeps
    // the timestamp is still detected.
    internal fun matchesMetadataAndContent(snapshot: CopiedFileSnapshot): Boolean {
        // The metadata check runs first, so the full read happens only when file type, size and
        // timestamp still agree.
        if (!matchesMetadata(snapshot)) return false
        val digest = MessageDigest.getInstance("SHA-256")
        // An interrupted check counts as a mismatch; read errors do as well.
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val digestBytes = runCatching {
            FileInputStream(snapshot.file).use { input ->
                while (true) {
                    // Because use and runCatching are inline, this return exits
                    // matchesMetadataAndContent itself, not just the lambda.
                    if (Thread.currentThread().isInterrupted) return false
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            digest.digest()
        }.getOrNull() ?: return false
        return digestBytes.contentEquals(snapshot.sha256)
    }

    internal fun matchesMetadata(snapshot: CopiedFileSnapshot): Boolean {
        val file = snapshot.file
        // A symlink is rejected even if what it points to matches, since isFile, length and
        // lastModified would follow the link.
        if (Files.isSymbolicLink(file.toPath())) return false
        return file.isFile &&
            file.length() == snapshot.length &&
            file.lastModified() == snapshot.lastModified
    }

    @Suppress("ReturnCount")
    private fun publishFallback(staging: File, target: File): Publication {
        // An interrupt here returns FAILED before anything is created, whereas an interrupt during
        // the child moves gives INCOMPLETE.
        if (Thread.currentThread().isInterrupted) return Publication.FAILED
        val stagingPath = staging.toPath()
        if (Files.isSymbolicLink(stagingPath)) return Publication.FAILED
        if (!staging.isDirectory) return publishMoved(staging, target)
        try {
            // createDirectory fails when the target already exists, so only one publisher can
            // claim a given target directory.
            Files.createDirectory(target.toPath())
        } catch (_: FileAlreadyExistsException) {
            return Publication.TARGET_EXISTS
        } catch (_: IOException) {
            return Publication.FAILED
        } catch (_: InterruptedException) {
            return Publication.FAILED
        }
        // The target directory has been created. A later failure may leave it
        // partly filled, which is reported as INCOMPLETE.
        return try {
            val children = staging.listFiles()
                ?: throw IOException("Could not read transfer staging")
            for (child in children) {
                checkNotInterrupted()
                // Children move one at a time without REPLACE_EXISTING, so a failure midway leaves
                // some children in target and the rest in staging.
                Files.move(child.toPath(), File(target, child.name).toPath())
            }
            // Deleting fails if a child was added after listing; the staging
            // directory is then kept and INCOMPLETE is reported.
            Files.deleteIfExists(stagingPath)
            Publication.MOVED
        } catch (_: FileAlreadyExistsException) {
            Publication.INCOMPLETE
        } catch (_: IOException) {
            Publication.INCOMPLETE
        } catch (_: InterruptedException) {
            Publication.INCOMPLETE
        }
    }

    private fun publishMoved(staging: File, target: File): Publication {
        return try {
            // No REPLACE_EXISTING is passed, so an existing target raises
            // FileAlreadyExistsException and is reported as TARGET_EXISTS rather than overwritten.
            Files.move(staging.toPath(), target.toPath())
            Publication.MOVED
        } catch (_: FileAlreadyExistsException) {
            Publication.TARGET_EXISTS
        } catch (_: IOException) {
            Publication.FAILED
        }
    }

    // NUL-terminated UTF-8 path bytes, not Java strings, cross the JNI boundary.
    private fun pathBytes(file: File): ByteArray = file.absolutePath.toByteArray() + 0

    private fun checkNotInterrupted() {
        // Throws rather than returns, so the loop in publishFallback unwinds into its INCOMPLETE
        // handler.
        if (Thread.currentThread().isInterrupted) throw InterruptedException()
    }

    private external fun moveNoReplace(source: ByteArray, target: ByteArray): Int

    /**
     * Outcome of a single move attempt; UNAVAILABLE tells publish to run the fallback rather than
     * treat the attempt as a failure.
     */
    internal enum class Result {
        MOVED,
        TARGET_EXISTS,
        UNAVAILABLE,
        FAILED,
    }

    /**
     * INCOMPLETE means the target directory was created but the staging contents may have been
     * moved only partly.
     */
    internal enum class Publication {
        MOVED,
        COPIED,
        TARGET_EXISTS,
        INCOMPLETE,
        FAILED,
    }
}
