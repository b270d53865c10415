/*
 * Stores per-archive reading progress (page position, scroll offset, furthest covered page and
 * page count) in one shared-preferences file, under keys built from the archive's absolute path,
 * modification time and length. Every save is a PreparedWrite held in a weak registry; enqueued
 * writes get increasing order numbers and are folded into a volatile snapshot, so reads see
 * progress before it reaches disk. Reads combine that snapshot with stored values, either letting
 * the pending value replace the stored one or keeping whichever is further along. writeLock
 * serializes disk writers and bulk rewrites, while stateLock guards the registry, the active
 * writer and the snapshot; methods that hold both take writeLock first.
 */
package com.example.comiclab.core.store

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.example.comiclab.core.archive.ArchiveFormatDetector
import com.example.comiclab.core.settings.ComicLabMangaProgress
import java.io.File
import java.util.WeakHashMap

/**
 * All state lives in this process-wide object, so every caller and every preferences instance it
 * opens share one registry and one snapshot.
 */
object ReaderProgressStore {
    private const val PREFS_NAME = "reader_prefs"
    private const val ARCHIVE_KEY_PREFIX = "reader:"
    /**
     * Held by PreparedWrite.finish for the whole persist, and by the move, directory-removal,
     * page-deletion and restore-if-missing paths, so a key rewrite never interleaves with a disk
     * write.
     */
    private val writeLock = Any()

    // Guards the pending write registry and the published pending snapshot.
    private val stateLock = Any()

    // Weak keys so a write that is dropped without finishing does not stay
    // pending.
    private val pendingWrites = WeakHashMap<PreparedWrite, Unit>()

    /**
     * Read and incremented only under stateLock; an order of 0 on a write means it was never
     * enqueued.
     */
    private var nextEnqueueOrder = 0L
    /**
     * Set only while a writer persists outside stateLock, so publishing can hide an archive whose
     * write was cancelled mid-persist.
     */
    private var activeWrite: PreparedWrite? = null

    /**
     * Always replaced as a whole map and never mutated, so readers outside stateLock see one
     * consistent snapshot; a null value marks an archive as having no progress for now.
     */
    @Volatile
    private var pendingResumeProgress: Map<String, PendingResumeProgress> = emptyMap()

    /**
     * The write is registered but has order 0, so it stays out of the pending snapshot and never
     * supersedes others until the caller runs apply or commit.
     */
    internal fun prepareSave(
        context: Context,
        file: File,
        position: Int,
        offset: Int,
        coveredPosition: Int? = null,
        totalCount: Int? = null
    ): PreparedWrite = prepareSave(
        preferences(context),
        file,
        position,
        offset,
        coveredPosition,
        totalCount
    )

    internal fun prepareSave(
        preferences: SharedPreferences,
        file: File,
        position: Int,
        offset: Int,
        coveredPosition: Int? = null,
        totalCount: Int? = null
    ): PreparedWrite {
        // Computed before taking the lock because it reads file metadata; a file changed in size
        // or modification time gets a different key.
        val archiveKey = readerArchiveKey(file)
        return synchronized(stateLock) {
            registerWrite(
                preferences,
                archiveKey,
                position,
                offset,
                coveredPosition,
                totalCount
            )
        }
    }

    /**
     * Registration, the enqueue callback and ordering all run under writeLock and then stateLock,
     * the order finish takes them in, so the callback runs with both held. If the callback runs
     * the write at once and it finishes, the write has already left the registry and receives no
     * order.
     */
    internal fun enqueueSave(
        context: Context,
        archiveKey: String,
        position: Int,
        offset: Int,
        coveredPosition: Int? = null,
        totalCount: Int? = null,
        enqueue: (PreparedWrite) -> Unit
    ) {
        val preferences = preferences(context)
        synchronized(writeLock) { synchronized(stateLock) {
            val write = registerWrite(
                preferences,
                archiveKey,
                position,
                offset,
                coveredPosition,
                totalCount
            )
            try {
                enqueue(write)
            } catch (error: RuntimeException) {
                // The write was not enqueued, so unregister it.
                pendingWrites.remove(write)
                throw error
            }
            // Only writes still registered after enqueueing get an order and
            // enter the pending snapshot.
            if (write in pendingWrites) {
                // Orders start at 1 and only grow; with three enqueues for one archive the writes
                // hold 1, 2 and 3, and finish later uses that range to drop the older ones.
                nextEnqueueOrder += 1
                write.enqueueOrder = nextEnqueueOrder
                publishPendingResumeProgress()
            }
        } }
    }

    /**
     * Falls back to (0, 0) both when nothing exists and when the pending snapshot hides the
     * archive with a null value.
     */
    fun readPositionAndOffset(
        context: Context,
        file: File
    ): Pair<Int, Int> {
        val progress = readCurrentProgress(context, file)
        return if (progress != null) {
            progress.position to progress.offset
        } else {
            0 to 0
        }
    }

    /**
     * A covered position is reported only for the matching position; with position 4 and covered 9
     * stored, asking for 4 gives 9 and asking for 5 gives null.
     */
    internal fun savedCoveredPosition(
        context: Context,
        file: File,
        position: Int
    ): Int? = readCurrentProgress(context, file)
        ?.takeIf { it.position == position }
        ?.coveredPosition

