/*
 * Runs the browser's organise actions on a temporary comics folder and checks what each one writes
 * beside its input. Each test fills the folder, opens it through the screen driver and picks an
 * action from the classify button's popup menu. It then waits for the toast or dialog that the
 * background job posts. Finally it inspects the one output entry whose name starts with the
 * action's prefix.
 */
package com.example.comiclab.ui.browser

import com.example.comiclab.R
import com.example.comiclab.ui.browser.organize.ComicOrganizeController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityOrganizeTest {
    private val screen = MainScreenDriver()
    private val folder = File(screen.root, "comics").apply { mkdirs() }

    private fun runFromMenu(title: Int) {
        screen.open(folder)
        screen.tap(R.id.btnClassify)
        screen.tapMenuRow(screen.activity.getString(title))
    }

    /**
     * single throws when no entry carries the prefix, or more than one does, so each action must
     * produce exactly one output.
     */
    private fun output(prefix: String) = folder.listFiles()!!.single { it.name.startsWith(prefix) }

    @Test
    fun classifiesComicsByStartMarker() {
        File(folder, "[Circle] One.cbz").writeText("1")
        // The first marker of each name decides its folder: "[Circle] One" goes to Circle and
        // "(C99) [Circle] Two" goes to C99, giving two folders.
        File(folder, "(C99) [Circle] Two.cbz").writeText("2")
        runFromMenu(R.string.classify_comics)
        screen.confirmDialog()
        // This is a lambda so the listing is redone after the job has created the folder.
        val result = { folder.listFiles()!!.singleOrNull { it.name.startsWith("ComicLab_classified_") } }
        screen.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Copied 2 of 2") == true }
        assertEquals("Copied 2 of 2 comics (0 failed) into ${result()!!.name}", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("C99", "Circle"), result()!!.list()!!.sorted())
    }

    @Test
    fun writesTheSimilarFolderNamesReport() {
        File(folder, "One Piece").mkdirs()
        // The two names differ only in case and separator; the report rates them 100% alike
        // against an 80% threshold.
        File(folder, "one_piece").mkdirs()
        runFromMenu(R.string.language_menu_find_similar_directories)
        screen.waitUntil { ShadowToast.getTextOfLatestToast()?.endsWith("1 similar pairs") == true }
        val report = output("ComicLab_similar_directories_").readText()
        assertTrue(report, report.contains("#1 — 100% alike\nA: One Piece\n"))
        assertTrue(report, report.contains("Rule: names at least 80% alike"))
    }

    @Test
    fun mergesTheComicsIntoOneImageFolder() {
        // Each archive holds one entry whose bytes are the archive's own name, so an output file's
        // content shows which archive it came from.
        listOf("v2.cbz" to "b.png", "v10.cbz" to "a.jpg").forEach { (name, entry) ->
            ZipOutputStream(File(folder, name).outputStream()).use { it.putNextEntry(ZipEntry(entry)); it.write(name.toByteArray()) }
        }
        // This file is not a zip, so it is listed as unreadable and not counted among the images.
        File(folder, "bad.cbz").writeText("x")
        runFromMenu(ComicOrganizeController.MENU_TITLE_MERGE_COMICS_NON_RECURSIVE)
        val details = { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.toString().orEmpty() }
        screen.waitUntil { details().contains("Unreadable") }
        val merged = output("ComicLab_merged_")
        assertEquals("Merged 2 of 2 images (0 failed) into ${merged.name}\n\nUnreadable archives (1):\nbad.cbz", details())
        // v2 comes before v10, which is numeric order rather than plain text order. Pages are
        // renumbered with four digits and keep their extensions.
        assertEquals(listOf("0001.png", "0002.jpg"), merged.list()!!.sorted())
        assertEquals("v10.cbz", File(merged, "0002.jpg").readText())
    }

    @Test
    fun mergesSubfolderImages() {
        File(folder, "ch2").mkdirs(); File(folder, "ch2/p.png").writeText("2")
        // The same numeric order applies to folders: ch2's image becomes 0001.png and ch10's
        // becomes 0002.jpg.
        File(folder, "ch10").mkdirs(); File(folder, "ch10/p.jpg").writeText("10")
        runFromMenu(ComicOrganizeController.MENU_TITLE_MERGE_FILES_NON_RECURSIVE)
        screen.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Merged 2 of 2 images") == true }
        val merged = output("ComicLab_file_merged_")
        assertEquals(listOf("0001.png" to "2", "0002.jpg" to "10"), merged.listFiles()!!.sortedBy { it.name }.map { it.name to it.readText() })
    }
}
