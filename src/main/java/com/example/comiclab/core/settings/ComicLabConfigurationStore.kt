/*
 * Exports favorites, favorite directories, reading history, bookcase directories, manga and ebook
 * reading progress and app settings into one ComicLabConfiguration, and merges such a
 * configuration back into the local stores. Import first reads every destination it will touch,
 * then merges each category in turn, keeping only entries whose paths still name existing
 * supported files or directories. Every entry ends up in the imported count or the skipped count.
 * Reading progress that already exists is never replaced and is also tallied as a merge failure.
 * The three counts are returned in a ComicLabConfigurationImportSummary.
 */
package com.example.comiclab.core.settings

import android.content.Context

import com.example.comiclab.AppSettings
import com.example.comiclab.core.store.EbookProgressStore
import com.example.comiclab.core.store.FavoriteComicStore
import com.example.comiclab.core.store.FavoritePathStore
import com.example.comiclab.core.store.ReaderProgressStore
import com.example.comiclab.core.store.ReadingHistoryStore
import com.example.comiclab.ebook.EbookProgress
import com.example.comiclab.ebook.ReaderFileDetector

import java.io.File

object ComicLabConfigurationStore {
    fun export(context: Context): ComicLabConfiguration {
        val favorites = FavoriteComicStore.items(context)
        val favoritePaths = FavoritePathStore.items(context)
        val history = ReadingHistoryStore.items(context)
        // Holds each favorite and history file once, favorites first. This set is the only file
        // list handed to the ebook progress export, while the manga export receives none.
        val progressFiles = linkedSetOf<File>().apply {
            favorites.forEach { add(it.file) }
            history.forEach { add(it.file) }
        }
        return ComicLabConfiguration(
            ComicLabConfigurationJson.VERSION,
            System.currentTimeMillis(),
            favoriteComics = favorites.map { ComicLabFavoriteComic(it.file.absolutePath, it.addedAt, it.fileSize, it.modifiedAt) },
            favoritePaths = favoritePaths.map { ComicLabFavoritePath(it.directory.absolutePath, it.addedAt) },
            readingHistory = history.map { ComicLabHistoryEntry(it.file.absolutePath, it.lastReadAt, it.fileSize, it.modifiedAt) },
            bookcasePaths = AppSettings.bookcaseDirectoryPaths(context).sorted(),
            mangaReadingProgress = ReaderProgressStore.exportSavedProgress(context),
            ebookReadingProgress = EbookProgressStore.exportSavedProgress(context, progressFiles),
            appSettings = AppSettings.snapshot(context)
        )
    }

