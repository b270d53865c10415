/*
 * Decodes comic page images and their bounds straight out of ZIP-family or 7-Zip-family archives,
 * picking the backend from the file's lowercased extension. A ZIP session keeps one shared ZipFile
 * guarded by a lock. A 7-Zip session maps entry paths to item indexes once. For each request it
 * reopens the archive, lets the caller-supplied extractor write the entry to a file through
 * ArchiveEntryFileCache, and decodes from that file. Sessions must be closed to release the zip
 * handle and the cache.
 */
package com.example.comiclab.core.archive

import android.graphics.Bitmap
import android.graphics.Rect

import com.example.comiclab.core.archive.cache.ArchiveEntryFileCache

import java.io.File
import java.io.RandomAccessFile

import net.sf.sevenzipjbinding.IInArchive
import net.sf.sevenzipjbinding.PropID
import net.sf.sevenzipjbinding.SevenZip
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream

object ArchiveReaderSessionFactory {
    /**
     * The extractor gets an already opened archive, an item index and a destination file, and
     * returns a Boolean; the session calls it only for 7-Zip-family extensions.
     */
    fun open(
        file: File,
        cacheRoot: File,
        extractSevenZipEntryToFile: (
            archive: IInArchive,
            itemIndex: Int,
            targetFile: File
        ) -> Boolean
    ): ArchiveReaderSession {
        // Recovery is called before construction, and construction already opens ZIP archives, so
        // it finishes before any read handle on the file exists.
        ArchiveReplacementRecovery.recover(file)
        return ReaderSession(
            file = file,
            cacheRoot = cacheRoot,
            extractSevenZipEntryToFile = extractSevenZipEntryToFile
        )
    }

    /**
     * Opens the archive read-only for a single block and closes the 7-Zip handle and then the
     * file, whether block returns or throws; block's result is returned as is.
     */
    internal fun <T> withSevenZipArchive(file: File, block: (IInArchive) -> T): T {
        val randomAccessFile = RandomAccessFile(file, "r")
        var archive: IInArchive? = null
        return try {
            // A null format lets SevenZip detect the archive type from the stream; if opening
            // throws, archive stays null and only the file is closed.
            archive = SevenZip.openInArchive(null, RandomAccessFileInStream(randomAccessFile))
            block(archive)
        } finally {
            archive?.close()
            randomAccessFile.close()
        }
    }

    /**
     * Items whose PATH property is not a String are dropped, and if two items share a path the
     * later index wins because toMap keeps the last pair.
     */
    private fun readSevenZipEntryIndexes(file: File): Map<String, Int> = withSevenZipArchive(file) { archive ->
        (0 until archive.numberOfItems)
            .asSequence()
            .filter { index ->
                archive.getProperty(index, PropID.IS_FOLDER) != true
            }
            .mapNotNull { index ->
                (archive.getProperty(index, PropID.PATH) as? String)?.let { path -> path to index }
            }
            .toMap()
    }

