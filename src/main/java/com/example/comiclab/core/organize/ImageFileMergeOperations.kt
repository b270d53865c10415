/*
 * Gathers the images from each immediate subdirectory of a root folder and copies them into one
 * new timestamped folder under that root, numbered in sequence. merge works in fixed stages: it
 * scans and sorts the subdirectories, lists the images in each one, creates the output directory
 * and then copies the images in directory order and then file order, reporting each stage through
 * onProgress. The copy and directory-creation steps are parameters, so a caller can replace them.
 * The default copy writes to a staging file and then moves it into place. The result is Completed
 * with counts, or Failed when the output directory cannot be created.
 */
package com.example.comiclab.core.organize

import com.example.comiclab.core.archive.ArchiveEntryLister
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ImageFileMergeOperations {
    private const val OUTPUT_DIRECTORY_PREFIX = "ComicLab_file_merged_"
    private const val COMIC_MERGE_DIRECTORY_PREFIX = "ComicLab_merged_"
    private const val STAGING_FILE_PREFIX = ".comiclab-file-merge-"
    private const val STAGING_FILE_SUFFIX = ".tmp"
    private const val COPY_BUFFER_SIZE = 1024 * 1024
    private const val MIN_FILE_NUMBER_WIDTH = 4
    private val IMAGE_FILE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
    private const val DEFAULT_IMAGE_EXTENSION = "jpg"

    /**
     * Progress is reported synchronously on the calling thread; callers see SCANNING, then READING
     * per directory, then one COPYING event per image.
     */
    fun merge(
        rootDirectory: File,
        copyImageToTarget: (sourceFile: File, targetFile: File) -> Boolean = ::copyImageFileToTarget,
        createOutputDirectory: (directory: File) -> Boolean = { directory -> directory.mkdirs() },
        onProgress: (ImageFileMergeProgress) -> Unit,
    ): ImageFileMergeResult {
        onProgress(ImageFileMergeProgress(ImageFileMergeProgress.Stage.SCANNING_DIRECTORIES))
        val sourceDirectories = imageSourceDirectoriesInCurrentDirectory(rootDirectory)
        // No eligible subdirectories (or an unreadable root) ends early without creating any
        // output directory.
        if (sourceDirectories.isEmpty()) {
            return ImageFileMergeResult.Completed(
                outputDirectory = null,
                folderCount = 0,
                totalImageCount = 0,
                copiedCount = 0,
                failedCount = 0,
            )
        }

        // Each READING event is sent before that directory is listed, so completed counts finished
        // directories; directories without images are dropped here but still count toward
        // folderCount.
        val sources = sourceDirectories.mapIndexedNotNull { index, directory ->
            onProgress(
                ImageFileMergeProgress(
                    stage = ImageFileMergeProgress.Stage.READING_DIRECTORIES,
                    completed = index,
                    total = sourceDirectories.size,
                ),
            )
            imageFilesInDirectory(directory)
                .takeIf(List<File>::isNotEmpty)
                ?.let { images -> ImageFileMergeSource(directory, images) }
        }
        // Final READING event marks the stage as fully done (completed equals total).
        onProgress(
            ImageFileMergeProgress(
                stage = ImageFileMergeProgress.Stage.READING_DIRECTORIES,
                completed = sourceDirectories.size,
                total = sourceDirectories.size,
            ),
        )
        val totalImages = sources.sumOf { source -> source.images.size }
        // Since empty directories were dropped, this is reached only when no subdirectory held a
        // matching image.
        if (totalImages <= 0) {
            return ImageFileMergeResult.Completed(
                outputDirectory = null,
                folderCount = sourceDirectories.size,
                totalImageCount = 0,
                copiedCount = 0,
                failedCount = 0,
            )
        }

        val outputDirectory = buildOutputDirectory(rootDirectory)
        if (!createOutputDirectory(outputDirectory)) {
            return ImageFileMergeResult.Failed(ImageFileMergeResult.Failure.OUTPUT_DIRECTORY_CREATION)
        }

        // Zero-padding grows with the image count: 250 images give width 4 ("0001.jpg"), 12345
        // give width 5 ("00001.png").
        val numberWidth = maxOf(MIN_FILE_NUMBER_WIDTH, totalImages.toString().length)
        var nextImageNumber = 1
        var processed = 0
        var copied = 0
        var skipped = 0
        sources.forEach { source ->
            source.images.forEach { image ->
                val targetFile = File(outputDirectory, buildOutputFileName(nextImageNumber, numberWidth, image.name))
                // A false return counts as skipped; the same number is then reused for the next
                // image, so output names stay gapless.
                val didCopy = copyImageToTarget(image, targetFile)
                processed += 1
                if (didCopy) {
                    copied += 1
                    nextImageNumber += 1
                } else {
                    skipped += 1
                }
                // Progress is sent after every image, copied or skipped, so completed reaches
                // totalImages exactly.
                onProgress(
                    ImageFileMergeProgress(
                        stage = ImageFileMergeProgress.Stage.COPYING_IMAGES,
                        sourceDirectoryName = source.directory.name,
                        completed = processed,
                        total = totalImages,
                    ),
                )
            }
        }

        // totalImageCount is the number of images found, which equals copied plus skipped.
        return ImageFileMergeResult.Completed(
            outputDirectory = outputDirectory,
            folderCount = sourceDirectories.size,
            totalImageCount = totalImages,
            copiedCount = copied,
            failedCount = skipped,
        )
    }

    /**
     * The timestamp is a parameter so a fixed time can be supplied; each call re-checks existence,
     * so it only picks a name and creates nothing.
     */
    internal fun buildOutputDirectory(rootDirectory: File, timestamp: Date = Date()): File {
        val base = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(timestamp)
        var candidate = File(rootDirectory, OUTPUT_DIRECTORY_PREFIX + base)
        var suffix = 1
        // On a clash the suffix counts up: "..._20240101_120000" exists, so "_001" is tried, then
        // "_002", and so on.
        while (candidate.exists()) {
            val suffixText = String.format(Locale.ROOT, "%03d", suffix)
            candidate = File(rootDirectory, OUTPUT_DIRECTORY_PREFIX + base + "_" + suffixText)
            suffix += 1
        }
        return candidate
    }

    internal fun copyImageFileToTarget(sourceFile: File, targetFile: File): Boolean {
        // Missing, non-regular or zero-length sources are rejected before anything is written.
        if (!sourceFile.isFile || sourceFile.length() <= 0L) return false
        val targetDirectory = targetFile.parentFile ?: return false
        if (!targetDirectory.isDirectory && !targetDirectory.mkdirs()) return false

        // The staging file sits in the target directory, so the later move stays on the same file
        // system.
        val stagingFile = runCatching {
            File.createTempFile(STAGING_FILE_PREFIX, STAGING_FILE_SUFFIX, targetDirectory)
        }.getOrNull() ?: return false

        val copied = runCatching {
            sourceFile.copyTo(stagingFile, overwrite = true, bufferSize = COPY_BUFFER_SIZE)
            // A copy counts only if the staging file ends up with the same byte length as the
            // source.
            stagingFile.isFile && stagingFile.length() == sourceFile.length()
        }.getOrDefault(false)
        if (!copied) {
            stagingFile.delete()
            return false
        }

        // Files.move with no options throws if the target already exists, so an earlier output is
        // never overwritten.
        try {
            Files.move(stagingFile.toPath(), targetFile.toPath())
        } catch (error: Exception) {
            // An existing target file is left untouched; only the staging copy is removed.
            stagingFile.delete()
            return false
        }
        // The copy takes the source's modification time; a failure here is ignored and the copy
        // still counts.
        targetFile.setLastModified(sourceFile.lastModified())
        stagingFile.delete()
        return true
    }

    /**
     * Only direct children are scanned; hidden directories and earlier merge outputs are excluded,
     * and any listing error yields an empty list.
     */
    private fun imageSourceDirectoriesInCurrentDirectory(rootDirectory: File): List<File> {
        return runCatching {
            rootDirectory.listFiles()
                ?.filter { child ->
                    child.isDirectory &&
                        !child.name.startsWith(".") &&
                        !isGeneratedMergeDirectory(child.name)
                }
                ?.sortedWith { left, right -> ArchiveEntryLister.naturalEntryNameComparator.compare(left.name, right.name) }
                ?: emptyList()
        }.getOrDefault(emptyList())
    }

    /**
     * Extensions are matched without regard to case, and files are sorted with the archive
     * lister's natural-name comparator.
     */
    private fun imageFilesInDirectory(directory: File): List<File> {
        return runCatching {
            directory.listFiles()
                ?.filter { file ->
                    file.isFile &&
                        file.extension.lowercase() in IMAGE_FILE_EXTENSIONS
                }
                ?.sortedWith { left, right -> ArchiveEntryLister.naturalEntryNameComparator.compare(left.name, right.name) }
                ?: emptyList()
        }.getOrDefault(emptyList())
    }

    private fun isGeneratedMergeDirectory(name: String): Boolean {
        // Skip generated output directories from both image-file merge and comic-folder merge
        return name.startsWith(COMIC_MERGE_DIRECTORY_PREFIX) ||
            name.startsWith(OUTPUT_DIRECTORY_PREFIX)
    }

    private fun buildOutputFileName(index: Int, numberWidth: Int, imageFileName: String): String {
        // "Page.JPEG" gives "jpeg"; an unknown extension or a name with no dot falls back to
        // "jpg".
        val extension = imageFileName.substringAfterLast('.', "").lowercase()
        val normalizedExtension = extension.takeIf { it in IMAGE_FILE_EXTENSIONS } ?: DEFAULT_IMAGE_EXTENSION
        return index.toString().padStart(numberWidth, '0') + "." + normalizedExtension
    }

    private data class ImageFileMergeSource(
        val directory: File,
        val images: List<File>,
    )
}
