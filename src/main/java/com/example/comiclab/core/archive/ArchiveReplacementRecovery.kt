/*
 * Keeps a crash-safe journal for replacing a zip-family archive in place, so that an interrupted
 * replacement can be rolled back or completed on a later run. begin records the original's SHA-256
 * hash and modification time before any file is moved, and seal then adds the hash of the finished
 * temporary file. recover and recoverDirectory later read the journal back and check the archive,
 * rollback copy and temporary file against those hashes. Every journal change goes through write,
 * and finish removes the leftovers with the journal deleted last. All public entry points lock on
 * this object, so begin, seal and recovery never interleave.
 */
package com.example.comiclab.core.archive

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.Properties

object ArchiveReplacementRecovery {
    private const val VERSION = "2"
    private const val LEGACY_VERSION = "1"
    private const val SUFFIX = ".replace.properties"

    /**
     * Describes one replacement; backup is set only for journals read with the legacy version, and
     * replacementHash keeps its default until seal.
     */
    data class Pending(
        val original: File,
        val backup: File?,
        val temporary: File,
        val rollback: File,
        val originalHash: String,
        val modifiedAt: Long,
        val replacementHash: String = ""
    ) {
        val journal: File get() = journalFile(original)
        /**
         * Derived from the temporary name, so original "a.cbz" with temporary
         * "a.cbz.delete_42.tmp" gives "a.cbz.restore_42.tmp".
         */
        val restore: File get() = File(original.parentFile, "${original.name}.restore_${temporary.name.removePrefix("${original.name}.delete_").removeSuffix(".tmp")}.tmp")
    }

    // The journal lives in the backup directory next to the archive.
    private fun journalFile(file: File): File = File(File(file.parentFile, ".ComicLabBackups"), file.name + SUFFIX)

    fun hasPending(file: File): Boolean = journalFile(file).isFile

    /**
     * Without REPLACE_EXISTING the move fails when the destination exists, so an archive already
     * in place is never overwritten; any failure becomes false.
     */
    internal fun moveWithoutReplacing(source: File, destination: File): Boolean = runCatching {
        Files.move(source.toPath(), destination.toPath())
        true
    }.getOrDefault(false)

    @Synchronized
    fun begin(file: File, temporary: File, rollback: File): Pending {
        // A second begin for the same archive is refused until recovery has removed the earlier
        // journal.
        check(!journalFile(file).exists()) { "Archive recovery is still pending" }
        check(ArchiveFormatDetector.zipArchiveExtensions.contains(file.extension.lowercase(Locale.ROOT)))
        val directory = requireNotNull(file.parentFile).canonicalFile
        // The archive, temporary and rollback files must all resolve to plain names in one
        // canonical directory, so a linked path or one pointing elsewhere fails here.
        check(file.canonicalFile == File(directory, file.name))
        check(temporary.canonicalFile == File(directory, temporary.name))
        check(rollback.canonicalFile == File(directory, rollback.name))
        val journalDirectory = requireNotNull(journalFile(file).parentFile)
        check(journalDirectory.canonicalFile == File(directory, ".ComicLabBackups"))
        if (!journalDirectory.exists() && !journalDirectory.mkdirs()) {
            error("Could not create archive recovery directory")
        }
        check(journalDirectory.isDirectory)
        // The journal is written before the caller moves anything, so a crash after this point
        // always leaves a record to recover from.
        return Pending(file, null, temporary, rollback, digest(file), file.lastModified()).also(::write)
    }

    @Synchronized
    fun seal(pending: Pending) {
        // Sealing is refused if the original's content changed since begin, and the journal then
        // keeps its unsealed record.
        check(digest(pending.original) == pending.originalHash) { "Archive changed during replacement" }
        write(pending.copy(replacementHash = digest(pending.temporary)))
    }
    internal fun matchesOriginal(pending: Pending, file: File): Boolean = file.matches(pending.originalHash)