    /**
     * The stored value is read through a lambda so that a replacing pending value with its own
     * page count never touches the preferences.
     */
    private fun readCurrentProgress(context: Context, file: File): ProgressValue? {
        val archiveKey = readerArchiveKey(file)
        return readCurrentProgress(archiveKey) {
            readProgress(preferences(context), archiveKey)
        }
    }

    /**
     * In replace mode (mergeWithSaved false) the pending value wins outright, a null value yields
     * null, and only a missing page count is taken from storage. In merge mode the further of
     * pending and stored wins.
     */
    private fun readCurrentProgress(
        archiveKey: String,
        pendingSnapshot: Map<String, PendingResumeProgress> = pendingResumeProgress,
        readSaved: () -> ProgressValue?
    ): ProgressValue? {
        val pending = pendingSnapshot[archiveKey]
        if (pending != null && !pending.mergeWithSaved) {
            // A null value here is the cleared or masked marker, so stored progress is
            // deliberately ignored.
            val pendingValue = pending.value ?: return null
            if (pendingValue.totalCount == null) {
                val saved = readSaved()
                saved?.totalCount?.let { totalCount ->
                    return pendingValue.copy(totalCount = totalCount)
                }
            }
            return pendingValue
        }

        val stored = readSaved()
        // With no pending entry the stored progress is returned as it is.
        val pendingValue = pending?.value ?: return stored
        val current = if (stored == null || pendingValue.isFurtherThan(stored)) {
            pendingValue
        } else {
            stored
        }
        // The page count comes from the winner, then storage, then the pending value; for example
        // stored position 5 with total 20 and pending merge position 7 with no total gives
        // position 7 with total 20.
        val totalCount = current.totalCount ?: stored?.totalCount ?: pendingValue.totalCount
        return if (current.totalCount == totalCount) {
            current
        } else {
            current.copy(totalCount = totalCount)
        }
    }

    /**
     * Reads the disk only and ignores pending writes. Both the position and offset entries must
     * exist; a negative covered value or a non-positive total is treated as absent, and the
     * position is clamped at zero while the offset is not.
     */
    fun savedReadingProgress(context: Context, file: File): ComicLabMangaProgress? {
        val preferences = preferences(context)
        val archiveKey = readerArchiveKey(file)
        val positionKey = archiveKey.positionKey()
        val offsetKey = archiveKey.offsetKey()
        if (!preferences.contains(positionKey) || !preferences.contains(offsetKey)) return null
        val coveredPosition = preferences.getInt(archiveKey.coveredPositionKey(), -1)
            .takeIf { it >= 0 }
        val totalCount = preferences.getInt(archiveKey.totalCountKey(), 0)
            .takeIf { it > 0 }
        return ComicLabMangaProgress(
            path = file.absolutePath,
            position = preferences.getInt(positionKey, 0).coerceAtLeast(0),
            offset = preferences.getInt(offsetKey, 0),
            coveredPosition = coveredPosition,
            totalCount = totalCount
        )
    }

    internal fun exportSavedProgress(context: Context): List<ComicLabMangaProgress> {
        val preferences = preferences(context)
        // The stored map and the pending snapshot are taken together under stateLock, so pending
        // entries published after this point are not mixed in.
        val (persistedAll, pendingSnapshot) = synchronized(stateLock) {
            preferences.all to pendingResumeProgress
        }
        // An archive is listed if either its position or offset entry is stored, or if it has a
        // pending entry.
        val archiveKeys = buildSet {
            persistedAll.keys.forEach { storageKey -> archiveKeyOf(storageKey)?.let { add(it) } }
            addAll(pendingSnapshot.keys)
        }
        // Each key is resolved with the same replace-or-merge rules as a normal read, using the
        // captured snapshot rather than the live one.
        return archiveKeys.asSequence()
            .mapNotNull { archiveKey ->
                val progress = readCurrentProgress(
                    archiveKey = archiveKey,
                    pendingSnapshot = pendingSnapshot,
                    readSaved = {
                        // Exported progress needs both the position and the
                        // offset to be stored.
                        val position = persistedAll[archiveKey.positionKey()] as? Int
                        val offset = persistedAll[archiveKey.offsetKey()] as? Int
                        if (position != null && offset != null) {
                            ProgressValue(
                                position = position,
                                offset = offset,
                                coveredPosition = (persistedAll[archiveKey.coveredPositionKey()] as? Int)
                                    ?.takeIf { it >= 0 },
                                totalCount = (persistedAll[archiveKey.totalCountKey()] as? Int)
                                    ?.takeIf { it > 0 }
                            )
                        } else {
                            null
                        }
                    }
                ) ?: return@mapNotNull null
                // Keys whose path, modification time or length cannot be parsed are skipped.
                val parts = archiveKey.parseArchiveKey() ?: return@mapNotNull null
                // Re-deriving the key from the file compares path, modification time and length,
                // so an archive rewritten or touched since the key was made is not exported.
                val file = File(parts.path)
                // Only export keys that still match a supported archive file on
                // disk.
                if (ArchiveFormatDetector.isSupportedArchive(file).not() ||
                    readerArchiveKey(file) != archiveKey
                ) {
                    return@mapNotNull null
                }
                ComicLabMangaProgress(
                    path = file.absolutePath,
                    position = progress.position.coerceAtLeast(0),
                    offset = progress.offset,
                    coveredPosition = progress.coveredPosition,
                    totalCount = progress.totalCount
                )
            }
            .sortedBy { progress -> progress.path }
            .toList()
    }

