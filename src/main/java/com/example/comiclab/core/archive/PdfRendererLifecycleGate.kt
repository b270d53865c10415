/*
 * Lets page renders run only while the renderer is open, and makes close wait for any render in
 * progress because both take the same lock.
 */
package com.example.comiclab.core.archive

/**
 * Serializes PdfRenderer page rendering with the renderer's terminal close operation.
 */
internal class PdfRendererLifecycleGate {
    private val lock = Any()
    private var closed = false

    fun <T> withOpen(block: () -> T): T? {
        return withOpenTimed(onLockAcquired = {}, block = block)
    }

    fun <T> withOpenTimed(
        onLockAcquired: (Long) -> Unit,
        block: () -> T,
    ): T? {
        val acquireStarted = System.nanoTime()
        synchronized(lock) {
            // Reports the lock wait before the closed check, so callers get timing even when null
            // is returned.
            onLockAcquired(System.nanoTime() - acquireStarted)
            if (closed) return null
            return block()
        }
    }

    fun close(closeAction: () -> Unit) {
        synchronized(lock) {
            if (closed) return
            closed = true
            closeAction()
        }
    }
}
