/*
 * Merges the images of every comic archive sitting directly in a directory into one new folder of
 * numbered image files. merge lists and naturally sorts the archives and reads each one's image
 * entry names. It then creates a fresh timestamped output directory and copies the entries in
 * archive order, numbering files across all archives. Each copy is written to a staging file in
 * the output directory and then moved into place, so a final name only appears once its content is
 * complete. Progress is reported through onProgress at every stage, and the outcome is returned as
 * a ComicMergeResult.
 */
package com.example.comiclab.core.organize

import com.example.comiclab.ComicArchive
import com.example.comiclab.core.archive.ArchiveEntryLister
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 将当前目录内所有漫画压缩包中的图片提取到新输出目录。 */
internal object ComicMergeOperations {
    private const val OUTPUT_DIRECTORY_PREFIX = "ComicLab_merged_"
    private const val STAGING_FILE_PREFIX = ".comiclab-merge-"
    private const val STAGING_FILE_SUFFIX = ".tmp"
    private const val DEFAULT_IMAGE_EXTENSION = "jpg"
    /**
     * Lower bound for the zero-padded number width, so file names keep at least four digits even
     * for small merges.
     */
    private const val MIN_FILE_NUMBER_WIDTH = 4

    /**
     * 仅扫描 [rootDirectory] 当前层级，并按压缩包文件名的自然顺序复制其中的图片。
     * PDF 文档被明确排除。
     */
    fun merge(
        rootDirectory: File,
        extractEntryToFile: (File, String, File) -> Boolean = ComicArchive::extractImageEntryToFile,
        createOutputDirectory: (File) -> Boolean = { directory -> directory.mkdirs() },
        onProgress: (ComicArchiveMergeProgress) -> Unit
    ): ComicMergeResult {
        onProgress(ComicArchiveMergeProgress(ComicArchiveMergeProgress.Stage.SCANNING_ARCHIVES))
        val archives = comicArchivesInCurrentDirectory(rootDirectory)
        if (archives.isEmpty()) {
            // With no archives, the result is Completed with no output directory and all counts
            // zero, and nothing is created on disk.
            return ComicMergeResult.Completed(null, 0, 0, 0, 0)
        }

        val archiveEntries = mutableListOf<ComicMergeSource>()
        val unreadableArchives = mutableListOf<String>()
        val archivesWithoutImages = mutableListOf<String>()

        archives.forEachIndexed { index, archive ->
            onProgress(
                ComicArchiveMergeProgress(
                    stage = ComicArchiveMergeProgress.Stage.READING_ARCHIVES,
                    completed = index,
                    total = archives.size
                )
            )
            val readResult = ComicArchive.readArchiveImageEntries(archive)
            val entries = readResult.getOrNull()
            // A failed read is recorded as unreadable and an empty entry list as an archive
            // without images. Only archives with at least one entry take part in copying.
            when {
                entries == null -> unreadableArchives.add(archive.name)
                entries.isEmpty() -> archivesWithoutImages.add(archive.name)
                else -> archiveEntries.add(ComicMergeSource(archive, entries))
            }
        }
        // A final READING_ARCHIVES update with completed equal to the archive count marks the
        // reading stage as finished.
        onProgress(
            ComicArchiveMergeProgress(
                stage = ComicArchiveMergeProgress.Stage.READING_ARCHIVES,
                completed = archives.size,
                total = archives.size
            )
        )

        val totalImageCount = archiveEntries.sumOf { archiveSource -> archiveSource.entries.size }
        // When no archive yields images, the result still carries the archive count and both name
        // lists, but no output directory is created.
        if (totalImageCount <= 0) {
            return ComicMergeResult.Completed(
                outputDirectory = null,
                archiveCount = archives.size,
                totalImageCount = 0,
                copiedCount = 0,
                failedCount = 0,
                unreadableArchives = unreadableArchives,
                archivesWithoutImages = archivesWithoutImages
            )
        }

        val outputDirectory = buildOutputDirectory(rootDirectory)
        // A false return from the injected creator stops the merge before any copying.
        if (!createOutputDirectory(outputDirectory)) {
            return ComicMergeResult.Failed(ComicMergeResult.Failure.OUTPUT_DIRECTORY_CREATION)
        }

        // The width fits the largest possible number. For example, 200 images give max(4, 3) = 4
        // digits ("0001"), and 12345 images give 5 digits.
        val numberWidth = maxOf(MIN_FILE_NUMBER_WIDTH, totalImageCount.toString().length)
        // globalIndex advances only after a successful copy, so failed entries leave no gaps in
        // the numbering. copiedCount plus failedCount always equals processedCount.
        var globalIndex = 1
        var copiedCount = 0
        var failedCount = 0
        var processedCount = 0

        archiveEntries.forEach { archiveSource ->
            archiveSource.entries.forEach { entryName ->
                val outputFile = File(
                    outputDirectory,
                    buildMergedImageFileName(globalIndex, numberWidth, entryName)
                )
                // If the staging file cannot be created, stagingFile is null and the entry is
                // counted as failed.
                val stagingFile = runCatching {
                    File.createTempFile(STAGING_FILE_PREFIX, STAGING_FILE_SUFFIX, outputDirectory)
                }.getOrNull()
                val copied = stagingFile?.let { tempFile ->
                    try {
                        val extracted = extractEntryToFile(archiveSource.archive, entryName, tempFile)
                        // 先提取到同目录临时文件，成功后再移动到最终路径，避免留下半成品。
                        extracted && runCatching {
                            // Files.move without options throws if the target already exists. That
                            // exception, and any other, becomes false here.
                            Files.move(
                                tempFile.toPath(),
                                outputFile.toPath()
                            )
                            true
                        }.getOrDefault(false)
                    } finally {
                        // After a successful move the staging path no longer exists, so this only
                        // removes what is left behind by a failed extraction or move.
                        tempFile.delete()
                    }
                } == true
                processedCount++
                if (copied) {
                    copiedCount++
                    globalIndex++
                } else {
                    failedCount++
                }
                // In this stage, completed holds the number of processed entries and total
                // holds the total image count.
                onProgress(
                    ComicArchiveMergeProgress(
                        stage = ComicArchiveMergeProgress.Stage.MERGING_ARCHIVE_ENTRIES,
                        sourceArchiveName = archiveSource.archive.name,
                        completed = processedCount,
                        total = totalImageCount
                    )
                )
            }
        }

        return ComicMergeResult.Completed(
            outputDirectory = outputDirectory,
            archiveCount = archives.size,
            totalImageCount = totalImageCount,
            copiedCount = copiedCount,
            failedCount = failedCount,
            unreadableArchives = unreadableArchives,
            archivesWithoutImages = archivesWithoutImages
        )
    }