    /**
     * Persisted at once through apply rather than enqueued; with order 0 it supersedes no pending
     * write, and a covered position below the position is dropped during registration.
     */
    fun restoreReadingProgress(
        context: Context,
        file: File,
        progress: ComicLabMangaProgress
    ) {
        prepareSave(
            context = context,
            file = file,
            position = progress.position.coerceAtLeast(0),
            offset = progress.offset,
            coveredPosition = progress.coveredPosition,
            totalCount = progress.totalCount
        ).apply()
    }

    /**
     * writeLock is held across the check and the apply, so no other writer can persist for this
     * archive in between. Stored progress counts as present only when both position and offset
     * entries exist, while pending progress counts whenever its value is non-null.
     */
    internal fun restoreReadingProgressIfMissing(
        context: Context,
        file: File,
        progress: ComicLabMangaProgress
    ): Boolean = synchronized(writeLock) {
        val preferences = preferences(context)
        val archiveKey = readerArchiveKey(file)
        val writeToCommit = synchronized(stateLock) {
            // Only register a write when neither pending nor stored progress
            // exists for the archive.
            val pending = pendingResumeProgress[archiveKey]
            if (pending?.value != null ||
                preferences.contains(archiveKey.positionKey()) &&
                preferences.contains(archiveKey.offsetKey())
            ) {
                null
            } else {
                registerWrite(
                    preferences = preferences,
                    archiveKey = archiveKey,
                    position = progress.position.coerceAtLeast(0),
                    offset = progress.offset,
                    coveredPosition = progress.coveredPosition,
                    totalCount = progress.totalCount
                )
            }
        }
        // apply takes writeLock again, which is reentrant on this thread; the result is true only
        // when a write was registered and persisted.
        writeToCommit?.apply() == true
    }

    /**
     * True when a covered position is known, the position is past the first page, or the offset is
     * non-zero.
     */
    fun hasSavedReadingProgress(context: Context, file: File): Boolean =
        readCurrentProgress(context, file)?.hasReadPages() == true

    fun savedTotalPageCount(context: Context, file: File): Int? =
        readCurrentProgress(context, file)?.totalCount

    /**
     * Returns the number of pages read; covered 7 with 10 pages gives 8, and a position of 15 with
     * 10 pages clamps to 9 and gives 10.
     */
    fun savedReadingPageCount(
        context: Context,
        file: File,
        totalCount: Int
    ): Int {
        if (totalCount <= 0) return 0
        val progress = readCurrentProgress(context, file) ?: return 0
        if (!progress.hasReadPages()) return 0
        return ((progress.coveredPosition ?: progress.position)
            .coerceIn(0, totalCount - 1) + 1)
    }

    /**
     * Only stateLock is taken, so this can run while a write persists; that writer then finds
     * itself unregistered and removes what it stored.
     */
    fun clearSavedReadingProgress(context: Context, file: File) {
        val archiveKey = readerArchiveKey(file)
        val preferences = preferences(context)
        synchronized(stateLock) {
            // Removing a write from the registry is how it is cancelled: a later apply or commit
            // on it returns false.
            pendingWrites.keys.removeAll { it.archiveKey == archiveKey }
            // The cleared marker makes reads return nothing while the stored entries are being
            // removed.
            publishPendingResumeProgress(clearedArchive = archiveKey)
            try {
                removeStoredProgress(preferences, archiveKey)
            } catch (error: Throwable) {
                publishPendingResumeProgress()
                throw error
            }
            // Republishing without the marker lets reads fall back to storage, which no longer
            // holds the archive.
            publishPendingResumeProgress()
        }
    }

    /**
     * Drops stored and pending progress for every archive under the directory, matching both its
     * absolute and its canonical path; if canonicalization throws, the absolute path is used
     * twice.
     */
    internal fun removeDirectory(context: Context, directory: File) {
        val path = directory.absolutePath
        val canonicalPath = runCatching { directory.canonicalPath }.getOrDefault(path)
        val contains: (String) -> Boolean = { storedPath ->
            BookcaseFolderPaths.isPathInDirectory(storedPath, path) ||
                BookcaseFolderPaths.isPathInDirectory(storedPath, canonicalPath)
        }
        val predicate: (String) -> Boolean = { storageKey ->
            val parts = storageKey.parseArchiveKey()
            parts != null && contains(parts.path)
        }
        val preferences = preferences(context)
        synchronized(writeLock) {
            synchronized(stateLock) {
                // Archives are found through their position and offset entries, and distinct
                // collapses the two entries of one archive.
                val persistedKeys = preferences.all.keys
                    .mapNotNull { storageKey -> archiveKeyOf(storageKey) }
                    .distinct()
                    .filter(predicate)
                // The snapshot is only rebuilt when the registry actually changed.
                if (pendingWrites.keys.removeAll { write -> predicate(write.archiveKey) }) {
                    publishPendingResumeProgress()
                }
                if (persistedKeys.isNotEmpty()) {
                    preferences.edit {
                        persistedKeys.forEach { archiveKey -> removeProgress(archiveKey) }
                    }
                }
            }
        }
    }

