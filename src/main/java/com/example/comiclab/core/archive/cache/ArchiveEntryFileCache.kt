/*
 * Extracts archive entries into files under a per-instance random directory and reuses them on
 * later requests. The total size of cached files is kept within maxBytes by evicting the least
 * recently used entries. withEntry looks up or extracts a file, registers it if it fits, evicts
 * others, and then runs the caller's block while still holding the lock. Files that were not
 * registered are deleted afterwards. A counter, not wall time, orders accesses, and close wipes
 * the directory so later calls return null.
 */
package com.example.comiclab.core.archive.cache

import java.io.Closeable
import java.io.File
import java.util.UUID

/**
 * アーカイブのエントリーを一時ファイルへ取り出し、LRU で一定容量内に保つ。
 */
internal class ArchiveEntryFileCache(
    cacheRoot: File,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
) : Closeable {

    private data class CachedEntry(
        val file: File,
        val length: Long,
        var lastAccess: Long,
    )

    /**
     * Incremented on every hit or insert, so a larger value means more recent use.
     */
    private var clock = 0L
    /**
     * Gives each extraction a new file name, so a replaced entry never reuses a path.
     */
    private var nextFileId = 0L
    private var closed = false

    private val sessionDir = File(cacheRoot, "archive_entries_${UUID.randomUUID()}")
    private val entries = LinkedHashMap<String, CachedEntry>()

    init {
        require(maxBytes >= 0L) { "maxBytes must not be negative" }
    }

    /**
     * [entryName] のローカルファイルを準備し、ロックを保ったまま [use] を同期的に実行する。
     * キャッシュに保持するかは容量に応じて判断し、保持しないファイルは [use] の後に削除する。
     */
    @Synchronized
    fun <T> withEntry(
        entryName: String,
        extract: (File) -> Boolean,
        use: (File) -> T,
    ): T? {
        if (closed || entryName.isBlank()) return null
        if (!sessionDir.isDirectory && !sessionDir.mkdirs()) return null

        // A cached record is reused only if its file still exists with the recorded length;
        // otherwise it is dropped and the entry is extracted again.
        val cached = entries[entryName]?.takeIf { it.file.isFile && it.file.length() == it.length }
        val file = if (cached != null) {
            cached.lastAccess = ++clock
            cached.file
        } else {
            entries.remove(entryName)?.file?.delete()
            File(sessionDir, "entry_${nextFileId++}.cache").also { target ->
                val succeeded = extract(target) && target.isFile && target.length() > 0L
                if (!succeeded) {
                    target.delete()
                    return null
                }
                val length = target.length()
                // A file larger than the whole budget is never cached; e.g. with maxBytes 100, a
                // 150-byte entry is used once and then deleted.
                if (length <= maxBytes) {
                    entries[entryName] = CachedEntry(target, length, ++clock)
                    // The new entry is protected so that eviction cannot delete the file about to
                    // be passed to use.
                    evictToBudget(protectedEntryName = entryName)
                }
            }
        }
        // True only when this file is the map's current record for the key. An oversized fresh
        // file is not in the map, so it is deleted after use.
        val isCached = entries[entryName]?.file == file
        try {
            return use(file)
        } finally {
            if (!isCached) {
                // キャッシュに登録されなかったファイルは use(file) 完了後に削除する。
                file.delete()
            }
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        entries.clear()
        sessionDir.deleteRecursively()
    }

    /**
     * 最終アクセスの古い順に容量内まで削除する。
     * [protectedEntryName] はエビクト対象から外し、使用中のエントリーファイルを削除しないようにする。
     */
    private fun evictToBudget(protectedEntryName: String) {
        var total = entries.values.sumOf { it.length }
        // The break ends the loop if nothing but the protected entry is left.
        while (total > maxBytes) {
            val victim = entries.entries
                .asSequence()
                .filter { it.key != protectedEntryName }
                .minByOrNull { it.value.lastAccess }
                ?: break
            entries.remove(victim.key)
            total -= victim.value.length
            victim.value.file.delete()
        }
    }

    companion object {
        private val SESSION_PREFIXES = listOf("archive_entries_", "sevenzip_")
        private const val DEFAULT_STALE_SESSION_MAX_AGE_MILLIS = 24L * 60L * 60L * 1000L

        /**
         * [cacheRoot] 配下の古いセッションディレクトリを削除し、削除件数を返す。
         * 削除対象は既知のセッション接頭辞から始まり、設定された期限より古いディレクトリだけ。
         */
        fun cleanupStaleSessions(
            cacheRoot: File,
            nowMillis: Long = System.currentTimeMillis(),
            maxAgeMillis: Long = DEFAULT_STALE_SESSION_MAX_AGE_MILLIS,
        ): Int {
            require(maxAgeMillis >= 0L) { "maxAgeMillis must not be negative" }
            if (!cacheRoot.isDirectory) return 0
            // Avoids underflow when maxAgeMillis exceeds nowMillis. Because no lastModified value
            // is below Long.MIN_VALUE, nothing is deleted in that case.
            val thresholdMillis = if (maxAgeMillis > nowMillis) Long.MIN_VALUE else nowMillis - maxAgeMillis
            // listFiles returns null on an I/O error, which is treated as empty. A directory is
            // counted only if deleteRecursively reports full success.
            return (cacheRoot.listFiles() ?: emptyArray())
                .count { file ->
                    file.isDirectory &&
                        SESSION_PREFIXES.any { prefix -> file.name.startsWith(prefix) } &&
                        file.lastModified() < thresholdMillis &&
                        file.deleteRecursively()
                }
        }

        private const val DEFAULT_MAX_BYTES = 128L * 1024L * 1024L
    }
}
