/*
 * Runs keyed jobs on a fixed thread pool with a bounded wait queue, and allows only one live job
 * per key. Each submission's TaskState goes into tasks before it reaches the executor. It leaves
 * when the job ends, is cancelled while waiting, or is rejected. Jobs stop cooperatively by
 * polling a predicate that turns false once their state is cancelled or the queue is closed.
 */
package com.example.comiclab.core.concurrent

import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class BoundedKeyedTaskQueue(
    threadCount: Int,
    queueCapacity: Int = DEFAULT_QUEUE_CAPACITY,
) : Closeable {
    init {
        require(threadCount > 0) { "threadCount must be positive" }
        require(queueCapacity > 0) { "queueCapacity must be positive" }
    }

    /**
     * Core and maximum sizes match, so the pool never grows, and AbortPolicy throws
     * RejectedExecutionException once every thread is busy and queueCapacity jobs are waiting.
     */
    private val executor = ThreadPoolExecutor(
        threadCount,
        threadCount,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(queueCapacity),
        ThreadPoolExecutor.AbortPolicy(),
    )
    private val tasks = ConcurrentHashMap<String, TaskState>()

    @Volatile
    private var closed = false

    fun execute(
        key: String,
        onRejected: () -> Unit = {},
        block: () -> Unit,
    ): Boolean {
        return executeCancellable(
            key = key,
            onRejected = onRejected,
        ) { block() }
    }

    fun executeCancellable(
        key: String,
        onRejected: () -> Unit = {},
        block: (() -> Boolean) -> Unit,
    ): Boolean {
        if (closed) {
            onRejected()
            return false
        }

        val state = TaskState()
        // The task is assigned before the state is put into tasks, so cancel and close never find
        // it uninitialized.
        state.task = FutureTask<Unit> {
            // started is claimed once, by this worker or by cancel; a job that cancel claimed
            // first never runs its block.
            if (!state.started.compareAndSet(false, true)) return@FutureTask
            try {
                block {
                    !state.cancelled.get() && !closed
                }
            } finally {
                // Two-argument remove drops only this state, so a newer job under the same key
                // stays registered.
                tasks.remove(key, state)
            }
        }
        // A key that is already present means a job for it is queued or running, so the duplicate
        // goes to onRejected.
        if (tasks.putIfAbsent(key, state) != null) {
            onRejected()
            return false
        }

        return try {
            executor.execute(state.task)
            true
        } catch (_: RejectedExecutionException) {
            tasks.remove(key, state)
            onRejected()
            false
        }
    }

    fun cancel(key: String): Boolean {
        val state = tasks[key] ?: return false
        state.cancelled.set(true)
        // Claiming started here keeps a worker that is just beginning from running the block.
        val started = !state.started.compareAndSet(false, true)
        // cancel(false) does not interrupt a running job, which stops only by polling the flag.
        val cancelledBeforeStart = state.task.cancel(false)
        if (!started && cancelledBeforeStart) {
            tasks.remove(key, state)
            executor.remove(state.task)
            return true
        }
        return false
    }

    fun cancelQueued(key: String): Boolean {
        val state = tasks[key] ?: return false
        // This succeeds only while the job still sits in the wait queue.
        if (!executor.remove(state.task)) return false
        state.cancelled.set(true)
        state.task.cancel(false)
        tasks.remove(key, state)
        return true
    }

    override fun close() {
        closed = true
        tasks.values.forEach { state ->
            state.cancelled.set(true)
            state.task.cancel(false)
        }
        tasks.clear()
        executor.shutdownNow()
    }

    private class TaskState {
        lateinit var task: FutureTask<Unit>
        val cancelled = AtomicBoolean(false)
        val started = AtomicBoolean(false)
    }

    private companion object {
        const val DEFAULT_QUEUE_CAPACITY = 48
    }
}