    /**
     * originalKey is the archive's key before pages were deleted and newKey is derived from the
     * file as it is now; they differ when the rewrite changed its length or modification time.
     * Progress for both keys is resolved from one stored snapshot before anything changes.
     */
    internal fun updateAfterPageDeletion(
        context: Context,
        file: File,
        originalKey: String,
        remainingPositions: List<Int>
    ) {
        val preferences = preferences(context)
        val newKey = readerArchiveKey(file)
        synchronized(writeLock) {
            synchronized(stateLock) {
                val persistedAll = preferences.all
                val pendingOriginal = pendingResumeProgress[originalKey]
                // Same replace-or-merge resolution as readCurrentProgress, applied to the captured
                // stored map.
                val original = if (pendingOriginal != null && !pendingOriginal.mergeWithSaved) {
                    val pendingValue = pendingOriginal.value
                    if (pendingValue != null && pendingValue.totalCount == null) {
                        readProgress(persistedAll, originalKey)?.totalCount?.let { totalCount ->
                            pendingValue.copy(totalCount = totalCount)
                        } ?: pendingValue
                    } else {
                        pendingValue
                    }
                } else {
                    val saved = readProgress(persistedAll, originalKey)
                    val pendingValue = pendingOriginal?.value
                    if (pendingValue == null) {
                        saved
                    } else {
                        val current = if (saved == null || pendingValue.isFurtherThan(saved)) {
                            pendingValue
                        } else {
                            saved
                        }
                        val totalCount = current.totalCount
                            ?: saved?.totalCount
                            ?: pendingValue.totalCount
                        if (current.totalCount == totalCount) current else current.copy(totalCount = totalCount)
                    }
                }
                // The replacement value is only used to decide whether the new key already has
                // progress of its own.
                val pendingNew = pendingResumeProgress[newKey]
                val replacement = if (pendingNew != null && !pendingNew.mergeWithSaved) {
                    val pendingValue = pendingNew.value
                    if (pendingValue != null && pendingValue.totalCount == null) {
                        readProgress(persistedAll, newKey)?.totalCount?.let { totalCount ->
                            pendingValue.copy(totalCount = totalCount)
                        } ?: pendingValue
                    } else {
                        pendingValue
                    }
                } else {
                    val saved = readProgress(persistedAll, newKey)
                    val pendingValue = pendingNew?.value
                    when {
                        pendingValue == null -> saved
                        else -> {
                            val current = if (saved == null || pendingValue.isFurtherThan(saved)) {
                                pendingValue
                            } else {
                                saved
                            }
                            val totalCount = current.totalCount
                                ?: saved?.totalCount
                                ?: pendingValue.totalCount
                            if (current.totalCount == totalCount) current else current.copy(totalCount = totalCount)
                        }
                    }
                }
                // Mutate the write queue only after both the original and
                // replacement progress have been snapshotted.
                pendingWrites.keys.removeAll { write ->
                    write.archiveKey == originalKey ||
                        (remainingPositions.isEmpty() && write.archiveKey == newKey)
                }
                // Stored progress under the original key is always removed.
                val editor = preferences.edit().removeProgress(originalKey)
                if (remainingPositions.isEmpty()) {
                    // No pages remain, so no progress is kept for the archive.
                    editor.removeProgress(newKey)
                } else if (original != null) {
                    // Carry the original progress over only when the key is
                    // unchanged or the new key has no progress yet.
                    if (newKey == originalKey || replacement == null) {
                        // Positions are remapped to the surviving pages; see afterPageDeletion for
                        // a worked example.
                        editor.putProgress(newKey, original.afterPageDeletion(remainingPositions))
                    }
                }
                // The registry lost writes for the original key, so the snapshot is rebuilt before
                // the edit is applied, still under both locks.
                publishPendingResumeProgress()
                editor.apply()
            }
        }
    }

    /**
     * Uses apply, so the in-memory preferences change at once while the disk write runs in the
     * background.
     */
    private fun removeStoredProgress(preferences: SharedPreferences, archiveKey: String) {
        preferences.edit().removeProgress(archiveKey).apply()
    }

    /**
     * Directory moves and single-file moves both go through the same path-remapping migration.
     */
    fun moveDirectory(context: Context, oldDirectory: File, newDirectory: File) =
        moveProgress(context, oldDirectory.absolutePath, newDirectory.absolutePath)

    fun moveFile(context: Context, oldFile: File, newFile: File) =
        moveProgress(context, oldFile.absolutePath, newFile.absolutePath)

