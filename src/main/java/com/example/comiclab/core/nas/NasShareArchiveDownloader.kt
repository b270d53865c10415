package com.example.comiclab.core.nas

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.EnumSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

object NasShareArchiveDownloader {

    private const val CACHE_DIRECTORY_NAME = "nas-comics"
    /**
     * 32 MiB kept free on top of the archive size whenever ensureAvailableSpace decides whether a
     * download fits.
     */
    private const val FREE_SPACE_RESERVE_BYTES = 32L * 1024L * 1024L
    /**
     * One hour. Partial files last modified before now minus this age count as abandoned in
     * cleanupPartialFiles.
     */
    private const val PARTIAL_FILE_STALE_AGE_MS = 60L * 60L * 1000L
    private const val BUFFER_SIZE_BYTES = 128 * 1024

    /**
     * Carries the bytes needed (archive size plus reserve) and the bytes usable, so a caller can
     * report the shortfall.
     */
    class InsufficientStorageException(
        val requiredBytes: Long,
        val availableBytes: Long
    ) : IOException("Insufficient cache space")

    /**
     * An IOException subtype, so it passes through download's catch block, which deletes the
     * partial file and rethrows it unchanged.
     */
    class DownloadCancelledException : IOException("NAS download cancelled")

    data class CacheSummary(val fileCount: Int, val totalBytes: Long)

    /**
     * completed is true only when removing the root succeeded and a fresh walk finds no files
     * left.
     */
    data class CacheClearResult(
        val bytesFreed: Long,
        val bytesRemaining: Long,
        val filesRemaining: Int,
        val completed: Boolean
    )

    data class CachedArchive(val file: File, val sizeBytes: Long) {
        val name: String get() = file.name

        /** Name of the cache directory that holds the archive. */
        val cacheIdentity: String get() = file.parentFile?.name.orEmpty()
    }

    fun cacheDirectory(appCacheDirectory: File): File = File(appCacheDirectory, CACHE_DIRECTORY_NAME)

    fun cacheSummary(appCacheDirectory: File): CacheSummary {
        val root = checkedCacheRoot(appCacheDirectory)
        // A missing cache directory reports zero files rather than failing; .part files are left
        // out of both counts.
        if (!root.exists()) return CacheSummary(0, 0L)
        var files = 0
        var bytes = 0L
        root.walkTopDown()
            .filter { it.isFile && !it.name.endsWith(".part", ignoreCase = true) }
            .forEach {
                files += 1
                val length = it.length()
                // Saturates at Long.MAX_VALUE instead of overflowing.
                bytes = if (length > Long.MAX_VALUE - bytes) Long.MAX_VALUE else bytes + length
            }
        return CacheSummary(files, bytes)
    }

    /** Enumerates only completed cache archives, skipping partial files. */
    fun cachedArchives(appCacheDirectory: File): List<CachedArchive> {
        val root = checkedCacheRoot(appCacheDirectory)
        if (!root.isDirectory) return emptyList()
        // Sorts case-insensitively by name, then by exact name so "A.cbz" and "a.cbz" keep a fixed
        // order. It then sorts by cache directory, so the same file name in two cache entries also
        // has a stable order.
        return root.walkTopDown()
            .filter { it.isFile && !it.name.endsWith(".part", ignoreCase = true) }
            .map { CachedArchive(it, it.length()) }
            .sortedWith(
                compareBy<CachedArchive> { it.name.lowercase(Locale.ROOT) }
                    .thenBy { it.name }
                    .thenBy { it.cacheIdentity }
            )
            .toList()
    }

