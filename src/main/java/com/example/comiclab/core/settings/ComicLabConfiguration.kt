/*
 * Everything a configuration export holds: favourites, favourite folders, reading history,
 * bookcase folders, manga and ebook reading progress and the app settings, with the format version
 * and the export time.
 */
package com.example.comiclab.core.settings

data class ComicLabConfiguration(
    val version: Int,
    val exportedAt: Long,
    val favoriteComics: List<ComicLabFavoriteComic>,
    val favoritePaths: List<ComicLabFavoritePath>,
    val readingHistory: List<ComicLabHistoryEntry>,
    val bookcasePaths: List<String>,
    val mangaReadingProgress: List<ComicLabMangaProgress>,
    val ebookReadingProgress: List<ComicLabEbookProgress>,
    val appSettings: ComicLabAppSettings
)