    /**
     * Holds the path and length parsed from a key; the modification time is checked during parsing
     * but not kept.
     */
    private data class ArchiveKeyParts(val path: String, val length: Long)
    /**
     * A null value marks an archive to be read as having no progress; mergeWithSaved chooses
     * between replacing and merging with stored progress.
     */
    private data class PendingResumeProgress(val value: ProgressValue?, val mergeWithSaved: Boolean)
    /**
     * Collects every stored or pending source that maps to the same destination key, so they are
     * folded into one result.
     */
    private data class ProgressMigration(
        val targetArchiveKey: String,
        val sourceArchiveKeys: MutableList<String> = mutableListOf(),
        // Progress read from the source keys and from redirected pending writes.
        val candidates: MutableList<ProgressValue> = mutableListOf()
    )

    /**
     * Takes writeLock before stateLock, so no writer persists while keys are rewritten.
     */
    private fun moveProgress(context: Context, oldPath: String, newPath: String) {
        synchronized(writeLock) {
            synchronized(stateLock) {
                moveProgressLocked(context, oldPath, newPath)
            }
        }
    }

    /**
     * A stored archive migrates only when its remapped path differs and names an existing file
     * whose length equals the length recorded in the key. The new key uses the destination's own
     * modification time. Pending writes are redirected the same way and switched to merge mode,
     * then each target keeps the furthest candidate.
     */
    private fun moveProgressLocked(context: Context, oldPath: String, newPath: String) {
        val preferences = preferences(context)
        val persistedAll = preferences.all
        val migrations = mutableMapOf<String, ProgressMigration>()
        persistedAll.keys.mapNotNull { storageKey -> archiveKeyOf(storageKey) }.distinct().forEach { archiveKey ->
            val parts = archiveKey.parseArchiveKey() ?: return@forEach
            val destinationPath = BookcaseFolderPaths.remapPath(
                parts.path,
                oldPath,
                newPath
            )
            if (destinationPath == parts.path) return@forEach

            val destination = File(destinationPath)
            // The length check ties the stored record to the moved file, so a different file at
            // the new path does not inherit progress.
            if (!destination.isFile || destination.length() != parts.length) return@forEach

            val progress = readProgress(persistedAll, archiveKey) ?: return@forEach
            val targetKey = readerArchiveKey(destination)
            val migration = migrations.getOrPut(targetKey) {
                ProgressMigration(targetKey)
            }
            migration.sourceArchiveKeys += archiveKey
            migration.candidates += progress
        }
        // Pending writes for a moved archive are redirected to its new key so
        // they do not recreate progress under the old path.
        pendingWrites.keys.toList().forEach { pending ->
            val parts = pending.archiveKey.parseArchiveKey() ?: return@forEach
            val destinationPath = BookcaseFolderPaths.remapPath(
                parts.path,
                oldPath,
                newPath
            )
            if (destinationPath == parts.path) return@forEach

            val destination = File(destinationPath)
            if (!destination.isFile || destination.length() != parts.length) return@forEach

            val targetKey = readerArchiveKey(destination)
            migrations.getOrPut(targetKey) {
                ProgressMigration(targetKey)
            }.candidates += pending.progressValue()
            // redirectTo also turns on merging, so the redirected write cannot overwrite progress
            // further along at the destination.
            pending.redirectTo(targetKey)
        }
        // Pending writes that now target a migrated archive merge with the
        // stored progress instead of replacing it.
        pendingWrites.keys.toList().forEach { pending ->
            if (pending.archiveKey in migrations) {
                pending.mergeWithCurrent()
            }
        }
        // Redirects always add a migration, so returning here means nothing moved and neither the
        // snapshot nor storage needs to change.
        if (migrations.isEmpty()) return

        val editor = preferences.edit()
        migrations.values.forEach { migration ->
            var target = readProgress(persistedAll, migration.targetArchiveKey)
            // Folds candidates into the stored target; for example target position 3 without a
            // total, then a candidate at 5 with total 12, gives 5 with 12, and a later candidate
            // at 4 with total 10 leaves that unchanged.
            migration.candidates.forEach { progress ->
                target = when {
                    target == null -> progress
                    progress.isFurtherThan(target!!) ->
                        progress.copy(totalCount = progress.totalCount ?: target!!.totalCount)
                    target!!.totalCount == null && progress.totalCount != null ->
                        target!!.copy(totalCount = progress.totalCount)
                    else -> target
                }
            }
            target?.let { progress ->
                editor.putProgress(migration.targetArchiveKey, progress)
            }
            // Source keys differ from the target key because their paths differ, so removing them
            // never deletes the value just written.
            migration.sourceArchiveKeys.forEach { sourceKey -> editor.removeProgress(sourceKey) }
        }
        // Rebuilt so redirected writes appear under their new keys in merge mode.
        publishPendingResumeProgress()
        editor.apply()
    }