    internal fun buildOutputDirectory(
        rootDirectory: File,
        timestamp: Date = Date()
    ): File {
        // Locale.ROOT keeps the timestamp text independent of the device locale.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(timestamp)
        var directory = File(rootDirectory, "$OUTPUT_DIRECTORY_PREFIX$stamp")
        var sequence = 1
        // If the stamped name is taken, the suffixes _001, _002 and so on are tried until a free
        // name is found. The directory itself is not created here.
        while (directory.exists()) {
            directory = File(
                rootDirectory,
                "$OUTPUT_DIRECTORY_PREFIX${stamp}_${String.format(Locale.ROOT, "%03d", sequence)}"
            )
            sequence++
        }
        return directory
    }

    internal fun buildMergedImageFileName(index: Int, numberWidth: Int, entryName: String): String {
        // The extension is the text after the last dot, lowercased, and jpg is used when that text
        // is not in imageExtensions. For example, index 7 with width 4 and entry "ch1/P.PNG" gives
        // "0007.png" when png is listed.
        val extension = entryName.substringAfterLast('.', "").lowercase(Locale.ROOT)
            .takeIf { candidate -> ArchiveEntryLister.imageExtensions.contains(candidate) }
            ?: DEFAULT_IMAGE_EXTENSION
        return "${index.toString().padStart(numberWidth, '0')}.$extension"
    }

    private fun comicArchivesInCurrentDirectory(rootDirectory: File): List<File> {
        // Only the top level is scanned, and files that are not supported archives, as well as
        // PDFs, are dropped. A null listing or any exception yields an empty list, which merge
        // treats as nothing to do.
        return runCatching {
            rootDirectory.listFiles()
                .orEmpty()
                .filter { file ->
                    file.isFile && ComicArchive.isSupportedArchive(file) && !ComicArchive.isPdf(file)
                }
                .sortedWith { left, right ->
                    ArchiveEntryLister.naturalEntryNameComparator.compare(left.name, right.name)
                }
        }.getOrDefault(emptyList())
    }

    /** 单个漫画压缩包及其图片条目名。 */
    private data class ComicMergeSource(val archive: File, val entries: List<String>)
}