    @Synchronized
    fun recoverDirectory(directory: File): Boolean {
        // A directory without the backup folder has nothing to recover and counts as success.
        if (!File(directory, ".ComicLabBackups").exists()) return true
        return runCatching {
            val journalDirectory = File(directory, ".ComicLabBackups")
            // Rejects a backup folder that is not a directory or whose canonical path leads
            // elsewhere.
            if (!journalDirectory.isDirectory || journalDirectory.canonicalFile != File(directory.canonicalFile, ".ComicLabBackups")) return false
            val journals = journalDirectory.listFiles() ?: return false
            // Every journal is attempted, even after one fails.
            var recovered = true
            for (journal in journals.filter { it.name.endsWith(SUFFIX) }) {
                if (!recover(File(directory, journal.name.removeSuffix(SUFFIX)))) recovered = false
            }
            recovered
        }.getOrDefault(false)
    }

    fun recover(file: File, renameTo: (File, File) -> Boolean = ::moveWithoutReplacing): Boolean = synchronized(this) {
        val journal = journalFile(file)
        if (!journal.exists()) true else runCatching {
            val pending = read(file)
            // An existing archive is accepted only if it hashes to the original or to the sealed
            // replacement; any other content returns false and keeps the journal. A missing
            // archive is first restored from the rollback file, then from a legacy backup copy.
            if (file.exists()) {
                val actual = digest(file)
                if (actual != pending.originalHash && actual != pending.replacementHash) return false
            }
            else if (!pending.rollback.matches(pending.originalHash) || !renameTo(pending.rollback, file)) {
                // Fall back to restoring a legacy backup copy.
                val backup = pending.backup ?: return false
                if (!backup.matches(pending.originalHash)) return false
                val restored = try {
                    // The copy goes to a separate restore file and is synced first, so the archive
                    // name only ever appears with complete content.
                    FileOutputStream(pending.restore).use { output ->
                        FileInputStream(backup).use { input -> input.copyTo(output) }
                        output.fd.sync()
                    }
                    // The restore counts only if the copy hashes to the original, gets its
                    // recorded modification time back, and the archive name is still free when it
                    // is renamed.
                    pending.restore.matches(pending.originalHash) && pending.restore.setLastModified(pending.modifiedAt) &&
                        !file.exists() && renameTo(pending.restore, file)
                } finally {
                    // Runs in every case; after a successful rename the restore file is already
                    // gone.
                    pending.restore.delete()
                }
                if (!restored) return false
            }
            finish(pending)
        }.getOrDefault(false)
    }

    /**
     * A rollback file that no longer matches the original makes this return false and keeps the
     * journal. The journal is deleted last, so an interrupted cleanup is retried on the next
     * recovery, which checks the archive's hash again first.
     */
    private fun finish(pending: Pending): Boolean =
        (!pending.rollback.exists() || pending.rollback.matches(pending.originalHash)) &&
            (!pending.temporary.exists() || pending.temporary.delete()) &&
            (!pending.rollback.exists() || pending.rollback.delete()) &&
            (!pending.restore.exists() || pending.restore.delete()) &&
            (
                File("${pending.journal.path}.part").let { part ->
                    check(part.canonicalFile == File(requireNotNull(pending.journal.parentFile).canonicalFile, part.name))
                    !part.exists() || part.delete()
                } &&
                pending.journal.delete()
            ) && run {
                // Deleting the backup folder only succeeds once it is empty, so its result is
                // ignored.
                pending.journal.parentFile?.delete()
                true
            }