    /**
     * One save request. Writes are compared by identity in the registry, and archiveKey can change
     * when a move redirects the write.
     */
    class PreparedWrite(
        private val preferences: SharedPreferences,
        internal var archiveKey: String,
        internal val position: Int,
        internal val offset: Int,
        internal val coveredPosition: Int?,
        internal val totalCount: Int? = null
    ) {
        /**
         * Zero until enqueueSave assigns an order; unordered writes never appear in the snapshot
         * and never supersede other writes.
         */
        internal var enqueueOrder = 0L
        /**
         * Only ever switched from false to true, by a move redirect or by mergeWithCurrent.
         */
        internal var mergeWithExisting = false
            private set

        /**
         * apply queues the edit and reports success once it is handed off; commit returns the
         * result of the synchronous commit.
         */
        fun apply(): Boolean = finish(commit = false)

        fun commit(): Boolean = finish(commit = true)

        internal fun redirectTo(archiveKey: String) {
            this.archiveKey = archiveKey
            this.mergeWithExisting = true
        }

        internal fun mergeWithCurrent() {
            mergeWithExisting = true
        }

        /**
         * Runs under writeLock for its whole length but releases stateLock during the disk write,
         * so reads and clears are not blocked. After persisting it checks whether it was cancelled
         * meanwhile, and undoes its stored progress if so.
         */
        private fun finish(commit: Boolean): Boolean {
            var persisted = false
            var cancelledDuringPersistence = false
            var removePersistedProgress = false
            synchronized(writeLock) {
                synchronized(stateLock) {
                    // A write that was already finished, superseded or cancelled returns false
                    // without touching storage, so a second apply on the same write does nothing.
                    if (this !in pendingWrites) return false
                    // Non-null only while this writer's disk commit is running.
                    activeWrite = this
                }
                try {
                    // Persist outside the state lock; the write lock still
                    // serializes writers.
                    persisted = persist(commit)
                } catch (error: Throwable) {
                    synchronized(stateLock) {
                        // remove returns null when the write was removed from the registry while
                        // persisting, for example by clearSavedReadingProgress, which takes only
                        // stateLock.
                        cancelledDuringPersistence = pendingWrites.remove(this) == null
                        // A write cancelled while persisting must not leave its
                        // progress behind.
                        if (cancelledDuringPersistence) {
                            try {
                                removeStoredProgress(preferences, archiveKey)
                            } catch (recoveryError: Throwable) {
                                activeWrite = null
                                // Enqueued writes were part of the snapshot, and a cancelled write
                                // was masked through activeWrite; both cases need a rebuild once
                                // activeWrite is cleared.
                                if (enqueueOrder > 0L || cancelledDuringPersistence) {
                                    publishPendingResumeProgress()
                                }
                                throw recoveryError
                            }
                        }
                        activeWrite = null
                        if (enqueueOrder > 0L || cancelledDuringPersistence) {
                            publishPendingResumeProgress()
                        }
                    }
                    throw error
                }
                synchronized(stateLock) {
                    // The same cancellation check as the error path, now after a successful
                    // persist.
                    cancelledDuringPersistence = pendingWrites.remove(this) == null
                    removePersistedProgress = cancelledDuringPersistence
                    try {
                        if (cancelledDuringPersistence) {
                            removeStoredProgress(preferences, archiveKey)
                        } else if (persisted && enqueueOrder > 0L && mergeWithExisting.not()) {
                            // Older enqueued writes for the same archive are
                            // superseded by this one.
                            pendingWrites.keys.removeAll { pending ->
                                pending.archiveKey == archiveKey &&
                                    pending.enqueueOrder in 1 until enqueueOrder
                            }
                        }
                    } finally {
                        activeWrite = null
                        if (enqueueOrder > 0L || cancelledDuringPersistence) {
                            publishPendingResumeProgress()
                        }
                    }
                }
            }
            // A write cancelled during persistence reports failure.
            return persisted && removePersistedProgress.not()
        }

        /**
         * In merge mode stored progress that is not behind the request is kept, and a missing page
         * count is filled from storage. Example: stored position 8 with a merging request at 6
         * keeps 8; a request at 9 is written, taking the stored total if it has none.
         */
        private fun persist(commit: Boolean): Boolean {
            val requested = progressValue()
            val source = if (mergeWithExisting) {
                readProgress(preferences, archiveKey)
            } else {
                null
            }
            // When merging, stored progress that is at least as far along wins.
            val merged = source?.takeIf { progress -> requested.isFurtherThan(progress).not() }
            val stored = merged ?: requested
            val sourceTotalCount = source?.totalCount
            val value = if (stored.totalCount == null && sourceTotalCount != null) {
                stored.copy(totalCount = sourceTotalCount)
            } else {
                stored
            }
            // When stored progress already wins with its own page count, apply skips the write
            // entirely; commit still rewrites the same values.
            if (merged != null && value.totalCount == sourceTotalCount && commit.not()) {
                return true
            }
            // Entries are written under archiveKey as it is at this moment, which a redirect may
            // already have changed.
            val edit = preferences.edit()
            edit.putProgress(archiveKey, value)
            return if (commit) edit.commit() else {
                edit.apply()
                true
            }
        }
    }
    /**
     * Pure value type; every change goes through copy.
     */
    private data class ProgressValue(
        val position: Int,
        val offset: Int,
        val coveredPosition: Int?,
        val totalCount: Int? = null
    ) {
        /**
         * A value at position 0 with offset 0 and no covered page counts as unread.
         */
        fun hasReadPages(): Boolean =
            coveredPosition != null || position > 0 || offset != 0

        /**
         * remainingPositions lists the old page numbers of the kept pages in their new order. With
         * [0, 1, 3, 4], position 3 maps to index 2 and keeps its offset; deleted position 2 moves
         * to the next survivor, 3, at index 2 with offset 0; deleted position 5 falls back to
         * index 3. Covered 4 maps to index 3, never below the new position, and the total becomes
         * 4.
         */
        fun afterPageDeletion(remainingPositions: List<Int>): ProgressValue {
            val unchangedIndex = remainingPositions.indexOf(position)
            val nextIndex = position.takeIf { unchangedIndex < 0 }
                ?.let { deletedPosition ->
                    remainingPositions.indexOfFirst { position ->
                        position > deletedPosition
                    }.takeIf { index -> index >= 0 }
                }
            val remappedPosition = when {
                unchangedIndex >= 0 -> unchangedIndex
                nextIndex != null -> nextIndex
                else -> remainingPositions.lastIndex
            }
            val remappedOffset = if (unchangedIndex >= 0) offset else 0
            val remappedCovered = coveredPosition?.let { covered ->
                remainingPositions.indexOfLast { pageNumber ->
                    pageNumber <= covered
                }.coerceAtLeast(remappedPosition)
            } ?: remappedPosition.takeIf { hasReadPages() }
            val remappedTotal = remainingPositions.size.takeIf { it > 0 }
            return copy(
                position = remappedPosition,
                offset = remappedOffset,
                coveredPosition = remappedCovered,
                totalCount = remappedTotal
            )
        }

        /**
         * Compares position first, then offset, where at an equal position the smaller offset
         * counts as further, then the covered page with null treated as -1. Equal values return
         * false.
         */
        fun isFurtherThan(other: ProgressValue): Boolean =
            when {
                position > other.position -> true
                position < other.position -> false
                offset < other.offset -> true
                offset > other.offset -> false
                else -> (coveredPosition ?: -1) > (other.coveredPosition ?: -1)
            }
    }

