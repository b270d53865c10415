/*
 * Drives MainActivity's file browser under Robolectric against a storage tree that is rebuilt in a
 * temporary folder before each test. Each test calls start(), which points storage and the
 * all-files grant at that tree, launches the activity and polls until the path field shows the
 * root, so the first listing is loaded. From there, tests click rows, menus and side panels
 * through BrowserHost and poll again, because listing, sorting, searching and cache sweeping can
 * finish on posted or background work. History and favourite stores are seeded and read through
 * the application context.
 */
package com.example.comiclab

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.comiclab.core.store.FavoriteComicStore
import com.example.comiclab.core.store.FavoritePathStore
import com.example.comiclab.core.store.ReadingHistoryStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Set in makeStorage, which JUnit runs before each test, so start() and every helper can rely
     * on it.
     */
    private lateinit var root: File
    /**
     * A getter, so each use fetches the application Robolectric currently provides instead of one
     * captured when the class was built.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun makeStorage() {
        // The tree is an empty folder alpha, a folder Zeta holding inner.cbz, and top-level b.cbz
        // and a.cbz. b is written before a, so the a-then-b order asserted later comes from the
        // browser's sorting, not from creation order.
        root = folder.newFolder("storage")
        File(root, "alpha").mkdirs()
        BrowserHost.writeComic(File(root, "Zeta/inner.cbz"))
        BrowserHost.writeComic(File(root, "b.cbz"))
        BrowserHost.writeComic(File(root, "a.cbz"))
    }

    /**
     * Access is granted before launch so the root and permission are in place when the activity
     * first reads storage. The wait then holds every test back until that first folder is shown.
     */
    private fun start(): MainActivity {
        BrowserHost.grantAllFilesAccess(root)
        return BrowserHost.launch().get().also { awaitFolder(it, root) }
    }

    /**
     * The path field is the signal that a folder has loaded. It is compared as text with
     * File.path, so a differently spelled path to the same folder would never match and the wait
     * would time out.
     */
    private fun awaitFolder(activity: MainActivity, directory: File) =
        BrowserHost.waitUntil { activity.findViewById<EditText>(R.id.etPath).text.toString() == directory.path }

    @Test
    fun opensAFolderAndGoesBackKeepingFoldersFirst() {
        val activity = start()
        // Folders come before files, and each group is ordered by name ignoring case. So alpha
        // precedes Zeta, although 'Z' (90) sorts before 'a' (97) in plain character order. The
        // root has no '..' row.
        assertEquals(listOf("alpha", "Zeta", "a.cbz", "b.cbz"), BrowserHost.rowNames(activity))
        BrowserHost.clickRow(activity, "Zeta")
        awaitFolder(activity, File(root, "Zeta"))
        // Inside a subfolder, the parent row comes first.
        assertEquals(listOf("..", "inner.cbz"), BrowserHost.rowNames(activity))
        activity.findViewById<View>(R.id.btnBack).performClick()
        awaitFolder(activity, root)
        assertEquals(listOf("alpha", "Zeta", "a.cbz", "b.cbz"), BrowserHost.rowNames(activity))
    }

    @Test
    fun sortMenuReordersTheList() {
        val activity = start()
        // The sort choices open in a popup window, which is read back as the shadow application's
        // latest popup.
        activity.findViewById<View>(R.id.btnSort).performClick()
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        menu.findViewWithText(activity.getString(R.string.sort_by_name_desc)).performClick()
        // Sorting by name descending still keeps folders first: Zeta before alpha, then b.cbz
        // before a.cbz. The result is polled because the list may refresh after the click returns.
        BrowserHost.waitUntil { BrowserHost.rowNames(activity) == listOf("Zeta", "alpha", "b.cbz", "a.cbz") }
    }

    @Test
    fun searchFindsAFileByName() {
        val activity = start()
        activity.findViewById<View>(R.id.btnSearch).performClick()
        // The search button starts SearchActivity for the current folder. Robolectric only records
        // the intent, so the test builds the activity from it.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(root.path, intent.getStringExtra("search_root_path"))
        val search = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        // An upper-case keyword is matched against the lower-case inner.cbz, which lies one folder
        // down in Zeta. The single result shows that matching ignores case and reaches into
        // subfolders.
        search.findViewById<EditText>(R.id.inputSearchKeyword).setText("INNER")
        search.findViewById<View>(R.id.btnRunSearch).performClick()
        val results = search.findViewById<ListView>(R.id.listSearchResults)
        BrowserHost.waitUntil { results.adapter.count == 1 }
        // Result rows hold File objects.
        assertEquals(File(root, "Zeta/inner.cbz"), results.adapter.getItem(0))
    }

    @Test
    fun sidePanelsListAndClearHistoryAndFavourites() {
        // One entry per store is seeded before launch, so each panel opens with content.
        ReadingHistoryStore.record(context, File(root, "a.cbz"))
        FavoriteComicStore.record(context, File(root, "b.cbz"))
        FavoritePathStore.record(context, File(root, "alpha"))
        val activity = start()
        // Each triple is a panel's open button, its list and its clear button. The same open,
        // clear, confirm and check steps run for all three panels.
        listOf(
            Triple(R.id.btnReadingHistory, R.id.listReadingHistory, R.id.btnClearReadingHistory),
            Triple(R.id.btnFavoritePaths, R.id.listFavoritePaths, R.id.btnClearFavoritePaths),
            Triple(R.id.btnFavoriteComics, R.id.listFavoriteComics, R.id.btnClearFavoriteComics)
        ).forEach { (button, list, clear) ->
            activity.findViewById<View>(button).performClick()
            val panel = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
            assertTrue(panel.findViewById<RecyclerView>(list).adapter!!.itemCount > 0)
            panel.findViewById<View>(clear).performClick()
            (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The condition is already true after one idle of the main looper, so this only runs
            // pending main-thread work once before the count is checked.
            BrowserHost.waitUntil { true }
            assertEquals(0, panel.findViewById<RecyclerView>(list).adapter!!.itemCount)
        }
        // Clearing must empty the stores themselves, not only the lists on screen.
        assertTrue(ReadingHistoryStore.items(context).isEmpty())
        assertTrue(FavoritePathStore.items(context).isEmpty())
        assertTrue(FavoriteComicStore.items(context).isEmpty())
    }

    @Test
    fun bookcaseFolderShowsACoverPerSubfolder() {
        val shelf = File(root, "Shelf")
        BrowserHost.writeComic(File(shelf, "Vol 1/one.cbz"))
        BrowserHost.writeComic(File(shelf, "Vol 2/two.cbz"))
        val activity = start()
        // Marks Shelf as a bookcase folder from its long-press action sheet; the setting keeps the
        // folder's absolute path.
        BrowserHost.tapRowAction(activity, "Shelf", R.id.btnBookcaseDirectoryAction)
        assertEquals(setOf(shelf.absolutePath), AppSettings.bookcaseDirectoryPaths(context))
        val list = activity.findViewById<ListView>(R.id.listFiles)
        // A ListView holds views only for visible rows, so the child index is the row position
        // minus the first visible position.
        val row = list.getChildAt(BrowserHost.rowNames(activity).indexOf("Shelf") - list.firstVisiblePosition)
        val strip = row.findViewById<RecyclerView>(R.id.collectionCoverList)
        assertEquals(View.VISIBLE, strip.visibility)
        // There is one cover per subfolder: Vol 1 and Vol 2.
        assertEquals(2, strip.adapter!!.itemCount)
        assertEquals("Shelf", row.findViewById<TextView>(R.id.tvName).text.toString())
    }

    @Test
    fun comicFavouredFromItsActionSheetShowsInTheFavouritesPanel() {
        val activity = start()
        // A favourite added from the row's action sheet must reach both the panel's list and the
        // store.
        BrowserHost.tapRowAction(activity, "a.cbz", R.id.btnFavoriteComicAction)
        activity.findViewById<View>(R.id.btnFavoriteComics).performClick()
        val panel = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        assertEquals(1, panel.findViewById<RecyclerView>(R.id.listFavoriteComics).adapter!!.itemCount)
        assertEquals(listOf(File(root, "a.cbz")), FavoriteComicStore.items(context).map { it.file })
    }

    @Test
    fun stalePreparedReaderCacheIsSweptAtStart() {
        val caches = MangaReaderActivity.preparedCacheRoot(context)
        val fresh = File(caches, "fresh").apply { mkdirs() }
        val stale = File(caches, "stale").apply { mkdirs(); File(this, "0.png").writeText("page") }
        // This moves the stale folder's modified time two days back: 2 × 24 × 60 × 60 × 1000 =
        // 172,800,000 ms. The fresh folder keeps the current time.
        stale.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L)
        start()
        // The sweep runs after start without blocking launch, so its result is polled. The fresh
        // folder must survive it.
        BrowserHost.waitUntil { !stale.exists() }
        assertTrue(fresh.isDirectory)
    }

    @Test
    fun tappingAComicOpensItsPreview() {
        val activity = start()
        // Tapping a comic opens its preview, not the reader, and passes the absolute path in
        // file_path.
        BrowserHost.clickRow(activity, "a.cbz")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MangaPreviewActivity::class.java.name, intent.component?.className)
        assertEquals(File(root, "a.cbz").absolutePath, intent.getStringExtra("file_path"))
    }
}

/**
 * Finds the one view whose text matches. TextView matches by case-insensitive substring, so
 * single() throws when nothing matches and also when a second label contains the same text.
 */
private fun View.findViewWithText(text: String): View {
    val found = ArrayList<View>()
    findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    return found.single()
}
