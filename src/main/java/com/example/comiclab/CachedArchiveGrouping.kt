/*
 * Groups cached NAS archives by their name, so Kotlin's Grouping operations such as eachCount or
 * fold treat same-named archives together.
 */
package com.example.comiclab

import com.example.comiclab.core.nas.NasShareArchiveDownloader

private class CachedArchiveGrouping(
    private val source: Iterable<NasShareArchiveDownloader.CachedArchive>
) : Grouping<NasShareArchiveDownloader.CachedArchive, String> {
    /**
     * Asks source for a fresh iterator on each call, so every grouping operation walks its current
     * contents.
     */
    override fun sourceIterator(): Iterator<NasShareArchiveDownloader.CachedArchive> = source.iterator()

    override fun keyOf(element: NasShareArchiveDownloader.CachedArchive): String {
        return element.name
    }
}
