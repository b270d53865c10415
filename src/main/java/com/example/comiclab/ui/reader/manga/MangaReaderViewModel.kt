/*
 * Holds at most one owner lease on a prepared reader cache directory, matched by canonical path,
 * for the life of the ViewModel. Usage leases are handed out only for that directory while its
 * owner lease is open. Releasing the owner asks the lease to delete the cache and close, and
 * onCleared does this when the ViewModel ends. All state changes run under the instance lock.
 */
package com.example.comiclab.ui.reader.manga

import androidx.lifecycle.ViewModel
import com.example.comiclab.core.archive.cache.PreparedReaderCacheLeaseRegistry
import java.io.File

class MangaReaderViewModel : ViewModel() {
    private var ownerLease: PreparedReaderCacheLeaseRegistry.Lease? = null
    private var cachePath: String? = null

    @Synchronized
    fun acquireReaderOwner(directory: File): Boolean {
        val canonicalPath = PreparedReaderCacheLeaseRegistry.canonicalPathFor(directory) ?: return false
        // Acquiring the same open directory again is a no-op; otherwise the old owner is released
        // first, even if the new acquire then fails.
        if (cachePath == canonicalPath && ownerLease?.isClosed == false) return true
        releaseOwnerLocked()
        val lease = PreparedReaderCacheLeaseRegistry.process.acquireReaderOwner(directory) ?: return false
        ownerLease = lease
        cachePath = canonicalPath
        return true
    }

    @Synchronized
    fun acquireUsageLease(directory: File): PreparedReaderCacheLeaseRegistry.Lease? {
        val canonicalPath = PreparedReaderCacheLeaseRegistry.canonicalPathFor(directory) ?: return null
        // The second test is true when there is no owner lease or it is already closed.
        if (cachePath != canonicalPath || ownerLease?.isClosed != false) return null
        return PreparedReaderCacheLeaseRegistry.process.acquireUsageLease(directory)
    }

    @Synchronized
    fun discardCache(directory: File) {
        val canonicalPath = PreparedReaderCacheLeaseRegistry.canonicalPathFor(directory) ?: return
        // An owned directory is released through its lease; any other directory is handed to the
        // registry for deletion directly.
        if (cachePath == canonicalPath) {
            releaseOwnerLocked()
        } else {
            PreparedReaderCacheLeaseRegistry.process.requestDelete(directory)
        }
    }

    override fun onCleared() {
        synchronized(this) { releaseOwnerLocked() }
        super.onCleared()
    }

    /**
     * Callers must hold the lock; the fields are cleared before the lease call, so the state
     * already reads as released if that call throws.
     */
    private fun releaseOwnerLocked() {
        val lease = ownerLease
        ownerLease = null
        cachePath = null
        lease?.requestDeleteAndClose()
    }
}
