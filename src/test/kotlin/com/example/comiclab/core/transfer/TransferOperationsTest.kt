/*
 * Tests the file and directory transfer helpers. Copy and move never overwrite an existing target:
 * they report TARGET_EXISTS, and suggestedName offers a free "name (n)" variant. Directory
 * transfers also refuse a destination inside the source, check new folder names, and must
 * reproduce the whole tree in the destination without leaving any other entries there.
 */
package com.example.comiclab.core.transfer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class TransferOperationsTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * Maps each regular file under root to its relative path and its text, so two trees compare by
     * paths and contents; empty folders are left out.
     */
    private fun tree(root: File) = root.walkTopDown().filter { it.isFile }
        .associate { it.relativeTo(root).path to it.readText() }

    @Test
    fun fileCopyAndMoveNeverReplaceAClash() {
        val source = temp.newFolder("src").resolve("a.cbz").apply { writeText("new") }
        val destination = temp.newFolder("dst")
        val clash = destination.resolve("a.cbz").apply { writeText("old") }

        // clash is the full target path; TARGET_EXISTS with the old text still in place shows
        // nothing was written.
        assertEquals(FileTransferOperations.Result.TARGET_EXISTS, FileTransferOperations.transfer(source, clash, move = false) {})
        assertEquals("old", clash.readText())
        // a.cbz is taken in destination, so the first free variant is expected: a (1).cbz.
        val name = FileTransferOperations.suggestedName("a.cbz", destination)
        assertEquals("a (1).cbz", name)
        // targetFileName takes the original name and the typed name: spaces around it are trimmed,
        // and a blank name or one holding a path separator gives null.
        assertEquals("b.cbz", FileTransferOperations.targetFileName("a.cbz", " b "))
        assertNull(FileTransferOperations.targetFileName("a.cbz", "  "))
        assertNull(FileTransferOperations.targetFileName("a.cbz", "x/y"))

        val progress = mutableListOf<FileOperationProgress>()
        assertEquals(FileTransferOperations.Result.SUCCESS, FileTransferOperations.transfer(source, destination.resolve(name), move = false) { progress += it })
        assertEquals("new", destination.resolve(name).readText())
        assertTrue(source.isFile)
        // The last COPYING report must show 3 bytes, the length of "new".
        assertEquals(3L, progress.last { it.stage == FileOperationProgress.Stage.COPYING }.copiedBytes)

        assertEquals(FileTransferOperations.Result.SUCCESS, FileTransferOperations.transfer(source, destination.resolve("c.cbz"), move = true) {})
        assertFalse(source.exists())
        // The move removed the source; the destination holds the untouched clash, the copy and the
        // moved file.
        assertEquals(setOf("a.cbz", "a (1).cbz", "c.cbz"), destination.list()!!.toSet())
    }

    @Test
    fun folderPasteIntoItselfIsRefused() {
        val source = temp.newFolder("comics")
        val inside = File(source, "vol1").apply { mkdirs() }
        val sibling = temp.newFolder("comics2")
        // A folder counts as inside itself and inside any of its parents; comics2 only shares a
        // name prefix with comics, so it does not count.
        assertTrue(DirectoryTransferOperations.isDestinationInsideSource(source, source))
        assertTrue(DirectoryTransferOperations.isDestinationInsideSource(source, inside))
        assertFalse(DirectoryTransferOperations.isDestinationInsideSource(source, sibling))
        assertEquals(
            DirectoryTransferOperations.Result.DESTINATION_INSIDE_SOURCE,
            DirectoryTransferOperations.transfer(source, inside, "comics", move = true) {}
        )
        // After the refused move the source and its contents are as they were.
        assertEquals(listOf("vol1"), source.list()!!.toList())
        assertTrue(inside.list()!!.isEmpty())
        // A name starting with a dot and a blank name are refused with different results.
        assertEquals(DirectoryTransferOperations.CreateDirectoryResult.HIDDEN_NAME, DirectoryTransferOperations.directoryNameError(".x"))
        assertEquals(DirectoryTransferOperations.CreateDirectoryResult.EMPTY_NAME, DirectoryTransferOperations.directoryNameError(" "))
    }

    @Test
    fun folderCopyAndMovePublishEveryFile() {
        val source = temp.newFolder("series")
        source.resolve("a.cbz").writeText("A")
        source.resolve("sub/deeper").mkdirs()
        source.resolve("sub/b.cbz").writeText("BB")
        source.resolve("sub/deeper/c.cbz").writeText("CCC")
        val expected = tree(source)
        val destination = temp.newFolder("dst")
        // Creating series in advance makes the first copy clash.
        destination.resolve("series").mkdirs()

        assertEquals(DirectoryTransferOperations.Result.TARGET_EXISTS, DirectoryTransferOperations.transfer(source, destination, "series", move = false) {})
        assertEquals("series (1)", DirectoryTransferOperations.suggestedName("series", destination))
        // transfer takes the destination parent and the new folder name separately.
        assertEquals(DirectoryTransferOperations.Result.SUCCESS, DirectoryTransferOperations.transfer(source, destination, "series (1)", move = false) {})
        assertEquals(expected, tree(destination.resolve("series (1)")))
        // The copy leaves the source tree unchanged.
        assertEquals(expected, tree(source))
        // Nothing but the two folders: no staging folder is left behind.
        assertEquals(setOf("series", "series (1)"), destination.list()!!.toSet())

        // With move = true the source folder is gone and its tree appears under moved.
        assertEquals(DirectoryTransferOperations.Result.SUCCESS, DirectoryTransferOperations.transfer(source, destination, "moved", move = true) {})
        assertFalse(source.exists())
        assertEquals(expected, tree(destination.resolve("moved")))
    }
}