    /**
     * Progress exists if either the position or the offset entry exists; the missing one reads as
     * 0.
     */
    private fun readProgress(
        preferences: SharedPreferences,
        archiveKey: String
    ): ProgressValue? {
        if (
            preferences.contains(archiveKey.positionKey()).not() &&
            preferences.contains(archiveKey.offsetKey()).not()
        ) return null
        return ProgressValue(
            position = preferences.getInt(archiveKey.positionKey(), 0),
            offset = preferences.getInt(archiveKey.offsetKey(), 0),
            coveredPosition = preferences.getInt(archiveKey.coveredPositionKey(), -1)
                .takeIf { it >= 0 },
            totalCount = preferences.getInt(archiveKey.totalCountKey(), 0)
                .takeIf { it > 0 }
        )
    }

    /**
     * Same reading as above but over a captured map; entries that are not Int are treated as
     * missing through as?.
     */
    private fun readProgress(
        stored: Map<String, Any?>,
        archiveKey: String
    ): ProgressValue? {
        val position = stored[archiveKey.positionKey()] as? Int
        val offset = stored[archiveKey.offsetKey()] as? Int
        if (position == null && offset == null) return null
        return ProgressValue(
            position = position ?: 0,
            offset = offset ?: 0,
            coveredPosition = (stored[archiveKey.coveredPositionKey()] as? Int)
                ?.takeIf { it >= 0 },
            totalCount = (stored[archiveKey.totalCountKey()] as? Int)
                ?.takeIf { it > 0 }
        )
    }

    private fun PreparedWrite.progressValue() =
        ProgressValue(
            position = position,
            offset = offset,
            coveredPosition = coveredPosition,
            totalCount = totalCount
        )

    /**
     * A null covered position removes its entry, while a null or non-positive total leaves any
     * stored total untouched.
     */
    private fun SharedPreferences.Editor.putProgress(
        archiveKey: String,
        value: ProgressValue
    ): SharedPreferences.Editor {
        putInt(archiveKey.positionKey(), value.position)
        putInt(archiveKey.offsetKey(), value.offset)
        if (value.coveredPosition == null) {
            remove(archiveKey.coveredPositionKey())
        } else {
            putInt(archiveKey.coveredPositionKey(), value.coveredPosition)
        }
        value.totalCount?.takeIf { it > 0 }?.let { totalCount ->
            putInt(archiveKey.totalCountKey(), totalCount)
        }
        return this
    }

    /**
     * Removes all four entries, so no leftovers keep the archive discoverable by archiveKeyOf.
     */
    private fun SharedPreferences.Editor.removeProgress(
        archiveKey: String
    ): SharedPreferences.Editor =
        remove(archiveKey.positionKey())
            .remove(archiveKey.offsetKey())
            .remove(archiveKey.coveredPositionKey())
            .remove(archiveKey.totalCountKey())