    private fun write(pending: Pending) {
        check(pending.journal.canonicalFile == File(requireNotNull(pending.journal.parentFile).canonicalFile, pending.journal.name))
        val properties = Properties().apply {
            setProperty("version", VERSION)
            setProperty("original", pending.original.name)
            pending.backup?.let { setProperty("backup", it.name) }
            setProperty("temporary", pending.temporary.name)
            setProperty("rollback", pending.rollback.name)
            setProperty("originalHash", pending.originalHash)
            setProperty("modifiedAt", pending.modifiedAt.toString())
            setProperty("replacementHash", pending.replacementHash)
        }
        // The journal is staged in a synced .part file and moved over the old one, so a reader
        // sees either the previous journal or the new one, never a partial write.
        val temporary = File("${pending.journal.path}.part")
        check(temporary.canonicalFile == File(requireNotNull(pending.journal.parentFile).canonicalFile, temporary.name))
        FileOutputStream(temporary).use { output ->
            properties.store(output, "ComicLab archive replacement")
            output.fd.sync()
        }
        try {
            Files.move(temporary.toPath(), pending.journal.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: AtomicMoveNotSupportedException) {
            // Used where the file system cannot move atomically; the replace is then no longer
            // all-or-nothing.
            Files.move(temporary.toPath(), pending.journal.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private fun read(file: File): Pending {
        check(ArchiveFormatDetector.zipArchiveExtensions.contains(file.extension.lowercase(Locale.ROOT)))
        val journal = journalFile(file)
        val directory = requireNotNull(file.parentFile).canonicalFile
        check(requireNotNull(journal.parentFile).canonicalFile == File(directory, ".ComicLabBackups"))
        check(journal.canonicalFile == File(requireNotNull(journal.parentFile).canonicalFile, journal.name))
        check(file.canonicalFile == File(directory, file.name))
        // Caps the journal at 16 KiB before it is loaded.
        check(journal.length() <= 16 * 1024)
        val properties = Properties().apply { journal.inputStream().use { load(it) } }
        val version = requireNotNull(properties.getProperty("version"))
        // Both the current and the legacy journal version are read.
        check(version == VERSION || version == LEGACY_VERSION)
        check(properties.getProperty("original") == file.name)
        val originalHash = requireNotNull(properties.getProperty("originalHash"))
        val replacementHash = properties.getProperty("replacementHash", "")
        // Hashes must be 64 lowercase hex characters, the form digest produces.
        check(originalHash.matches(Regex("[0-9a-f]{64}")))
        check(replacementHash.isEmpty() || replacementHash.matches(Regex("[0-9a-f]{64}")))
        // Resolves a journal entry to a plain file name inside the given directory.
        fun child(key: String, dir: File, prefix: String, suffix: String): File {
            val name = requireNotNull(properties.getProperty(key))
            // Only a bare name with the expected affixes is accepted; for "a.cbz" a temporary of
            // "a.cbz.delete_42.tmp" passes, while a name with a path separator fails.
            check(name == File(name).name && name.startsWith(prefix) && name.endsWith(suffix))
            return File(dir, name).also { check(it.canonicalFile == File(dir.canonicalFile, name)) }
        }
        // A legacy backup sits in the backup folder under a name such as "a.delete_backup_7.cbz".
        val backup = if (version == LEGACY_VERSION) child("backup", journal.checkedParent(), "${file.nameWithoutExtension}.delete_backup_", ".${file.extension}") else null
        val temporary = child("temporary", directory, "${file.name}.delete_", ".tmp")
        val rollback = child("rollback", directory, "${file.name}.delete_", ".bak")
        // A missing or non-numeric modifiedAt throws, which recover turns into false.
        val modified = properties.getProperty("modifiedAt").toLong()
        return Pending(file, backup, temporary, rollback, originalHash, modified, replacementHash).also {
            check(it.restore.canonicalFile == File(directory, it.restore.name))
        }
    }

    /**
     * A path that is not a regular file, or that cannot be read, never matches.
     */
    private fun File.matches(hash: String): Boolean = isFile && runCatching { digest(this) == hash }.getOrDefault(false)

    private fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads in 1 MiB chunks, so a large archive is hashed without being held in memory.
        file.inputStream().buffered().use { input -> val buffer = ByteArray(1 shl 20); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun File.checkedParent(): File = requireNotNull(parentFile)
}
