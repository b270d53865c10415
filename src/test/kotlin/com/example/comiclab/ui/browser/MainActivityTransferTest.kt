/*
 * Checks the browser's copy, cut and paste flow on two temporary folders under the driver's root.
 * Each test long-presses a row to get the item dialog, picks copy or cut, opens the destination
 * and taps paste. It then waits for the exact toast before checking the disk. One test also checks
 * that a comic's favourite mark and saved reading position follow it when its folder is moved.
 */
package com.example.comiclab.ui.browser

import com.example.comiclab.R
import com.example.comiclab.core.settings.ComicLabMangaProgress
import com.example.comiclab.core.store.FavoriteComicStore
import com.example.comiclab.core.store.ReaderProgressStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTransferTest {
    private val screen = MainScreenDriver()
    private val source = File(screen.root, "src").apply { mkdirs() }
    private val destination = File(screen.root, "dst").apply { mkdirs() }

    @Test
    fun copiesAFile() {
        File(source, "a.cbz").writeText("A")
        screen.open(source)
        screen.longPress("a.cbz")
        screen.tapInDialog(R.id.btnCopyFile)
        screen.open(destination)
        screen.tap(R.id.btnPasteFile)
        screen.waitForToast("File copied")
        assertEquals("A", File(destination, "a.cbz").readText())
        // A copy leaves the source file in place.
        assertTrue(File(source, "a.cbz").isFile)
    }

    @Test
    fun cutFolderTakesItsFavouriteAndProgressAlong() {
        val comic = File(source, "series/v1.cbz").apply { parentFile!!.mkdirs(); writeText("V") }
        // The favourite and position 7 are recorded under the source path; the asserts below look
        // them up under the moved path.
        FavoriteComicStore.record(screen.activity, comic)
        ReaderProgressStore.restoreReadingProgress(screen.activity, comic, ComicLabMangaProgress(comic.absolutePath, 7, 0))
        screen.open(source)
        screen.longPress("series")
        screen.tapInDialog(R.id.btnCutDirectory)
        screen.open(destination)
        screen.tap(R.id.btnPasteFile)
        screen.waitForToast("Folder moved")
        val moved = File(destination, "series/v1.cbz")
        assertTrue(moved.isFile)
        assertFalse(File(source, "series").exists())
        assertTrue(FavoriteComicStore.isFavorite(screen.activity, moved))
        assertEquals(7, ReaderProgressStore.savedReadingProgress(screen.activity, moved)?.position)
    }

    @Test
    fun aClashOpensTheRenameDialog() {
        File(source, "a.cbz").writeText("new")
        File(destination, "a.cbz").writeText("old")
        screen.open(source)
        screen.longPress("a.cbz")
        screen.tapInDialog(R.id.btnCutFile)
        screen.open(destination)
        screen.tap(R.id.btnPasteFile)
        // Pasting onto an existing name shows a dialog. Accepting it keeps the old file and stores
        // the new one as "a (1).cbz".
        screen.confirmDialog()
        screen.waitForToast("File moved")
        assertEquals("old", File(destination, "a.cbz").readText())
        assertEquals("new", File(destination, "a (1).cbz").readText())
        assertFalse(File(source, "a.cbz").exists())
    }

    @Test
    fun aFolderIsNotPastedIntoItself() {
        File(source, "series/inner").mkdirs()
        screen.open(source)
        screen.longPress("series")
        screen.tapInDialog(R.id.btnCopyDirectory)
        screen.open(File(source, "series"))
        // Counting the shown dialogs before pasting lets the test prove that the refusal opens
        // none.
        val dialogs = ShadowDialog.getShownDialogs().size
        screen.tap(R.id.btnPasteFile)
        screen.waitForToast("A folder cannot be pasted into itself")
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        // The folder still holds only its own subfolder, so nothing was copied into it.
        assertEquals(listOf("inner"), File(source, "series").list()!!.toList())
    }
}
