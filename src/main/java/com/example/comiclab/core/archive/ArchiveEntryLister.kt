/*
 * Lists and orders the page entries of comic archives and PDFs. It picks a lister by the file's
 * lowercase extension, using the groups in ArchiveFormatDetector. ZIP-family files are read here
 * through ZipFile, while 7z/RAR and PDF listing come from functions the caller passes in. Each
 * public path calls ArchiveReplacementRecovery.recover before it looks at the file. Every list
 * drops macOS metadata and is sorted with a natural comparator that reads digit runs as numbers,
 * so page2 comes before page10.
 */
package com.example.comiclab.core.archive

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipFile

object ArchiveEntryLister {
    /**
     * Matched against the lowercased text after the last dot, so a name with no dot never matches.
     */
    val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
    val naturalEntryNameComparator = Comparator<String> { left, right ->
        compareNaturalEntryNames(left, right)
    }

    /**
     * Any failure, including an unsupported extension or a callback that throws, becomes an empty
     * list, so a broken archive looks the same as an empty one.
     */
    fun imageEntries(
        file: File,
        sevenZipImages: (File) -> List<String>,
        pdfImages: (File) -> List<String>
    ): List<String> {
        // The result of recover is ignored here; only the isFile check below decides whether
        // listing goes ahead.
        ArchiveReplacementRecovery.recover(file)
        if (!file.isFile) return emptyList()
        return runCatching {
            val extension = file.extension.lowercase(Locale.ROOT)
            when {
                extension in ArchiveFormatDetector.pdfExtensions -> pdfImages(file)
                else -> listArchiveImages(file, sevenZipImages)
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Unlike imageEntries, this reports failure as a failed Result: a false result from recover, a
     * missing file, any exception, or an extension outside the ZIP and 7z groups (PDF included).
     */
    fun readArchiveImageEntries(
        file: File,
        sevenZipImages: (File) -> List<String>
    ): Result<List<String>> = runCatching {
        if (!ArchiveReplacementRecovery.recover(file) || !file.isFile) throw IOException("Archive is unavailable")
        listArchiveImages(file, sevenZipImages)
    }

    private fun listArchiveImages(
        file: File,
        sevenZipImages: (File) -> List<String>
    ): List<String> = when (file.extension.lowercase(Locale.ROOT)) {
        in ArchiveFormatDetector.zipArchiveExtensions -> zipImageEntries(file)
        in ArchiveFormatDetector.sevenZipArchiveExtensions -> sevenZipImages(file)
        else -> throw IOException("Unsupported comic archive")
    }

    /**
     * Only the first entry after sorting all non-directory, non-metadata files is checked. An
     * archive whose first sorted file is info.txt returns null even if images follow it.
     */
    fun firstImageEntryIfFirstFileIsImage(
        file: File,
        sevenZipFiles: (File) -> List<String>,
        pdfImages: (File) -> List<String>,
        isPdfPage: (String) -> Boolean
    ): String? {
        ArchiveReplacementRecovery.recover(file)
        if (!file.isFile) return null
        return runCatching {
            val firstEntry = when (file.extension.lowercase(Locale.ROOT)) {
                in ArchiveFormatDetector.zipArchiveExtensions -> zipFileEntries(file)
                in ArchiveFormatDetector.sevenZipArchiveExtensions -> sevenZipFiles(file)
                in ArchiveFormatDetector.pdfExtensions -> pdfImages(file)
                else -> emptyList()
            }.firstOrNull()

            firstEntry?.takeIf { isImageEntryName(it) || isPdfPage(it) }
        }.getOrNull()
    }

    fun imageEntryNames(names: Sequence<String>): List<String> = names
        .filter(::isImageEntryName)
        .sortedWith(naturalEntryNameComparator)
        .toList()

    fun fileEntryNames(names: Sequence<String>): List<String> = names
        .filterNot(::isMacOsMetadataEntry)
        .sortedWith(naturalEntryNameComparator)
        .toList()

    private fun zipImageEntries(file: File): List<String> = openComicZip(file).use { zip ->
        imageEntryNames(zip.fileNames())
    }

    private fun zipFileEntries(file: File): List<String> = openComicZip(file).use { zip ->
        fileEntryNames(zip.fileNames())
    }

    private fun ZipFile.fileNames(): Sequence<String> = entries()
        .asSequence()
        .filterNot { entry -> entry.isDirectory }
        .map { entry -> entry.name }

    fun isImageEntryName(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase(Locale.ROOT) in imageExtensions && !isMacOsMetadataEntry(name)

    /**
     * Splits on both separators to catch Windows-style paths. A name counts as metadata if its
     * last segment starts with "._" or is .DS_Store, or if any segment is __MACOSX, as in
     * "__MACOSX/ch1/p1.jpg".
     */
    internal fun isMacOsMetadataEntry(name: String): Boolean {
        val pathSegments = name.split('/', '\\')
        val lastSegment = pathSegments.last()
        return lastSegment.startsWith("._") ||
            lastSegment.equals(".DS_Store", ignoreCase = true) ||
            pathSegments.any { segment -> segment.equals("__MACOSX", ignoreCase = true) }
    }

    /**
     * Compares character by character, ignoring case, but treats digit runs at the same position
     * as whole numbers. For "Page2" against "page10", the runs 2 and 10 have one digit against
     * two, so Page2 sorts first.
     */
    private fun compareNaturalEntryNames(left: String, right: String): Int {
        var leftIndex = 0
        var rightIndex = 0

        while (leftIndex < left.length && rightIndex < right.length) {
            val leftChar = left[leftIndex]
            val rightChar = right[rightIndex]
            if (leftChar.isDigit() && rightChar.isDigit()) {
                val leftEnd = findNumberEnd(left, leftIndex)
                val rightEnd = findNumberEnd(right, rightIndex)
                val numberComparison = compareNumberRuns(left, leftIndex, leftEnd, right, rightIndex, rightEnd)
                if (numberComparison != 0) return numberComparison
                leftIndex = leftEnd
                rightIndex = rightEnd
            } else {
                val characterComparison = leftChar.lowercaseChar().compareTo(rightChar.lowercaseChar())
                if (characterComparison != 0) return characterComparison
                leftIndex += 1
                rightIndex += 1
            }
        }

        // Names that tie under these rules, such as "a01" and "a1", fall back to case-sensitive
        // String order, which keeps the order fixed; "a01" comes first because '0' < '1'.
        if (leftIndex == left.length && rightIndex == right.length) return left.compareTo(right)
        // Otherwise the name with fewer characters left over sorts first, e.g. "a" before "a1".
        return (left.length - leftIndex).compareTo(right.length - rightIndex)
    }

    private fun findNumberEnd(value: String, startIndex: Int): Int {
        var index = startIndex
        while (index < value.length && value[index].isDigit()) index += 1
        return index
    }

    // Compares two digit runs by numeric value, ignoring leading zeros.
    private fun compareNumberRuns(
        left: String,
        leftStart: Int,
        leftEnd: Int,
        right: String,
        rightStart: Int,
        rightEnd: Int
    ): Int {
        val leftNumberStart = findSignificantNumberStart(left, leftStart, leftEnd)
        val rightNumberStart = findSignificantNumberStart(right, rightStart, rightEnd)
        val leftLength = leftEnd - leftNumberStart
        val rightLength = rightEnd - rightNumberStart
        // Once leading zeros are skipped, a longer run is the larger number, so "0010" (two
        // significant digits) beats "9".
        if (leftLength != rightLength) return leftLength.compareTo(rightLength)
        repeat(leftLength) { offset ->
            val digitComparison = left[leftNumberStart + offset].compareTo(right[rightNumberStart + offset])
            if (digitComparison != 0) return digitComparison
        }
        return 0
    }

    private fun findSignificantNumberStart(value: String, startIndex: Int, endIndex: Int): Int {
        var start = startIndex
        // Stops one digit short of the end, so an all-zero run like "000" keeps one digit and
        // still compares as zero.
        while (start < endIndex - 1 && value[start] == '0') start += 1
        return start
    }
}