    /**
     * Only position and offset entries identify an archive, and the prefix check skips other keys
     * in the file.
     */
    private fun archiveKeyOf(storageKey: String): String? =
        when {
            storageKey.endsWith(":position") -> storageKey.removeSuffix(":position")
            storageKey.endsWith(":offset") -> storageKey.removeSuffix(":offset")
            else -> null
        }?.takeIf { it.startsWith(ARCHIVE_KEY_PREFIX) }

    /**
     * Splits from the right because paths may contain colons: "reader:/x:y.cbz:123:456" yields
     * length 456, time 123 and path "/x:y.cbz".
     */
    private fun String.parseArchiveKey(): ArchiveKeyParts? {
        val payload = removePrefix(ARCHIVE_KEY_PREFIX)
        val length = payload.substringAfterLast(':').toLongOrNull() ?: return null
        // The middle field is the modification time and must be numeric as well.
        payload.substringBeforeLast(':').substringAfterLast(':').toLongOrNull()
            ?: return null
        val path = payload.substringBeforeLast(':').substringBeforeLast(':')
        return path.takeIf { it.isNotBlank() }
            ?.let { ArchiveKeyParts(path = it, length = length) }
    }

    private fun preferences(context: Context): SharedPreferences =
        PrefsGateway.open(context, PREFS_NAME)

    /**
     * Any change to the file's length or modification time produces a new key, which leaves old
     * progress behind under the old key.
     */
    internal fun readerArchiveKey(file: File): String =
        "$ARCHIVE_KEY_PREFIX${file.absolutePath}:${file.lastModified()}:${file.length()}"

    internal fun registerChangeListener(
        context: Context,
        listener: SharedPreferences.OnSharedPreferenceChangeListener
    ) {
        preferences(context).registerOnSharedPreferenceChangeListener(listener)
    }

    internal fun unregisterChangeListener(
        context: Context,
        listener: SharedPreferences.OnSharedPreferenceChangeListener
    ) {
        preferences(context).unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * Rebuilds the snapshot from the registry; callers hold stateLock. Enqueued writes are applied
     * in order, so a later write replaces an earlier one for the same archive unless it merges and
     * is not further along.
     */
    private fun publishPendingResumeProgress(clearedArchive: String? = null) {
        val next = linkedMapOf<String, PendingResumeProgress>()
        pendingWrites.keys
            .filter { write -> write.enqueueOrder > 0 }
            .sortedBy { write -> write.enqueueOrder }
            .forEach { write ->
                val current = next[write.archiveKey]
                    ?.value
                val writeValue = write.progressValue()
                // A merging write that is not further along only contributes a
                // missing page count.
                if (write.mergeWithExisting && current != null) {
                    if (writeValue.isFurtherThan(current).not()) {
                        if (
                            current.totalCount == null && writeValue.totalCount != null
                        ) {
                            next[write.archiveKey] =
                                PendingResumeProgress(
                                    value = current.copy(totalCount = writeValue.totalCount),
                                    mergeWithSaved = write.mergeWithExisting
                                )
                        }
                        return@forEach
                    }
                }
                // A write without a page count inherits the one from the earlier entry for the
                // same archive.
                val value = if (writeValue.totalCount != null) {
                    writeValue
                } else {
                    writeValue.copy(totalCount = current?.totalCount)
                }
                next[write.archiveKey] = PendingResumeProgress(
                    value = value,
                    mergeWithSaved = write.mergeWithExisting
                )
            }
        // A cancelled write that is still persisting masks its archive with a null value unless
        // another pending write already covers it.
        activeWrite?.takeUnless { it in pendingWrites }?.let { active ->
            next.putIfAbsent(
                active.archiveKey,
                PendingResumeProgress(value = null, mergeWithSaved = false)
            )
        }
        // The cleared marker overrides any entry, including one built from registered writes.
        if (clearedArchive != null) {
            next[clearedArchive] = PendingResumeProgress(
                value = null,
                mergeWithSaved = false
            )
        }
        pendingResumeProgress = next
    }

    /**
     * Callers hold stateLock because this adds to the registry. A covered position is kept only
     * when it is non-negative and at least the position, so position 5 with covered 3 stores no
     * covered page; a non-positive total becomes null.
     */
    private fun registerWrite(
        preferences: SharedPreferences,
        archiveKey: String,
        position: Int,
        offset: Int,
        coveredPosition: Int?,
        totalCount: Int?
    ) = PreparedWrite(
        preferences = preferences,
        archiveKey = archiveKey,
        position = position,
        offset = offset,
        coveredPosition = coveredPosition
            ?.takeIf { valid -> valid >= position && valid >= 0 },
        totalCount = totalCount?.takeIf { it > 0 }
    ).also { write -> pendingWrites[write] = Unit }

    /**
     * Each archive key expands to four storage keys by suffix, which archiveKeyOf reverses for the
     * position and offset entries.
     */
    private fun String.positionKey() = "$this:position"
    private fun String.offsetKey() = "$this:offset"
    private fun String.coveredPositionKey() = "$this:coveredPosition"
    private fun String.totalCountKey() = "$this:totalCount"
}
