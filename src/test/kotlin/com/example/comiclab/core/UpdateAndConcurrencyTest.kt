/*
 * Checks release-version comparison and tag parsing, and the scheduling guarantees of the two task
 * executors. The concurrency tests block the single worker thread with a `CountDownLatch` so later
 * jobs are forced to wait in the queue. This makes dropping, rejection and cancellation
 * deterministic without timing.
 */
package com.example.comiclab.core

import com.example.comiclab.core.concurrent.BoundedKeyedTaskQueue
import com.example.comiclab.core.concurrent.LatestTaskDispatcher
import com.example.comiclab.core.update.GitHubReleaseApi
import com.example.comiclab.core.update.ReleaseVersionComparator
import com.example.comiclab.core.update.ReleaseVersionComparator.Result
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateAndConcurrencyTest {
    @Test
    fun releaseVersionsCompareAndTagsParse() {
        // The leading V, its letter case and the `_Base` suffix are ignored when comparing.
        assertEquals(Result.UP_TO_DATE, ReleaseVersionComparator.compare("V1.1.6.1122", "v1.1.6.1122_Base"))
        // Parts compare as numbers, so 10 beats 2.
        assertEquals(Result.UPDATE_AVAILABLE, ReleaseVersionComparator.compare("1.2", "v1.10"))
        // An extra trailing part makes the local version newer.
        assertEquals(Result.LOCAL_NEWER, ReleaseVersionComparator.compare("1.2.1", "1.2"))
        // A `-beta` suffix is not reduced away, so the pair is reported as not comparable.
        assertEquals(Result.UNCOMPARABLE, ReleaseVersionComparator.compare("1.0", "1.0-beta"))
        // Surrounding spaces in `tag_name` are trimmed.
        assertEquals("V2.0", GitHubReleaseApi.parseLatestReleaseTag("""{"tag_name":" V2.0 "}"""))
        assertTrue(runCatching { GitHubReleaseApi.parseLatestReleaseTag("{}") }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun latestDispatcherDropsSupersededQueuedJob() {
        // One thread with an unbounded queue, so queued jobs run strictly one after another.
        val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
        val dispatcher = LatestTaskDispatcher(executor)
        val gate = CountDownLatch(1)
        val ran = Collections.synchronizedList(mutableListOf<Int>())
        // Occupies the only thread, so both following jobs are still queued when the second one is
        // submitted.
        executor.execute { gate.await() }
        dispatcher.executeLatest { ran += 1 }
        dispatcher.executeLatest { ran += 2 }
        gate.countDown()
        // `shutdown` still runs the queued work, and `awaitTermination` waits for it, so `ran` is
        // final before the assertion.
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        assertEquals(listOf(2), ran)
    }

    @Test
    fun keyedQueueRejectsDuplicateKeyAndCancelsQueuedJob() {
        // One worker thread and room for one waiting job.
        BoundedKeyedTaskQueue(threadCount = 1, queueCapacity = 1).use { queue ->
            val gate = CountDownLatch(1)
            var rejected = 0
            // Job `a` takes the thread and blocks on the gate.
            assertTrue(queue.execute("a") { gate.await() })
            // A second `a` is rejected while the first is still running, and `onRejected` is
            // called.
            assertFalse(queue.execute("a", onRejected = { rejected++ }) {})
            // Job `b` fills the only queue slot; its body throws, so it must never run.
            assertTrue(queue.execute("b") { error("cancelled job ran") })
            // Job `c` finds the queue full and is rejected: that is the second rejection.
            assertFalse(queue.execute("c", onRejected = { rejected++ }) {})
            assertTrue(queue.cancelQueued("b"))
            assertEquals(2, rejected)
            // Releasing the gate lets job `a` finish before `use` closes the queue.
            gate.countDown()
        }
    }
}