    fun importAndMerge(
        context: Context,
        configuration: ComicLabConfiguration,
        initiallySkippedEntries: Int = 0,
        applyAppSettings: Boolean = true
    ): ComicLabConfigurationImportSummary {
        // Runs before any counter or store changes, so an exception thrown while reading a
        // destination stops the import with nothing merged.
        validateImportDestinations(context, configuration)
        var imported = 0
        // Starts from the caller's count so rejections made before this call appear in the same
        // summary.
        var skipped = initiallySkippedEntries
        var progressMergeFailures = 0
        val favoriteItems = configuration.favoriteComics.mapNotNull { item -> val file = File(item.path); if (!file.isFile || !ReaderFileDetector.isSupported(file)) { skipped += 1; null } else FavoriteComicStore.Item(file, item.addedAt, item.fileSize, item.modifiedAt) }
        val mergedFavorites = FavoriteComicStore.merge(context, favoriteItems)
        imported += mergedFavorites
        // Merge returns how many candidates it accepted, and the rest become skipped; for example,
        // 5 candidates with 3 accepted add 3 imported and 2 skipped.
        skipped += favoriteItems.size - mergedFavorites
        val favoritePathItems = configuration.favoritePaths.mapNotNull { item -> val directory = File(item.path); if (!directory.isDirectory) { skipped += 1; null } else FavoritePathStore.Item(directory, item.addedAt) }
        val mergedFavoritePaths = FavoritePathStore.merge(context, favoritePathItems)
        imported += mergedFavoritePaths
        skipped += favoritePathItems.size - mergedFavoritePaths
        val historyItems = configuration.readingHistory.mapNotNull { item -> val file = File(item.path); if (!file.isFile || !ReaderFileDetector.isSupported(file)) { skipped += 1; null } else ReadingHistoryStore.Item(file, item.lastReadAt, item.fileSize, item.modifiedAt) }
        val mergedHistory = ReadingHistoryStore.merge(context, historyItems)
        imported += mergedHistory
        skipped += historyItems.size - mergedHistory

        val bookcaseDirectories = configuration.bookcasePaths.mapNotNull { path -> File(path).takeIf { it.isDirectory } ?: run { skipped += 1; null } }
        AppSettings.setBookcaseDirectories(context, bookcaseDirectories, true)
        val bookcasesAfterMerge = AppSettings.bookcaseDirectoryPaths(context)
        // Deduplicates by absolute path so a repeated path is counted once as imported. The skip
        // count below uses the undeduplicated size, so ["/a", "/a", "/b"] with both present after
        // the merge gives 2 imported and 1 skipped. A directory already configured before import
        // still counts as imported, because only its presence afterwards is checked.
        val uniqueBookcaseDirectories = bookcaseDirectories.associateBy { it.absolutePath }.values
        val mergedBookcases = uniqueBookcaseDirectories.count { it.absolutePath in bookcasesAfterMerge }
        imported += mergedBookcases
        skipped += bookcaseDirectories.size - mergedBookcases

        // Keyed by absolute path; associate keeps the last pair for a path, so the progress
        // restored is taken from the last entry naming that file.
        val manga = configuration.mangaReadingProgress.mapNotNull { item -> val file = File(item.path); file.takeIf { it.isFile && ReaderFileDetector.isSupported(it) && !ReaderFileDetector.isEbook(it) }?.let { it.absolutePath to item } }.associate { it }
        val seenManga = linkedSetOf<String>()
        // Entries whose progress already exists count as merge failures and as skipped.
        configuration.mangaReadingProgress.forEach { item ->
            val file = File(item.path)
            // Only the first entry per absolute path passes; unsupported files, ebooks and later
            // duplicates fall through to the skip count.
            if (file.isFile && ReaderFileDetector.isSupported(file) && !ReaderFileDetector.isEbook(file) && seenManga.add(file.absolutePath)) {
                val progress = manga.getValue(file.absolutePath)
                if (ReaderProgressStore.restoreReadingProgressIfMissing(context, file, progress)) {
                    imported += 1
                    return@forEach
                }
                progressMergeFailures += 1
            }
            skipped += 1
        }

        val seenEbooks = linkedSetOf<String>()
        // Caches, per file identity, whether progress existed before this loop, so each ebook is
        // loaded only once.
        val existingEbooks = mutableMapOf<String, Boolean>()
        configuration.ebookReadingProgress.forEach { item ->
            val file = File(item.path)
            if (file.isFile && ReaderFileDetector.isEbook(file)) {
                val identity = EbookProgressStore.fileIdentity(file)
                val hasExisting = existingEbooks.getOrPut(identity) { EbookProgressStore.load(context, file) != null }
                if (hasExisting) {
                    // An identity with existing progress adds one merge failure however often it
                    // repeats, and every such entry is skipped.
                    if (seenEbooks.add(identity)) progressMergeFailures += 1
                } else {
                    // The cached answer stays false after this save, so a later entry with the
                    // same identity is saved over this one but counted only as skipped.
                    EbookProgressStore.save(context, file, EbookProgress(item.chapterIndex, item.scrollFraction, item.coordinateVersion), item.chapterCount)
                    if (seenEbooks.add(identity)) {
                        imported += 1
                        return@forEach
                    }
                }
            }
            skipped += 1
        }

        // applySnapshot returns a count that is added to the imported total.
        if (applyAppSettings) imported += AppSettings.applySnapshot(context, configuration.appSettings)
        return ComicLabConfigurationImportSummary(imported, skipped, progressMergeFailures)
    }

    /**
     * Reads every store and progress record the merge will use and discards the results, so
     * reading errors surface before anything is written.
     */
    private fun validateImportDestinations(context: Context, configuration: ComicLabConfiguration) {
        FavoriteComicStore.validateReadable(context)
        FavoritePathStore.validateReadable(context)
        ReadingHistoryStore.validateReadable(context)
        AppSettings.bookcaseDirectoryPaths(context)
        AppSettingsStore.validateSnapshotApply(context, configuration.appSettings)
        // Uses the same filter and path deduplication as the manga merge loop, so exactly the
        // records it will check are read here.
        configuration.mangaReadingProgress.asSequence()
            .map(ComicLabMangaProgress::path)
            .map(::File)
            .filter { it.isFile && ReaderFileDetector.isSupported(it) && !ReaderFileDetector.isEbook(it) }
            .distinctBy { it.absolutePath }
            .forEach { ReaderProgressStore.savedReadingProgress(context, it) }
        configuration.ebookReadingProgress.asSequence()
            .map(ComicLabEbookProgress::path)
            .map(::File)
            .filter { it.isFile && ReaderFileDetector.isEbook(it) }
            .distinctBy(EbookProgressStore::fileIdentity)
            .forEach { EbookProgressStore.load(context, it) }
    }
}
