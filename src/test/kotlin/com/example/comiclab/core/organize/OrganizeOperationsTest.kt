/*
 * Exercises the library organizing tools on real temporary folders: sorting comics by their
 * leading tag, reporting similar folder names, and merging archives or chapter folders into one
 * numbered image folder. The helpers build zips and read output folders back as sorted
 * name-to-content pairs. That lets each test compare the complete result, including naming,
 * ordering and what was skipped.
 */
package com.example.comiclab.core.organize

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class OrganizeOperationsTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * Each pair becomes one zip entry whose content is the text's bytes.
     */
    private fun zip(file: File, vararg entries: Pair<String, String>) = ZipOutputStream(file.outputStream()).use { out ->
        entries.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()); out.closeEntry() }
    }

    /**
     * Sorting by name makes the comparison independent of directory listing order.
     */
    private fun filesOf(directory: File) = directory.listFiles()!!.sortedBy { it.name }.map { it.name to it.readText() }

    @Test
    fun classifiesComicsByStartMarkerSkippingErrorTags() {
        val root = temp.newFolder("comics")
        // Four comic-like files and one `.txt` file; the `.txt` file is left out of the expected
        // folders.
        listOf("[Circle A] One.cbz", "(C99) [Circle A] Two.zip", "【Circle B】 Three.cbz", "No tag.cbz", "[Circle C] notes.txt")
            .forEach { root.resolve(it).writeText(it) }

        // Error tags are newline-separated; the lowercase `c99` still makes `(C99)` skipped, so
        // `Two.zip` falls through to `[Circle A]`.
        val result = ComicClassifier.classify(root, errorTags = "c99\n[DL]") {}

        val output = result.outputDirectory!!
        assertEquals(ComicClassifier.Result(output, 3, 3, 0), result)
        // Fullwidth brackets `【】` are read as a marker just like square ones.
        assertEquals(listOf("Circle A", "Circle B"), output.list()!!.sorted())
        assertEquals(listOf("(C99) [Circle A] Two.zip", "[Circle A] One.cbz"), output.resolve("Circle A").list()!!.sorted())
        assertEquals("【Circle B】 Three.cbz", output.resolve("Circle B/【Circle B】 Three.cbz").readText())
        // The originals stay; without error tags the event tag itself is the marker.
        assertTrue(root.resolve("[Circle A] One.cbz").isFile)
        // With no error tags, the parenthesised event tag is itself returned as the marker.
        assertEquals("C99", ComicClassifier.startMarker("(C99) [Circle A] Two.zip", emptySet()))
        // An empty folder yields no output folder and zero counts.
        assertEquals(ComicClassifier.Result(null, 0, 0, 0), ComicClassifier.classify(temp.newFolder("empty"), "") {})
    }

    @Test
    fun reportsSimilarFolderNames() {
        val root = temp.newFolder("library")
        listOf("One Piece", "Naruto", "b/one-piece", "b/Bleach").forEach { root.resolve(it).mkdirs() }
        // The copy under `.hidden` is not counted, so the total of 5 is `One Piece`, `Naruto`,
        // `b`, `b/one-piece` and `b/Bleach`.
        root.resolve(".hidden/One Piece").mkdirs()

        val report = DirectorySimilarityScanner.createReport(
            root,
            messageFormatter = { message, arguments -> "$message${arguments.joinToString("") { "|$it" }}" },
            onProgress = {}
        )

        assertEquals(5, report.directoryCount)
        assertEquals(1, report.pairCount)
        assertEquals(root, report.outputFile.parentFile)
        val lines = report.outputFile.readLines()
        // The two names differ only in case and separator, yet score 100 against the rule value of
        // 80.
        assertTrue(lines.containsAll(listOf(
            "DIRECTORY_COUNT|5", "PAIR_COUNT|1", "SIMILARITY_RULE|80", "PAIR_SIMILARITY|1|100",
            "NAME_A|One Piece", "PATH_A|${root.resolve("One Piece").absolutePath}",
            "NAME_B|one-piece", "PATH_B|${root.resolve("b/one-piece").absolutePath}"
        )))
    }

    @Test
    fun mergesComicArchivesIntoOneNumberedImageFolder() {
        val root = temp.newFolder("series")
        // Natural ordering puts `vol2` before `vol10`, and inside `vol2` the entry `a.PNG`
        // precedes `b.jpg`.
        zip(root.resolve("vol10.cbz"), "p1.png" to "10-1")
        zip(root.resolve("vol2.cbz"), "b.jpg" to "2-b", "a.PNG" to "2-a", "notes.txt" to "x")
        // An unreadable file and an image-less zip are both counted among the 4 archives, but each
        // is reported in its own list.
        root.resolve("broken.cbz").writeText("not a zip")
        zip(root.resolve("text.zip"), "readme.txt" to "x")
        val progress = mutableListOf<ComicArchiveMergeProgress>()

        val result = ComicMergeOperations.merge(rootDirectory = root, onProgress = { progress += it }) as ComicMergeResult.Completed

        assertEquals(4, result.archiveCount)
        assertEquals(listOf("broken.cbz"), result.unreadableArchives)
        assertEquals(listOf("text.zip"), result.archivesWithoutImages)
        assertEquals(3, result.copiedCount)
        // Output names are four-digit sequence numbers with lowercased extensions; `notes.txt` is
        // not copied.
        assertEquals(listOf("0001.png" to "2-a", "0002.jpg" to "2-b", "0003.png" to "10-1"), filesOf(result.outputDirectory!!))
        // The final progress event reports the last archive with 3 of 3 done.
        assertEquals(ComicArchiveMergeProgress(ComicArchiveMergeProgress.Stage.MERGING_ARCHIVE_ENTRIES, "vol10.cbz", 3, 3), progress.last())
    }

    @Test
    fun mergesSubfolderImagesIntoOneNumberedFolder() {
        val root = temp.newFolder("chapters")
        // `ch2` is merged before `ch10`, and `1.JPEG` before `2.jpg`.
        root.resolve("ch10").mkdirs(); root.resolve("ch10/1.webp").writeText("10-1")
        root.resolve("ch2").mkdirs(); root.resolve("ch2/2.jpg").writeText("2-2"); root.resolve("ch2/1.JPEG").writeText("2-1")
        // An empty image file is counted but not copied: 4 images in total, 3 copied and 1 failed.
        root.resolve("ch2/empty.png").writeText("")
        // Neither the hidden folder's image nor `notes/a.txt` shows up in the output.
        root.resolve(".hidden").mkdirs(); root.resolve(".hidden/x.png").writeText("h")
        root.resolve("notes").mkdirs(); root.resolve("notes/a.txt").writeText("t")

        val result = ImageFileMergeOperations.merge(rootDirectory = root, onProgress = {}) as ImageFileMergeResult.Completed

        assertEquals(3, result.folderCount)
        assertEquals(4, result.totalImageCount)
        assertEquals(3, result.copiedCount)
        assertEquals(1, result.failedCount)
        assertEquals(listOf("0001.jpeg" to "2-1", "0002.jpg" to "2-2", "0003.webp" to "10-1"), filesOf(result.outputDirectory!!))
    }
}
