/*
 * Exercises the NAS mode of MainActivity against a share served by the NasShare helper. Each test
 * saves a share profile, makes it active, switches the main screen to NAS and waits for listings,
 * which are read back as names with ".." for the parent entry. An archive can be read through a
 * cache that the cache-management dialog clears, or downloaded to local storage without replacing
 * an earlier copy. A wrong password must show up as a credentials failure.
 */
package com.example.comiclab.nas

import android.app.AlertDialog
import android.os.Environment
import android.view.View
import android.widget.ListView
import com.example.comiclab.BrowserHost
import com.example.comiclab.MainActivity
import com.example.comiclab.MangaPreviewActivity
import com.example.comiclab.R
import com.example.comiclab.core.nas.NasDirectoryEntry
import com.example.comiclab.core.nas.NasShareArchiveDownloader
import com.example.comiclab.core.nas.NasShareStore
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class NasBrowserTest {
    @get:Rule val temp = TemporaryFolder()
    /**
     * The archive as stored in the share's folder on disk; cached and downloaded copies are
     * compared with its bytes.
     */
    private val source = File("/tmp/comiclab-samba/share/browse/book.cbz")

    /** Opens MainActivity's NAS mode on the active share (saved with [password]) and its "browse" folder. */
    private fun openNasFolder(password: String = NasShare.PASSWORD): Pair<MainActivity, ListView> {
        NasShare.start()
        NasShare.folderWithComic("browse", "book.cbz")
        val app = RuntimeEnvironment.getApplication()
        // All-files access on the temp root is granted before the activity is launched.
        BrowserHost.grantAllFilesAccess(temp.root)
        NasShareStore.setNasEnabled(app, true)
        // rememberPassword = true stores the given password with the profile, so a wrong one is
        // what the browser connects with.
        NasShareStore.save(app, NasShare.profile(), password, rememberPassword = true)
        NasShareStore.setActiveShare(app, "test")
        val activity = BrowserHost.launch().get()
        activity.findViewById<View>(R.id.btnSourceNas).performClick()
        val list = activity.findViewById<ListView>(R.id.listNasFiles)
        // A listing is only awaited with the right password; with any other one the caller waits
        // for the failure dialog instead.
        if (password == NasShare.PASSWORD) {
            NasShare.await("share root") { rows(list).contains("browse") }
            click(list, "browse")
            // The folder has loaded once its first row is the parent entry.
            NasShare.await("folder") { rows(list).firstOrNull() == ".." }
        }
        return activity to list
    }

    /**
     * Maps each adapter item to the text the tests compare: ".." for the parent entry, otherwise
     * its name.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map {
        (list.adapter.getItem(it) as NasDirectoryEntry).let { entry -> if (entry.isParent) ".." else entry.name }
    }

    private fun click(list: ListView, name: String) {
        val position = rows(list).indexOf(name)
        // Builds the row's view and sends an item click for its position, as a tap would.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    @Test
    fun shareFolderIsListedBelowParentRow() {
        val (_, list) = openNasFolder()
        // The parent row comes first, then Sub, then book.cbz.
        assertEquals(listOf("..", "Sub", "book.cbz"), rows(list))
    }

    @Test
    fun archiveIsReadThroughTheCacheWhichCanBeCleared() {
        val (activity, list) = openNasFolder()
        click(list, "book.cbz")
        // Tapping an archive opens a dialog whose read button fetches the archive and then opens
        // the preview.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.btnReadNasArchive).performClick()
        var started: android.content.Intent? = null
        NasShare.await("preview") { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(MangaPreviewActivity::class.java.name, started!!.component!!.className)
        val cached = File(started!!.getStringExtra("file_path")!!)
        // The copy handed to the preview sits under the downloader's cache directory inside the
        // activity's cacheDir and matches the source byte for byte.
        assertTrue(cached.path.startsWith(NasShareArchiveDownloader.cacheDirectory(activity.cacheDir).path))
        assertArrayEquals(source.readBytes(), cached.readBytes())

        activity.findViewById<View>(R.id.btnNasCacheManagement).performClick()
        NasShare.await("cache list") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The positive button confirms clearing the cache.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        NasShare.await("cache cleared") { !cached.exists() }
        assertEquals(0, NasShareArchiveDownloader.cacheSummary(activity.cacheDir).fileCount)
    }

    @Test
    fun archiveIsDownloadedLocallyWithoutOverwriting() {
        val (_, list) = openNasFolder()
        val folder = File(Environment.getExternalStorageDirectory(), NasShareStore.DEFAULT_DOWNLOAD_PATH)
        // Downloads twice; after round n the count of names not starting with a dot must reach n +
        // 1.
        repeat(2) {
            click(list, "book.cbz")
            ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.btnDownloadNasArchiveToLocal).performClick()
            NasShare.await("download") { folder.list()?.count { name -> !name.startsWith(".") } == it + 1 }
        }
        // The second download gets the suffixed name instead of replacing book.cbz, and in the end
        // only the two finished files remain.
        NasShare.await("no partial file") { folder.list()!!.sorted() == listOf("book (1).cbz", "book.cbz") }
        assertArrayEquals(source.readBytes(), File(folder, "book (1).cbz").readBytes())
    }

    @Test
    fun wrongPasswordIsShownAsCredentialsFailure() {
        val (activity, _) = openNasFolder(password = "wrong")
        val title = activity.getString(R.string.nas_failure_title)
        // The failure dialog is recognised by its title.
        NasShare.await("failure dialog") {
            ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == title } == true
        }
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(message, message.startsWith(activity.getString(R.string.nas_failure_credentials)))
        // The message begins with the credentials text and includes the status name reported by
        // the server.
        assertTrue(message, message.contains("STATUS_LOGON_FAILURE"))
    }
}
