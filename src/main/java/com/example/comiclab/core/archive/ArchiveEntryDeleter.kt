/*
 * Removes one named entry from a zip-format comic archive by copying every other entry into a
 * uniquely named temp file beside it, then swapping that file in for the original.
 * ArchiveReplacementRecovery drives the swap. begin yields a Pending before writing, seal runs
 * once the temp file is synced, and matchesOriginal guards the original both before and after it
 * is moved to a rollback file. All of this runs under a lock on ArchiveReplacementRecovery, with
 * recover called before and after.
 */
package com.example.comiclab.core.archive

import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

object ArchiveEntryDeleter {
    /**
     * Callers may pass their own mover. Every rename step below treats false as failure.
     */
    private val defaultRenameTo: (File, File) -> Boolean = ArchiveReplacementRecovery::moveWithoutReplacing

    fun canDeleteEntry(file: File): Boolean =
        file.isFile && file.extension.lowercase() in ArchiveFormatDetector.zipArchiveExtensions

    fun deleteEntry(
        file: File,
        entryName: String,
        renameTo: (File, File) -> Boolean = defaultRenameTo,
    ): Boolean {
        synchronized(ArchiveReplacementRecovery) {
            // If recovery reports false, nothing is checked or written.
            if (!ArchiveReplacementRecovery.recover(file, renameTo)) return false
            if (!canDeleteEntry(file) || entryName.isBlank()) return false

            val deleted = deleteZipEntry(file, entryName, renameTo)
            // Runs again whatever the outcome, so this attempt's leftovers reach recovery. Its
            // result is ignored and only deleted is returned.
            ArchiveReplacementRecovery.recover(file, renameTo)
            return deleted
        }
    }

    private fun deleteZipEntry(
        archive: File,
        entryName: String,
        renameTo: (File, File) -> Boolean,
    ): Boolean {
        val parent = archive.parentFile ?: return false
        val sessionId = UUID.randomUUID()
        // The random id keeps names unique per attempt, such as book.cbz.delete_<id>.tmp and .bak.
        // Both sit in the archive's own folder, so renames stay within one directory.
        val tempFile = File(parent, "${archive.name}.delete_$sessionId.tmp")
        val rollbackFile = File(parent, "${archive.name}.delete_$sessionId.bak")
        // If begin throws or returns null, the delete stops before writing.
        val pending = runCatching {
            ArchiveReplacementRecovery.begin(archive, tempFile, rollbackFile)
        }.getOrNull() ?: return false

        val wrote = runCatching {
            val entryRemoved = openComicZip(archive).use { zipFile ->
                ZipOutputStream(tempFile.outputStream().buffered(), Charsets.UTF_8).use { zipOutput ->
                    var removed = false
                    val entries = zipFile.entries()
                    while (entries.hasMoreElements()) {
                        val sourceEntry = entries.nextElement()
                        // Only exact name matches are skipped. If none match, removed stays false
                        // and the whole delete fails.
                        if (sourceEntry.name == entryName) {
                            removed = true
                            continue
                        }
                        // Directories, non-image entries and images refused by writeStoredZipEntry
                        // get a plain copy. The refusal happens before putNextEntry, so no
                        // half-written entry is left behind.
                        if (
                            sourceEntry.isDirectory ||
                            !ArchiveEntryLister.isImageEntryName(sourceEntry.name) ||
                            !writeStoredZipEntry(zipFile, sourceEntry, zipOutput)
                        ) {
                            zipOutput.putNextEntry(sourceEntry.copyForZipOutput())
                            if (!sourceEntry.isDirectory) {
                                zipFile.getInputStream(sourceEntry).use { input -> input.copyTo(zipOutput) }
                            }
                            zipOutput.closeEntry()
                        }
                    }
                    removed
                }
            }
            // Checked only after both streams are closed so the temp file is fully written.
            entryRemoved && tempFile.isFile && tempFile.length() > 0L
        }.getOrDefault(false)

        // On failure the temp file is removed and the Pending is never sealed.
        if (!wrote) {
            tempFile.delete()
            return false
        }
        val sealed = runCatching {
            // Append mode leaves the written bytes intact and only syncs them to disk before seal.
            FileOutputStream(tempFile, true).use { output -> output.fd.sync() }
            ArchiveReplacementRecovery.seal(pending)
            true
        }.getOrDefault(false)
        if (!sealed) return false
        return replaceOriginalFileWithTemp(archive, tempFile, rollbackFile, pending, renameTo)
    }

    private fun replaceOriginalFileWithTemp(
        originalFile: File,
        tempFile: File,
        rollbackFile: File,
        pending: ArchiveReplacementRecovery.Pending,
        renameTo: (File, File) -> Boolean,
    ): Boolean {
        // The original must still match pending before it is moved aside, and the moved file must
        // match again. This ensures a file changed since begin is never replaced, and a failed
        // second check moves it back.
        if (!ArchiveReplacementRecovery.matchesOriginal(pending, originalFile)) return false
        if (!renameTo(originalFile, rollbackFile)) {
            tempFile.delete()
            return false
        }
        if (!ArchiveReplacementRecovery.matchesOriginal(pending, rollbackFile)) {
            renameTo(rollbackFile, originalFile)
            return false
        }
        // If the temp file cannot take the original's name, it is deleted and the rollback file is
        // renamed back.
        val movedTemp = renameTo(tempFile, originalFile)
        if (movedTemp) return true

        tempFile.delete()
        renameTo(rollbackFile, originalFile)
        return false
    }

    private fun writeStoredZipEntry(
        zipFile: ZipFile,
        sourceEntry: ZipEntry,
        zipOutput: ZipOutputStream,
    ): Boolean {
        // A negative size or CRC means the source left them unknown. STORED output needs both up
        // front, so the caller falls back to a normal copy.
        if (sourceEntry.size < 0L || sourceEntry.crc < 0L) return false
        zipOutput.putNextEntry(
            sourceEntry.copyForZipOutput().apply {
                method = ZipEntry.STORED
                size = sourceEntry.size
                // Without compression the stored length equals the size, so a 2048-byte image
                // takes 2048 bytes.
                compressedSize = sourceEntry.size
                crc = sourceEntry.crc
            },
        )
        zipFile.getInputStream(sourceEntry).use { input -> input.copyTo(zipOutput) }
        zipOutput.closeEntry()
        return true
    }

    /**
     * Copies name, comment, extra and time into a fresh entry. STORED is kept only when size and
     * CRC are known, and otherwise the entry is deflated.
     */
    private fun ZipEntry.copyForZipOutput(): ZipEntry = ZipEntry(name).also { copy ->
        copy.comment = comment
        copy.extra = extra
        if (time >= 0L) copy.time = time
        if (method == ZipEntry.STORED && size >= 0L && crc >= 0L) {
            copy.method = ZipEntry.STORED
            copy.size = size
            // An unknown compressed size falls back to size, since stored data is not shrunk.
            copy.compressedSize = compressedSize.takeIf { it >= 0L } ?: size
            copy.crc = crc
        } else {
            copy.method = ZipEntry.DEFLATED
        }
    }
}
