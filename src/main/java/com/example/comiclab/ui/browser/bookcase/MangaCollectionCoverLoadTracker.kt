/*
 * Groups the targets waiting on the same cover cache key so that only one load runs per key.
 * Targets are held weakly, so collected ones drop out, and one lock guards all state. A caller
 * starts a load when register returns true and later passes its request id to complete to get the
 * live targets.
 */
package com.example.comiclab.ui.browser.bookcase

import java.lang.ref.WeakReference

class MangaCollectionCoverLoadTracker<T : Any> {
    private val waitingTargets = mutableMapOf<String, Pending<T>>()
    private var nextRequestId = 0L
    private val lock = Any()

    // Returns true only when no load is pending for the key yet, i.e. the caller should start one.
    fun register(cacheKey: String, target: T): Boolean {
        synchronized(lock) {
            val pending = waitingTargets[cacheKey]
            if (pending == null) {
                // Ids only grow, so a load started for an earlier pending entry cannot complete a
                // later one. For example, register v1 gives id 1, unregistering v1 returns 1, a
                // new register gives id 2, and complete(key, 1) then returns null.
                nextRequestId += 1L
                waitingTargets[cacheKey] = Pending(
                    requestId = nextRequestId,
                    targets = mutableListOf(WeakReference(target))
                )
                return true
            }

            pending.targets.removeAll { it.get() == null }
            if (pending.targets.none { it.get() === target }) {
                pending.targets += WeakReference(target)
            }
            return false
        }
    }

    fun requestId(cacheKey: String): Long? {
        synchronized(lock) {
            return waitingTargets[cacheKey]?.requestId
        }
    }

    fun unregister(cacheKey: String, target: T): Long? {
        synchronized(lock) {
            val pending = waitingTargets[cacheKey] ?: return null
            pending.targets.removeAll { reference ->
                val registeredTarget = reference.get()
                registeredTarget == null || registeredTarget === target
            }
            // Returns the id only when the last target leaves, which tells the caller that no one
            // still waits on that load.
            if (pending.targets.isNotEmpty()) return null
            waitingTargets.remove(cacheKey)
            return pending.requestId
        }
    }

    fun complete(cacheKey: String, requestId: Long): List<T>? {
        synchronized(lock) {
            val pending = waitingTargets[cacheKey] ?: return null
            if (pending.requestId != requestId) return null
            waitingTargets.remove(cacheKey)
            return pending.targets.mapNotNull { it.get() }
        }
    }

    fun clear() {
        synchronized(lock) {
            waitingTargets.clear()
        }
    }

    private data class Pending<T>(
        val requestId: Long,
        val targets: MutableList<WeakReference<T>>
    )
}
