/*
 * Holds process-wide single-thread executors, each backed by one named daemon thread. Work within
 * each lane runs one task at a time in submission order and never keeps the JVM alive on its own.
 * busy is a shared flag that nothing in this object reads or sets.
 */
package com.example.comiclab.core.reader.enhance

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object EnhancementRuntime {
    val busy = AtomicBoolean(false)
    val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "page-enhancement").apply { isDaemon = true }
    }
    val io: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "enhancement-export").apply { isDaemon = true }
    }
    val decoder: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "enhancement-decode").apply { isDaemon = true }
    }
}