    /**
     * Removes one archive only after proving that it is a direct completed file under
     * `cacheRoot/<opaque-cache-id>/`. The parent directory is then removed if it is empty.
     */
    fun deleteCachedArchive(appCacheDirectory: File, archive: CachedArchive): Long {
        val root = checkedCacheRoot(appCacheDirectory)
        // canonicalFile resolves symlinks and ".." segments, so the check below compares real
        // locations. A file sitting directly in the root, or nested two levels down, fails because
        // its parent's parent is not the root.
        val file = archive.file.canonicalFile
        val parent = file.parentFile
        if (parent?.parentFile != root) {
            throw IllegalStateException("NAS cache file resolves outside the cache directory")
        }
        if (file.name.endsWith(".part", ignoreCase = true)) {
            throw IllegalArgumentException("Cannot delete an incomplete NAS download as a cached archive")
        }
        if (!file.isFile) throw IOException("NAS cache file no longer exists")

        val size = file.length()
        if (!file.delete()) throw IOException("Could not delete NAS cache file")
        // Only remove the directory that was created for this cache entry after it has become empty.
        val emptyParent = file.parentFile?.takeIf { it.isDirectory && it.list()?.isEmpty() == true }
        emptyParent?.delete()
        return size
    }

    /**
     * Removes every `.part` file under the NAS cache, regardless of age.
     */
    fun cleanupInterruptedPartialFiles(appCacheDirectory: File): Int {
        val root = checkedCacheRoot(appCacheDirectory)
        if (!root.isDirectory) return 0
        var failures = 0
        var deleted = 0
        root.walkTopDown()
            .filter { it.isFile && it.name.endsWith(".part", ignoreCase = true) }
            .forEach {
                // A file that disappeared between the walk and the delete call still counts as
                // deleted; only files that remain are failures.
                if (it.delete() || !it.exists()) {
                    deleted += 1
                } else {
                    failures += 1
                }
            }
        if (failures > 0) {
            throw IOException("Could not remove $failures interrupted NAS partial file(s)")
        }
        return deleted
    }

    /** Removes the whole NAS comic cache subtree, including subdirectories and partial files. */
    fun clearCache(appCacheDirectory: File): CacheClearResult {
        val root = checkedCacheRoot(appCacheDirectory)
        // Sizes are measured before and after because deleteRecursively can stop partway. For
        // example, 500 bytes before and 120 after gives bytesFreed 380 and completed false. The
        // clamp keeps the result at zero if files appear in between.
        val before = cacheSummary(appCacheDirectory)
        val deletedRoot = !root.exists() || root.deleteRecursively()
        val after = cacheSummary(appCacheDirectory)
        return CacheClearResult(
            bytesFreed = (before.totalBytes - after.totalBytes).coerceAtLeast(0L),
            bytesRemaining = after.totalBytes,
            filesRemaining = after.fileCount,
            completed = deletedRoot && after.fileCount == 0
        )
    }

    fun cacheFile(cacheRoot: File, profile: NasShareProfile, entry: NasDirectoryEntry): File {
        require(!entry.isDirectory) { "Cannot cache a directory" }
        validateRemotePath(entry.relativePath)
        validateFileName(entry.name)
        // Joined with no separator. Including the size and modification time means a changed
        // remote file hashes to a new directory and is never matched to an older cached copy.
        val source = listOf(
            profile.id,
            profile.host,
            profile.shareName,
            entry.relativePath,
            entry.sizeBytes.toString(),
            entry.modifiedAt.toString()
        ).joinToString(separator = "")
        // Each byte is formatted as two unsigned hex digits, so the key is always 64 lowercase
        // characters.
        val key = MessageDigest.getInstance("SHA-256")
            .digest(source.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
        return File(File(cacheRoot, key), entry.name)
    }

    fun resolveLocalDownloadDirectory(storageRoot: File, relativePath: String): File {
        // Backslashes become slashes, so "Comics\\Marvel" turns into "Comics/Marvel". Empty,
        // absolute, drive-style (colon), NUL, blank-segment ("a//b"), "." and ".." paths are
        // rejected before any file system access.
        val normalized = relativePath.trim().replace('\\', '/')
        val parts = normalized.split('/')
        require(normalized.isNotEmpty() && !normalized.startsWith('/') &&
            !normalized.contains(':') && !normalized.contains('\u0000') &&
            parts.all { it.isNotBlank() && it != "." && it != ".." }) { "Invalid local download path" }
        val root = storageRoot.canonicalFile
        val target = File(root, normalized).canonicalFile
        // The canonical check also catches symlinks that escape the root. Path.startsWith compares
        // whole path components, so "/storage2" is not inside "/storage", and the root itself is
        // refused.
        check(target != root && target.toPath().startsWith(root.toPath())) {
            "Local download path resolves outside shared storage"
        }
        return target
    }

    /** Returns a path that does not exist yet; the file itself is not created. */
    fun nonConflictingDestination(directory: File, fileName: String): File {
        validateFileName(fileName)
        val first = File(directory, fileName)
        if (!first.exists()) return first
        // A dot only counts as an extension separator when it is not the first character. "Issue
        // 1.cbz" becomes "Issue 1 (1).cbz", then "(2)", while ".hidden" becomes ".hidden (1)".
        val dotIndex = fileName.lastIndexOf('.').takeIf { it > 0 }
        val base = dotIndex?.let { fileName.substring(0, it) } ?: fileName
        val extension = dotIndex?.let { fileName.substring(it) }.orEmpty()
        for (index in 1 until Int.MAX_VALUE) {
            File(directory, "$base ($index)$extension").let { if (!it.exists()) return it }
        }
        throw IOException("Could not create a unique local download name")
    }

    fun checkAvailableSpace(directory: File, archiveSizeBytes: Long) {
        require(archiveSizeBytes > 0L) { "Invalid archive size" }
        // The directory is created first because usableSpace reports 0 for a path that does not
        // exist.
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Could not prepare NAS download directory")
        }
        ensureAvailableSpace(directory, archiveSizeBytes)
    }

