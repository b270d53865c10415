/*
 * Keeps at most one waiting job on the executor: each new submission takes the previous
 * still-queued job out of the queue before enqueuing itself.
 */
package com.example.comiclab.core.concurrent

import java.util.concurrent.ThreadPoolExecutor

internal class LatestTaskDispatcher(
    private val executor: ThreadPoolExecutor,
) {
    private val lock = Any()
    private var pendingTask: Runnable? = null

    fun executeLatest(block: () -> Unit) {
        lateinit var task: Runnable
        task = Runnable {
            synchronized(lock) {
                // Once running, the job clears its own slot unless a newer one already took it, so
                // later calls stop targeting it.
                if (pendingTask === task) {
                    pendingTask = null
                }
            }
            block()
        }

        synchronized(lock) {
            pendingTask?.let { executor.remove(it) }
            pendingTask = task
            try {
                executor.execute(task)
            } catch (throwable: Throwable) {
                if (pendingTask === task) {
                    pendingTask = null
                }
                throw throwable
            }
        }
    }
}
