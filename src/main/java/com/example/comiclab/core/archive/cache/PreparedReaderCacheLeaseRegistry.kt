/*
 * Tracks in-process leases on prepared reader cache directories, keyed by canonical path, and
 * holds back physical deletion until no lease or write is active. All per-directory bookkeeping
 * lives in DirectoryState records guarded by one monitor, and each Lease routes its close back
 * into release exactly once. A delete request sets pendingDelete, and reserveDeletionLocked turns
 * that into deleting once leases and writes reach zero. scheduleDeletion then runs deleteDirectory
 * on the executor outside the monitor. A failed deletion leaves the path refusing every acquire
 * until another delete request retries it. Writer blocks run under a per-directory ReentrantLock
 * outside the monitor, while exclusive-usage blocks run inside the monitor.
 */
package com.example.comiclab.core.archive.cache

import android.util.Log
import java.io.Closeable
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

/**
 * 准备缓存的进程内租约与互斥。
 *
 * 规则是：
 * - 准备主人会取消待删除标记；阅读主人会清除一个交接短租约。
 * - 同一目录存在多个阅读主人时，独占使用会被拒绝。
 * - 创建者释放后到阅读器打开前由交接短租约覆盖。
 * - 独占使用需先取得写入租约并持有该目录的写锁。
 * - 目录删除在所有对外操作退出后才真正排队执行。
 */
