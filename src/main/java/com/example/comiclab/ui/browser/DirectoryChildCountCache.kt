/*
 * Caches a child count for each directory path, and an entry stays valid only while the caller's
 * lastModified matches the stored one. The map keeps access order, so putEntry trims the least
 * recently used paths once maxEntries is passed. A generation counter goes up whenever an entry is
 * dropped as stale or invalidated. A caller can take the generation from lookup, count the
 * children without holding the lock, and then store the result through putIfUnchangedSince. All
 * shared state is read and written while synchronized on the instance.
 */
package com.example.comiclab.ui.browser

internal class DirectoryChildCountCache(
    private val maxEntries: Int = DEFAULT_MAX_ENTRIES
) {
    init {
        require(maxEntries > 0) { "maxEntries must be positive" }
    }

    private data class Entry(
        val lastModified: Long,
        val childCount: Int
    )

    data class Lookup(
        val childCount: Int?,
        val generation: Long
    )

    /**
     * With access order set to true, each get moves its entry to the tail, so the head of the
     * iteration is always the least recently used path.
     */
    private val entries = LinkedHashMap<String, Entry>(16, 0.75f, true)
    private var invalidationGeneration = 0L

    @Synchronized
    fun lookup(directoryPath: String, lastModified: Long): Lookup {
        val entry = entries[directoryPath]
        if (entry == null) {
            return Lookup(childCount = null, generation = invalidationGeneration)
        }
        // If the stored timestamp is 1000 and the caller passes 2000, the entry is removed, the
        // generation goes from 0 to 1, and a null count is returned along with the new generation.
        if (entry.lastModified != lastModified) {
            entries.remove(directoryPath)
            invalidationGeneration += 1
            return Lookup(childCount = null, generation = invalidationGeneration)
        }
        return Lookup(childCount = entry.childCount, generation = invalidationGeneration)
    }

    fun get(directoryPath: String, lastModified: Long): Int? {
        return lookup(directoryPath, lastModified).childCount
    }

    @Synchronized
    fun put(directoryPath: String, lastModified: Long, childCount: Int) {
        require(childCount >= 0) { "childCount must not be negative" }
        putEntry(directoryPath, lastModified, childCount)
    }

    @Synchronized
    fun generation(): Long = invalidationGeneration

    fun putIfUnchangedSince(
        directoryPath: String,
        lastModified: Long,
        childCount: Int,
        expectedGeneration: Long
    ): Boolean {
        synchronized(this) {
            // Any stale drop or invalidate since expectedGeneration was read rejects the store,
            // even one for another path, so a count computed before an invalidation is never
            // written.
            if (expectedGeneration != invalidationGeneration) return false
            put(directoryPath, lastModified, childCount)
            return true
        }
    }

    @Synchronized
    fun invalidate(directoryPath: String) {
        entries.remove(directoryPath)
        // The generation goes up even when no entry existed for the path.
        invalidationGeneration += 1
    }

    private fun putEntry(directoryPath: String, lastModified: Long, childCount: Int) {
        entries[directoryPath] = Entry(lastModified, childCount)
        // Evicting for size does not change the generation, so it never makes putIfUnchangedSince
        // fail.
        while (entries.size > maxEntries) {
            val iterator = entries.entries.iterator()
            if (!iterator.hasNext()) return
            iterator.next()
            iterator.remove()
        }
    }

    companion object {
        private const val DEFAULT_MAX_ENTRIES = 512
    }
}
