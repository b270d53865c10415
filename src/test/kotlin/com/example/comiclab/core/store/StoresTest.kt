/*
 * Exercises the persistent stores. Favourites, favourite folders, reading history and bookcase
 * directories must each follow a folder renamed on disk once told through their own move call. A
 * stored list that fails to parse must be reported and kept, not overwritten by a later record. A
 * queued progress save must finish and win while another commit holds the write lock, and ebook
 * progress must save, load and follow its folder.
 */
package com.example.comiclab.core.store

import android.content.Context
import android.content.SharedPreferences
import org.robolectric.RuntimeEnvironment
import com.example.comiclab.AppSettings
import com.example.comiclab.ebook.EbookProgress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun favouritesHistoryAndBookcaseFollowAMovedFolder() {
        val old = tmp.newFolder("old")
        val comic = File(old, "a.cbz").apply { writeText("x") }
        val other = tmp.newFile("other.cbz")
        FavoriteComicStore.record(context, comic)
        FavoritePathStore.record(context, old)
        ReadingHistoryStore.record(context, other)
        // comic is recorded last and so heads the history; that order must survive the move.
        ReadingHistoryStore.record(context, comic)
        AppSettings.setBookcaseDirectories(context, listOf(old), false)
        val moved = File(tmp.root, "new")
        // The folder is renamed on disk first, then each store is updated by its own moveDirectory
        // or rename call.
        assert(old.renameTo(moved))

        FavoriteComicStore.moveDirectory(context, old, moved)
        FavoritePathStore.moveDirectory(context, old, moved)
        ReadingHistoryStore.moveDirectory(context, old, moved)
        AppSettings.renameBookcaseDirectory(context, old, moved)

        val movedComic = File(moved, "a.cbz")
        assertEquals(listOf(movedComic), FavoriteComicStore.items(context).map { it.file })
        // The old path must no longer count as a favourite, so the entry is rewritten rather than
        // copied.
        assertFalse(FavoriteComicStore.isFavorite(context, comic))
        assertEquals(listOf(moved), FavoritePathStore.items(context).map { it.directory })
        // other lies outside the moved folder and keeps its path and its place after comic.
        assertEquals(listOf(movedComic, other), ReadingHistoryStore.items(context).map { it.file })
        assertEquals(setOf(moved.absolutePath), AppSettings.bookcaseDirectoryPaths(context))
    }

    @Test
    fun unreadableCollectionIsKeptAndReported() {
        // commit writes at once, so the malformed list is stored before record reads it.
        PrefsGateway.open(context, "reading_history").edit().putString("items", "[{\"path\":\"\"}]").commit()
        ReadingHistoryStore.record(context, tmp.newFile("b.cbz"))
        // Recording on top of an unreadable list must not replace it; items reads as empty
        // instead.
        assertEquals(emptyList<ReadingHistoryStore.Item>(), ReadingHistoryStore.items(context))
        assertThrows(IllegalStateException::class.java) { ReadingHistoryStore.validateReadable(context) }
        // The raw text is left exactly as written, so the unreadable data is not lost.
        assertEquals("[{\"path\":\"\"}]", PrefsGateway.open(context, "reading_history").getString("items", null))
    }

    @Test
    fun progressWrittenAtOnceWhileAnotherWriteCommitsDoesNotDeadlock() {
        val book = tmp.newFile("c.cbz")
        val stored = PrefsGateway.open(context, "reader_prefs")
        val committing = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The same preferences, but commit holds the store's write lock until released.
        val slow = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SharedPreferences::class.java)) { _, method, args ->
            val result = method.invoke(stored, *args.orEmpty())
            // Every call is forwarded to the real preferences; only the editor returned by edit()
            // is wrapped in a second proxy.
            if (method.name != "edit") result
            else Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SharedPreferences.Editor::class.java)) { editor, call, values ->
                if (call.name == "commit") { committing.countDown(); release.await() }
                // Calls that return the real editor, as chained puts do, return the proxy instead,
                // so the later commit still goes through the wrapper.
                call.invoke(result, *values.orEmpty()).let { if (it === result) editor else it }
            }
        } as SharedPreferences
        // The first thread saves position 1 through the slow preferences and stalls inside commit.
        val first = thread(isDaemon = true) { ReaderProgressStore.prepareSave(slow, book, 1, 0).commit() }
        committing.await()
        val second = thread(isDaemon = true) {
            ReaderProgressStore.enqueueSave(context, ReaderProgressStore.readerArchiveKey(book), 2, 0) { it.apply() }
        }
        // The second thread must be seen BLOCKED on the lock before the first is released;
        // otherwise the contention would never be exercised.
        while (second.state != Thread.State.BLOCKED) Thread.sleep(5)
        release.countDown()
        // Both threads are daemons and the joins are bounded at 5 s, so a deadlock shows up as a
        // live thread in the assertion below instead of hanging the run.
        first.join(5_000)
        second.join(5_000)
        assertFalse(first.isAlive || second.isAlive)
        // The later save, position 2, is the one that ends up stored.
        assertEquals(2 to 0, ReaderProgressStore.readPositionAndOffset(context, book))
    }

    @Test
    fun ebookProgressSavesLoadsAndFollowsAMove() {
        val dir = tmp.newFolder("books")
        val book = File(dir, "b.epub").apply { writeText("x") }
        EbookProgressStore.save(context, book, EbookProgress(2, 0.5f), 5)
        assertEquals(EbookProgress(2, 0.5f, 2), EbookProgressStore.load(context, book))
        assertEquals(500, EbookProgressStore.savedSliderProgress(context, book))

        // prepareMove is called before the rename and returns a function to apply afterwards with
        // the new folder.
        val follow = EbookProgressStore.prepareMove(context, dir)!!
        val target = File(tmp.root, "shelf")
        assert(dir.renameTo(target))
        follow(target)

        // After the move no progress is left under the old path.
        assertNull(EbookProgressStore.load(context, book))
        assertEquals(EbookProgress(2, 0.5f, 2), EbookProgressStore.load(context, File(target, "b.epub")))
        // With nothing stored under the old folder, prepareMove returns null.
        assertNull(EbookProgressStore.prepareMove(context, dir))
    }
}
