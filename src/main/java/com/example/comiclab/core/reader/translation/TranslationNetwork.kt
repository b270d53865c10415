/*
 * Runs an HTTP request block on the calling thread while a daemon watcher thread polls every 25 ms
 * for cancellation or the deadline. When either occurs, the watcher disconnects the connection,
 * which makes blocked I/O in the block fail. Outcomes are then reclassified: cancellation first,
 * then timeout, otherwise the block's own result or exception.
 */
package com.example.comiclab.core.reader.translation

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

object TranslationNetwork {
    @Throws(SocketTimeoutException::class)
    fun <T> use(
        connection: HttpURLConnection,
        cancelled: AtomicBoolean,
        timeoutMillis: Long = 120_000L,
        block: () -> T,
    ): T {
        TranslationModels.checkCancelled(cancelled)
        val completed = AtomicBoolean()
        val timedOut = AtomicBoolean()
        // The default of 120,000 ms becomes 120,000 × 1,000,000 = 1.2 × 10^11 ns added to a
        // monotonic clock.
        val deadline = System.nanoTime() + timeoutMillis * 1_000_000
        // Disconnects the connection once the request is cancelled or the deadline passes.
        val watcher =
            Thread {
                try {
                    while (!completed.get()) {
                        if (cancelled.get() || System.nanoTime() >= deadline) {
                            // timedOut is set only when the deadline passed without cancellation,
                            // so a cancel is never reported as a timeout.
                            if (!cancelled.get()) timedOut.set(true)
                            connection.disconnect()
                            return@Thread
                        }
                        Thread.sleep(25)
                    }
                } catch (interrupted: InterruptedException) {
                    // Interrupted once the request has finished.
                }
            }
        watcher.isDaemon = true
        watcher.name = "translation-http-cancel"
        watcher.start()

        try {
            val result = block()
            // The block may finish normally after a disconnect, so cancellation and timeout are
            // still checked before returning its result.
            TranslationModels.checkCancelled(cancelled)
            if (timedOut.get()) throw SocketTimeoutException("Translation request timed out")
            return result
        } catch (exception: Exception) {
            // An exception caused by the watcher's disconnect is replaced by the reason for it.
            if (cancelled.get()) throw CancellationException()
            if (timedOut.get()) throw SocketTimeoutException("Translation request timed out")
            throw exception
        } finally {
            // completed is set before the interrupt, so the watcher loop ends even if it misses
            // the interrupt. The final disconnect runs on every path.
            completed.set(true)
            watcher.interrupt()
            connection.disconnect()
        }
    }
}