class PreparedReaderCacheLeaseRegistry internal constructor(
    private val deletionExecutor: Executor = processDeletionExecutor,
    private val deleteDirectory: (File) -> Boolean = { directory -> directory.deleteRecursively() },
    private val onDeletionFailure: (File, Throwable?) -> Unit = { directory, throwable ->
        Log.w(TAG, "prepared reader cache deletion failed: ${directory.absolutePath}", throwable)
    },
) {
    // While a delete is pending, only PREPARE_OWNER and READER_OWNER count as owners that still
    // admit new USAGE or WRITER leases. HANDOFF is the only kind removed without a close, either
    // by a reader owner or by a stale scan.
    enum class LeaseKind {
        /** 创建中占位；待删除时取消删除标记。 */
        PREPARE_OWNER,

        /** 短保护，由阅读主人接手或按过期删除回收。 */
        HANDOFF,

        /** 阅读器持有当前目录。 */
        READER_OWNER,

        /** 读取页或预取页，不能重新申请阅读主人身份。 */
        USAGE,

        /** 写入者短占位，不阻止准备，只阻止删除。 */
        WRITER,
    }

    // acquiredAtMillis is only read for HANDOFF records, where requestDeleteIfStale compares it
    // against maxAgeMs.
    private data class LeaseRecord(
        val kind: LeaseKind,
        val acquiredAtMillis: Long,
    )

    private class DirectoryState {
        /**
         * Keyed by lease id in insertion order, which is what lets acquireReaderOwner drop the
         * earliest handoff first.
         */
        val leases = LinkedHashMap<Long, LeaseRecord>()
        /**
         * Stays the same object for as long as any write is counted, because idle removal requires
         * activeWriteOperations to be zero.
         */
        val writerLock = ReentrantLock()
        var pendingDelete = false
        /**
         * Set only by reserveDeletionLocked; while true, every acquire returns null.
         */
        var deleting = false
        /**
         * Makes every acquire return null until a later requestDelete reserves a fresh deletion
         * attempt.
         */
        var deletionFailed = false
        /**
         * Counted before the writer waits on writerLock, so queued writers also hold off deletion,
         * not just the running one.
         */
        var activeWriteOperations = 0
    }

    class Lease private constructor(
        private val registry: PreparedReaderCacheLeaseRegistry,
        internal val canonicalPath: String,
        internal val id: Long,
        internal val kind: LeaseKind,
    ) : Closeable {
        /**
         * compareAndSet makes release run at most once, even when close is called twice or from
         * two threads.
         */
        private val closed = AtomicBoolean(false)

        val directory: File
            get() = File(canonicalPath)

        internal val isClosed: Boolean get() = closed.get()

        /** 标记目录待删除；阻止新复用立即生效，物理删除等待最后一个租约退出。 */
        fun requestDelete() {
            // A closed lease no longer asks for deletion.
            if (!closed.get()) registry.requestDelete(directory)
        }

        fun requestDeleteAndClose() {
            requestDelete()
            close()
        }

        /**
         * 写入者在租约身份内串行化，删除会等待写入结束。
         */
        fun <T> withWriteLock(block: () -> T): T {
            check(kind == LeaseKind.WRITER) {
                "only writer leases may lock a prepared cache"
            }
            check(!closed.get()) { "writer lease is already closed" }
            return registry.withWriteLock(this, block)
        }

        /**
         * 读取页持有 USAGE 租约来阻止删除；执行独占操作前暂获 WRITER 串行化写操作。
         */
        fun withExclusiveUsage(block: () -> Unit): Boolean {
            check(kind == LeaseKind.USAGE)
            // Order is writer lease, then the write lock, then the exclusive check under the
            // monitor; a refused writer lease means false without running block.
            val writerLease = registry.acquireWriterLease(directory) ?: return false
            // Closing the temporary writer lease can itself schedule a deletion that was pending.
            return writerLease.use {
                it.withWriteLock {
                    registry.withExclusiveUsage(this, block)
                }
            }
        }

        override fun close() {
            if (closed.compareAndSet(false, true)) registry.release(this)
        }

        companion object {
            internal fun create(
                registry: PreparedReaderCacheLeaseRegistry,
                canonicalPath: String,
                id: Long,
                kind: LeaseKind,
            ): Lease = Lease(registry, canonicalPath, id, kind)
        }
    }

    private val lock = Any()
    private val directories = LinkedHashMap<String, DirectoryState>()
    // Lease ids are unique across all directories of this registry and only advance under lock.
    private var nextLeaseId = 1L

    /** 创建阶段占位：取消待删除标记，不阻止删除请求。 */
    fun acquirePrepareOwner(directory: File): Lease? = acquire(
        directory = directory,
        kind = LeaseKind.PREPARE_OWNER,
        cancelPendingDelete = true,
    )

    /**
     * 创建结束到阅读器打开前的短保护。
     * 新鲜的交接租约会阻止过期扫描删除该目录。
     */
    fun acquireHandoffLease(
        directory: File,
        createdAtMillis: Long = System.currentTimeMillis(),
    ): Lease? = acquire(
        directory = directory,
        kind = LeaseKind.HANDOFF,
        cancelPendingDelete = false,
        acquiredAtMillis = createdAtMillis,
    )

    /**
     * 获得阅读主人租约。
     * 成功申请时会取消待删除标记，并清除一个交接租约。
     * 目录正在删除或删除失败时返回 null。
     */
    fun acquireReaderOwner(directory: File): Lease? {
        val path = canonicalPath(directory) ?: return null
        synchronized(lock) {
            val state = directories.getOrPut(path) { DirectoryState() }
            // Unlike acquire, a pending delete does not refuse a reader owner; it is cancelled
            // instead.
            if (state.deleting || state.deletionFailed) return null
            state.pendingDelete = false
            // 只清除最早登记的一个交接租约。
            state.leases.entries
                .firstOrNull { (_, lease) -> lease.kind == LeaseKind.HANDOFF }
                ?.key
                ?.let { state.leases.remove(it) }
            return createLeaseLocked(state, path, LeaseKind.READER_OWNER)
        }
    }

    /** 读取页/预取页使用目录，不接管交接和删除职责；它不请求删除权。 */
    fun acquireUsageLease(directory: File): Lease? = acquire(
        directory = directory,
        kind = LeaseKind.USAGE,
        cancelPendingDelete = false,
    )

    /** 写入者短占位；准备可并发/复用，删除仍必须等待其结束。 */
    fun acquireWriterLease(directory: File): Lease? = acquire(
        directory = directory,
        kind = LeaseKind.WRITER,
        cancelPendingDelete = false,
    )

    /**
     * 请求删除当前目录。若已无租约和写入，则立即交给删除执行器。
     * 否则在最后一个租约释放或写入结束时再安排删除。
     */
    fun requestDelete(directory: File) {
        val path = canonicalPath(directory) ?: return
        val deletionPath = synchronized(lock) {
            val state = directories.getOrPut(path) { DirectoryState() }
            // Set even when leases remain, so from now on only USAGE or WRITER leases can join,
            // and only while an owner is present.
            state.pendingDelete = true
            reserveDeletionLocked(path, state)
        }
        // Deletion is queued outside the monitor so the executor call never runs under lock.
        if (deletionPath != null) scheduleDeletion(deletionPath)
    }

    /**
     * 目录超过保留期时请求删除。超过同一保留期的交接租约会先被清除；
     * 其他租约仍存在或目录正在删除时不删除。返回是否已安排删除。
     */
    fun requestDeleteIfStale(directory: File, maxAgeMs: Long, nowMillis: Long = System.currentTimeMillis()): Boolean {
        // Age comes from the directory's modification time; with maxAgeMs 60000, an age of 90000
        // ms proceeds, while exactly 60000 returns false.
        if (!directory.isDirectory || nowMillis - directory.lastModified() <= maxAgeMs) return false
        val path = canonicalPath(directory) ?: return false
        val deletionPath = synchronized(lock) {
            val state = directories.getOrPut(path) { DirectoryState() }
            // 只回收超过保留期的交接租约；其他租约会阻止删除。
            state.leases.entries.removeAll { (_, lease) ->
                lease.kind == LeaseKind.HANDOFF &&
                    nowMillis - lease.acquiredAtMillis > maxAgeMs
            }
            // With leases left, pendingDelete is not set, so a later release will not delete this
            // directory.
            if (state.leases.isNotEmpty() || state.deleting) return false
            // 标记与 reserve 在同一锁段内完成。
            state.pendingDelete = true
            // A null result here means a write is still running; pendingDelete stays set and that
            // write's end schedules the deletion.
            reserveDeletionLocked(path, state)
        } ?: return false
        scheduleDeletion(deletionPath)
        return true
    }

    private fun acquire(
        directory: File,
        kind: LeaseKind,
        cancelPendingDelete: Boolean,
        acquiredAtMillis: Long = System.currentTimeMillis(),
    ): Lease? {
        val path = canonicalPath(directory) ?: return null
        synchronized(lock) {
            val state = directories.getOrPut(path) { DirectoryState() }
            if (state.deleting || state.deletionFailed) return null
            if (state.pendingDelete) {
                if (!cancelPendingDelete) {
                    // 待删除时只有在主人仍存在的情况下才允许使用或写入租约。
                    val hasOwner = state.leases.values.any { lease ->
                        lease.kind == LeaseKind.PREPARE_OWNER || lease.kind == LeaseKind.READER_OWNER
                    }
                    // For example, with a pending delete and a READER_OWNER present, USAGE and
                    // WRITER succeed, while HANDOFF always gets null.
                    if (!hasOwner || (kind != LeaseKind.USAGE && kind != LeaseKind.WRITER)) {
                        return null
                    }
                } else {
                    // 准备主人取消待删除标记。
                    state.pendingDelete = false
                }
            }

            return createLeaseLocked(state, path, kind, acquiredAtMillis)
        }
    }

    private fun createLeaseLocked(
        state: DirectoryState,
        canonicalPath: String,
        kind: LeaseKind,
        acquiredAtMillis: Long = System.currentTimeMillis(),
    ): Lease {
        // The record is registered before the Lease exists, so a close always finds its id.
        val id = nextLeaseId++
        state.leases[id] = LeaseRecord(kind, acquiredAtMillis)
        return Lease.create(this, canonicalPath, id, kind)
    }

    private fun release(lease: Lease) {
        val deletionPath = synchronized(lock) {
            // The state can be gone after a successful deletion removed it; releasing then changes
            // nothing.
            val state = directories[lease.canonicalPath] ?: return
            state.leases.remove(lease.id)
            // The last lease out of a pending directory triggers the deletion; otherwise an idle
            // state is dropped from the map.
            reserveDeletionLocked(lease.canonicalPath, state)
                ?: run {
                    removeIdleStateLocked(lease.canonicalPath, state)
                    null
                }
        }
        if (deletionPath != null) scheduleDeletion(deletionPath)
    }

    // block runs while the monitor is held, so every acquire and release on this registry waits
    // until it returns.
    private fun withExclusiveUsage(lease: Lease, block: () -> Unit): Boolean = synchronized(lock) {
        val state = directories[lease.canonicalPath] ?: return false
        if (
            lease.isClosed ||
            !state.leases.containsKey(lease.id)
        ) return false
        // 多个阅读主人或其他使用者存在时直接拒绝，不等待。
        if (state.leases.values.count { it.kind == LeaseKind.READER_OWNER } > 1) {
            return false
        }
        // Only this lease, a single READER_OWNER and WRITER leases, including the caller's
        // temporary one, may coexist. For example, one reader owner plus this usage runs block; an
        // extra HANDOFF or USAGE makes it false.
        if (
            state.leases.any { (id, existing) ->
                id != lease.id &&
                    existing.kind != LeaseKind.READER_OWNER &&
                    existing.kind != LeaseKind.WRITER
            }
        ) return false
        block()
        return true
    }

    private fun <T> withWriteLock(lease: Lease, block: () -> T): T {
        val writerLock = synchronized(lock) {
            val state = directories[lease.canonicalPath]
                ?: error("prepared reader cache lease is no longer registered")
            check(!lease.isClosed && state.leases[lease.id]?.kind == LeaseKind.WRITER) {
                "writer lease is no longer active"
            }
            // Incremented under the monitor before blocking on writerLock, so deletion cannot be
            // reserved while this writer waits.
            state.activeWriteOperations++
            state.writerLock
        }
        // Taken after leaving the monitor so a long block never stalls other registry calls.
        writerLock.lock()
        return try {
            block()
        } finally {
            // Unlocked before the count drops, so a deletion scheduled below never overlaps the
            // write.
            writerLock.unlock()
            val deletionPath = synchronized(lock) {
                directories[lease.canonicalPath]?.let { state ->
                    state.activeWriteOperations--
                    reserveDeletionLocked(lease.canonicalPath, state)
                        ?: run {
                            removeIdleStateLocked(lease.canonicalPath, state)
                            null
                        }
                }
            }
            if (deletionPath != null) scheduleDeletion(deletionPath)
        }
    }

    // The path is returned to at most one caller, since deleting is set in the same locked step.
    private fun reserveDeletionLocked(canonicalPath: String, state: DirectoryState): String? {
        if (
            state.pendingDelete &&
            !state.deleting &&
            state.leases.isEmpty() &&
            state.activeWriteOperations <= 0
        ) {
            state.deleting = true
            // Clearing the failure here is how a repeated requestDelete retries a directory whose
            // earlier deletion failed.
            state.deletionFailed = false
            return canonicalPath
        }
        return null
    }

    private fun removeIdleStateLocked(canonicalPath: String, state: DirectoryState) {
        // 只移除没有租约、写入和删除标记的空闲状态，避免状态无限累积。
        if (
            state.leases.isEmpty() &&
            state.activeWriteOperations == 0 &&
            !state.pendingDelete &&
            !state.deleting
        ) {
            directories.remove(canonicalPath)
        }
    }

    private fun scheduleDeletion(canonicalPath: String) {
        try {
            deletionExecutor.execute {
                val directory = File(canonicalPath)
                // A thrown exception is treated like a false result.
                val result = runCatching { deleteDirectory(directory) }
                val deleted = result.getOrDefault(false)
                val throwable = result.exceptionOrNull()
                synchronized(lock) {
                    directories[canonicalPath]?.let { state ->
                        if (state.deleting) {
                            if (deleted) {
                                // Dropping the whole state means the next acquire on this path
                                // starts fresh.
                                directories.remove(canonicalPath)
                            } else {
                                state.deleting = false
                                state.deletionFailed = true
                                // 保留删除标记，失败目录不能再被复用。
                                state.pendingDelete = true
                            }
                        }
                    }
                }
                // The failure callback runs outside the monitor.
                if (!deleted) {
                    onDeletionFailure(directory, throwable)
                }
            }
        } catch (throwable: Throwable) {
            synchronized(lock) {
                directories[canonicalPath]?.let { state ->
                    state.deleting = false
                    state.deletionFailed = true
                    state.pendingDelete = true
                }
            }
            onDeletionFailure(File(canonicalPath), throwable)
        }
    }

    private fun canonicalPath(directory: File): String? = canonicalPathFor(directory)

    companion object {
        private const val TAG = "PreparedCacheLease"
        // One daemon thread runs deletions one at a time in submission order and does not keep the
        // process alive.
        private val processDeletionExecutor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ComicLabPreparedCacheCleanup").apply { isDaemon = true }
        }

        /** 进程级共享的准备缓存租约注册表。 */
        val process: PreparedReaderCacheLeaseRegistry = PreparedReaderCacheLeaseRegistry()

        /** 和租约注册表共用同一规范路径语义。 */
        fun canonicalPathFor(directory: File): String? = runCatching {
            // Leases and every registry call go through this, so different spellings of one
            // directory share one state.
            directory.canonicalPath
        }.getOrElse {
            // 规范路径解析失败时退回词法规范化。
            runCatching { directory.absoluteFile.toPath().normalize().toString() }.getOrNull()
        }
    }
}