    fun download(
        profile: NasShareProfile,
        password: String,
        entry: NasDirectoryEntry,
        destination: File,
        cancelled: AtomicBoolean,
        cleanupRoot: File?,
        replaceExisting: Boolean,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit
    ): File {
        require(!entry.isDirectory) { "Cannot download a directory" }
        validateRemotePath(entry.relativePath)
        val parent = destination.parentFile ?: throw IOException("NAS cache destination has no parent")
        if (!parent.isDirectory && !parent.mkdirs()) {
            throw IOException("Could not prepare NAS download directory")
        }
        // Without replaceExisting, any existing destination is refused. With it, an existing file
        // whose length equals the listed size is returned without contacting the share, except
        // when that size is zero or negative.
        if (destination.exists() && !replaceExisting) {
            throw IOException("NAS download destination already exists")
        }
        if (destination.isFile && destination.length() == entry.sizeBytes && entry.sizeBytes > 0L) {
            return destination
        }

        // Only partial files older than an hour are removed, so other downloads still writing into
        // the same tree keep their files.
        cleanupRoot?.let(::cleanupPartialFiles)
        // A random hidden name in the destination's own directory keeps concurrent downloads apart
        // and keeps the final rename on one file system. The .part suffix hides it from the cache
        // summary and listing.
        val partial = File(parent, ".comiclab-nas-${UUID.randomUUID()}.part")
        try {
            checkNotCancelled(cancelled)
            NasShareDirectoryBrowser.withDiskShare(profile, password) { share ->
                share.openFile(
                    entry.relativePath.replace('/', '\\'),
                    EnumSet.of(AccessMask.GENERIC_READ),
                    EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                    SMB2ShareAccess.ALL,
                    SMB2CreateDisposition.FILE_OPEN,
                    EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)
                ).use { remote ->
                    val totalBytes = remote.fileInformation.standardInformation.endOfFile
                    // The remote end-of-file size, not entry.sizeBytes, is the authoritative
                    // total; it drives the space check, progress reporting and the final length
                    // comparison.
                    if (totalBytes <= 0L) throw EOFException("NAS archive is empty")
                    ensureAvailableSpace(parent, totalBytes)
                    onProgress(0L, totalBytes)
                    var downloaded = 0L
                    FileOutputStream(partial).use { output ->
                        remote.inputStream.use { input ->
                            val buffer = ByteArray(BUFFER_SIZE_BYTES)
                            while (true) {
                                checkNotCancelled(cancelled)
                                val read = input.read(buffer)
                                if (read < 0) break
                                if (read == 0) continue
                                // An overflow-safe form of "downloaded + read > totalBytes". With
                                // a total of 100, 90 downloaded and 20 read, 90 > 80 fails,
                                // meaning the file grew.
                                if (downloaded > totalBytes - read.toLong()) {
                                    throw IOException("NAS archive changed during download")
                                }
                                output.write(buffer, 0, read)
                                downloaded += read.toLong()
                                onProgress(downloaded, totalBytes)
                            }
                        }
                        // Flushes the data to the device before the rename, so the finished file
                        // cannot appear with missing content after a crash.
                        output.fd.sync()
                    }
                    checkNotCancelled(cancelled)
                    // Ending with fewer bytes than announced means the remote file shrank or the
                    // stream ended early.
                    if (downloaded != totalBytes) {
                        throw EOFException("NAS archive changed during download")
                    }
                    // Checked again because another writer may have created the destination during
                    // the transfer.
                    if (destination.exists()) {
                        if (!replaceExisting) throw IOException("NAS download destination already exists")
                        if (!destination.delete()) throw IOException("Could not replace invalid NAS cache file")
                    }
                    // renameTo reports failure by returning false rather than by throwing.
                    if (!partial.renameTo(destination)) {
                        throw IOException("Could not finalize NAS cache file")
                    }
                    onProgress(totalBytes, totalBytes)
                }
            }
            return destination
        } catch (e: Throwable) {
            partial.delete()
            throw e
        }
    }

    fun cleanupPartialFiles(cacheRoot: File) {
        if (!cacheRoot.isDirectory) return
        val cutoff = System.currentTimeMillis() - PARTIAL_FILE_STALE_AGE_MS
        cacheRoot.walkTopDown()
            .filter { it.isFile && isNasPartialFile(it) && it.lastModified() < cutoff }
            .forEach { it.delete() }
    }

    private fun ensureAvailableSpace(directory: File, archiveSizeBytes: Long) {
        // Saturates instead of overflowing. For example, a 100 MiB archive requires 132 MiB of
        // usable space.
        val required = if (archiveSizeBytes > Long.MAX_VALUE - FREE_SPACE_RESERVE_BYTES) {
            Long.MAX_VALUE
        } else {
            archiveSizeBytes + FREE_SPACE_RESERVE_BYTES
        }
        val available = directory.usableSpace
        if (available < required) throw InsufficientStorageException(required, available)
    }

    private fun checkedCacheRoot(appCacheDirectory: File): File {
        // Both paths are canonicalised, so a nas-comics symlink pointing elsewhere fails the
        // parent check and every caller is refused.
        val appCache = appCacheDirectory.canonicalFile
        val cache = cacheDirectory(appCache).canonicalFile
        check(cache.parentFile == appCache) { "NAS cache directory resolves outside the app cache" }
        return cache
    }

    private fun validateRemotePath(path: String) {
        // Splits on both separators and drops blank segments, so "a//b" passes but "a/../b" or
        // "c:x" is rejected.
        val parts = path.split('/', '\\').filter { it.isNotBlank() }
        require(parts.isNotEmpty()) { "NAS file path is empty" }
        require(parts.all { it != "." && it != ".." && !it.contains(':') }) {
            "Invalid path inside the SMB share"
        }
    }

    private fun validateFileName(name: String) {
        require(name.isNotBlank() && name != "." && name != "..") { "Invalid NAS file name" }
        require(!name.contains('/') && !name.contains('\\') && !name.contains('\u0000')) {
            "Invalid NAS file name"
        }
    }

    private fun isNasPartialFile(file: File): Boolean =
        file.name.startsWith(".comiclab-nas-") && file.name.endsWith(".part", ignoreCase = true)

    private fun checkNotCancelled(cancelled: AtomicBoolean) {
        // Reads the thread's interrupt flag without clearing it, so the interrupt stays visible to
        // the caller.
        if (cancelled.get() || Thread.currentThread().isInterrupted) throw DownloadCancelledException()
    }
}
