/*
 * Runs a block at most once while holding a registry lease, and closes the lease exactly once,
 * either after running or when cancelled before start.
 */
package com.example.comiclab.core.archive.cache

import java.util.concurrent.atomic.AtomicInteger

/**
 * リースを保持したままタスクを一度だけ実行し、終了時またはキャンセル時にリースを解放する。
 */
internal class PreparedReaderCacheLeaseTask(
    private val lease: PreparedReaderCacheLeaseRegistry.Lease,
    private val shouldRun: () -> Boolean = { true },
    private val block: () -> Unit,
) : Runnable {
    private val state = AtomicInteger(QUEUED)

    override fun run() {
        // Only the call that moves QUEUED to RUNNING continues; a cancelled or repeated run
        // returns without touching the lease.
        if (!state.compareAndSet(QUEUED, RUNNING)) return
        try {
            if (shouldRun()) block()
        } finally {
            // This runs even when shouldRun is false or block throws.
            state.set(FINISHED)
            lease.close()
        }
    }

    /**
     * まだ実行開始していない場合だけキャンセルし、リースを解放する。
     */
    fun cancelBeforeRun() {
        if (state.compareAndSet(QUEUED, CANCELLED)) {
            lease.close()
        }
    }

    private companion object {
        const val QUEUED: Int = 0
        const val RUNNING: Int = 1
        const val FINISHED: Int = 2
        const val CANCELLED: Int = 3
    }
}