    private class ReaderSession(
        private val file: File,
        cacheRoot: File,
        private val extractSevenZipEntryToFile: (
            archive: IInArchive,
            itemIndex: Int,
            targetFile: File
        ) -> Boolean
    ) : ArchiveReaderSession {
        /**
         * Every call branches on this value, so "CBZ" and "cbz" behave alike; an extension in
         * neither set leaves zipFile and the cache null and the index map empty, so every read
         * returns null.
         */
        private val extension = file.extension.lowercase()
        /**
         * Opened eagerly, so constructing a ZIP session throws if openComicZip fails, and the
         * handle stays open until close.
         */
        private val zipFile = if (extension in ArchiveFormatDetector.zipArchiveExtensions) {
            openComicZip(file)
        } else {
            null
        }
        private val zipLock = Any()
        private val sevenZipLock = Any()
        private val sevenZipEntryCache = if (extension in ArchiveFormatDetector.sevenZipArchiveExtensions) {
            ArchiveEntryFileCache(cacheRoot)
        } else {
            null
        }
        /**
         * Lazy, so the 7-Zip directory is read on the first request rather than at construction,
         * and that first read happens inside sevenZipLock.
         */
        private val sevenZipEntryIndexes by lazy {
            if (extension in ArchiveFormatDetector.sevenZipArchiveExtensions) {
                readSevenZipEntryIndexes(file)
            } else {
                emptyMap()
            }
        }

        override fun readBounds(entryName: String): ArchiveReaderSessionBounds? {
            if (extension in ArchiveFormatDetector.zipArchiveExtensions) {
                return decodeZipBounds(entryName)
            }

            return withSevenZipImageFile(entryName) { imageFile ->
                ArchiveImageDecoder.decodeFileBounds(imageFile)?.let { bounds ->
                    ArchiveReaderSessionBounds(
                        width = bounds.width,
                        height = bounds.height
                    )
                }
            }
        }

        /**
         * RGB_565 takes two bytes per pixel instead of four, halving preview memory; the sample
         * size shrinks the image during decoding, and the bitmap then goes to scaleToWidthIfLarger
         * with the same target width.
         */
        override fun decodePreviewForWidth(entryName: String, targetWidth: Int): Bitmap? {
            if (extension in ArchiveFormatDetector.zipArchiveExtensions) {
                val decoded = decodeZipBitmap(
                    entryName = entryName,
                    preferredConfig = Bitmap.Config.RGB_565
                ) { outWidth, _ ->
                    ArchiveImageDecoder.calculateInSampleSizeForWidth(outWidth, targetWidth)
                }
                return decoded?.let { bitmap ->
                    ArchiveImageDecoder.scaleToWidthIfLarger(bitmap, targetWidth)
                }
            }

            return withSevenZipImageFile(entryName) { imageFile ->
                ArchiveImageDecoder.decodeFileBitmap(
                    imageFile = imageFile,
                    preferredConfig = Bitmap.Config.RGB_565
                ) { outWidth, _ ->
                    ArchiveImageDecoder.calculateInSampleSizeForWidth(outWidth, targetWidth)
                }?.let { bitmap ->
                    ArchiveImageDecoder.scaleToWidthIfLarger(bitmap, targetWidth)
                }
            }
        }

        override fun decodeImageForWidth(entryName: String, targetWidth: Int): Bitmap? {
            if (extension in ArchiveFormatDetector.zipArchiveExtensions) {
                val decoded = decodeZipBitmap(
                    entryName = entryName,
                    preferredConfig = Bitmap.Config.ARGB_8888
                ) { outWidth, _ ->
                    ArchiveImageDecoder.calculateInSampleSizeForWidth(outWidth, targetWidth)
                }
                return decoded?.let { bitmap ->
                    ArchiveImageDecoder.scaleToWidthIfLarger(bitmap, targetWidth)
                }
            }

            return withSevenZipImageFile(entryName) { imageFile ->
                ArchiveImageDecoder.decodeFileBitmap(
                    imageFile = imageFile,
                    preferredConfig = Bitmap.Config.ARGB_8888
                ) { outWidth, _ ->
                    ArchiveImageDecoder.calculateInSampleSizeForWidth(outWidth, targetWidth)
                }?.let { bitmap ->
                    ArchiveImageDecoder.scaleToWidthIfLarger(bitmap, targetWidth)
                }
            }
        }

        override fun decodeImageForPage(entryName: String, targetWidth: Int, targetHeight: Int): Bitmap? {
            if (extension in ArchiveFormatDetector.zipArchiveExtensions) {
                // The larger sample size wins so that both limits are met: if the width calls for
                // 2 and the height for 4, the decode uses 4.
                val decoded = decodeZipBitmap(
                    entryName = entryName,
                    preferredConfig = Bitmap.Config.ARGB_8888
                ) { outWidth, outHeight ->
                    maxOf(
                        ArchiveImageDecoder.calculateInSampleSizeForWidth(outWidth, targetWidth),
                        ArchiveImageDecoder.calculateInSampleSizeForHeight(outHeight, targetHeight)
                    )
                }
                return decoded?.let { bitmap ->
                    ArchiveImageDecoder.scaleToFitBoundsIfLarger(bitmap, targetWidth, targetHeight)
                }
            }

            return withSevenZipImageFile(entryName) { imageFile ->
                ArchiveImageDecoder.decodeFileBitmap(
                    imageFile = imageFile,
                    preferredConfig = Bitmap.Config.ARGB_8888
                ) { outWidth, outHeight ->
                    maxOf(
                        ArchiveImageDecoder.calculateInSampleSizeForWidth(outWidth, targetWidth),
                        ArchiveImageDecoder.calculateInSampleSizeForHeight(outHeight, targetHeight)
                    )
                }?.let { bitmap ->
                    ArchiveImageDecoder.scaleToFitBoundsIfLarger(bitmap, targetWidth, targetHeight)
                }
            }
        }

        override fun decodeRegionForWidth(entryName: String, sourceRect: Rect, targetWidth: Int): Bitmap? {
            if (extension in ArchiveFormatDetector.zipArchiveExtensions) {
                return decodeZipRegionForWidth(entryName, sourceRect, targetWidth)
            }

            return withSevenZipImageFile(entryName) { imageFile ->
                ArchiveImageDecoder.decodeFileRegionForWidth(imageFile, sourceRect, targetWidth)
            }
        }

        /**
         * The finally block still closes the 7-Zip cache when closing the ZipFile throws.
         */
        override fun close() {
            try {
                zipFile?.close()
            } finally {
                sevenZipEntryCache?.close()
            }
        }

        private fun decodeZipBounds(entryName: String): ArchiveReaderSessionBounds? {
            val openedZipFile = zipFile ?: return null
            // The shared ZipFile is only read under zipLock, so concurrent calls on one session
            // decode one entry at a time; an unknown entry name returns null without decoding.
            synchronized(zipLock) {
                val entry = openedZipFile.getEntry(entryName) ?: return null
                return openedZipFile.getInputStream(entry).use { input ->
                    ArchiveImageDecoder.decodeBounds(input)?.let { bounds ->
                        ArchiveReaderSessionBounds(
                            width = bounds.width,
                            height = bounds.height
                        )
                    }
                }
            }
        }

        private fun decodeZipBitmap(
            entryName: String,
            preferredConfig: Bitmap.Config,
            sampleSize: (outWidth: Int, outHeight: Int) -> Int
        ): Bitmap? {
            val openedZipFile = zipFile ?: return null

            synchronized(zipLock) {
                return ArchiveImageDecoder.decodeZipBitmap(
                    zipFile = openedZipFile,
                    entryName = entryName,
                    preferredConfig = preferredConfig,
                    sampleSize = sampleSize
                )
            }
        }

        private fun decodeZipRegionForWidth(entryName: String, sourceRect: Rect, targetWidth: Int): Bitmap? {
            val openedZipFile = zipFile ?: return null
            synchronized(zipLock) {
                val entry = openedZipFile.getEntry(entryName) ?: return null
                return openedZipFile.getInputStream(entry).use { input ->
                    ArchiveImageDecoder.decodeRegionForWidth(
                        inputStream = input,
                        sourceRect = sourceRect,
                        targetWidth = targetWidth
                    )
                }
            }
        }

        /**
         * Resolves the item index first, so an unknown name returns null before any archive is
         * opened; otherwise the cache receives an extractor that reopens the archive through
         * withSevenZipArchive each time it runs.
         */
        private fun <T> withSevenZipImageFile(
            entryName: String,
            use: (File) -> T?
        ): T? {
            // Holding sevenZipLock across lookup, extraction and the callback's decode means a
            // session handles one 7-Zip entry at a time.
            synchronized(sevenZipLock) {
                val itemIndex = sevenZipEntryIndexes[entryName] ?: return null
                // The cache is null only for non-7-Zip extensions, and then the index map is
                // empty, so this call is reached only with a cache present.
                return sevenZipEntryCache?.withEntry(
                    entryName = entryName,
                    extract = { targetFile ->
                        withSevenZipArchive(file) { archive ->
                            extractSevenZipEntryToFile(archive, itemIndex, targetFile)
                        }
                    },
                    use = use
                )
            }
        }
    }
}
