/*
 * Tests configuration export and import against the app's stores and settings. Export collects
 * favourites, history, manga and ebook progress and settings, and an encode/decode round trip must
 * give back an equal value. Import runs through the process-wide coordinator, whose result reaches
 * a listener only while the main looper is pumped. Imports merge rather than replace: progress
 * already stored is kept, entries for a missing file or an empty path are not applied, and a
 * malformed document is refused with a fixed message and leaves the favourites empty.
 */
package com.example.comiclab.core.settings

import android.content.Context
import android.net.Uri
import android.os.Looper
import com.example.comiclab.AppSettings
import com.example.comiclab.ConfigurationImportCoordinator
import com.example.comiclab.ProcessConfigurationImportCoordinator
import com.example.comiclab.core.store.EbookProgressStore
import com.example.comiclab.core.store.FavoriteComicStore
import com.example.comiclab.core.store.ReaderProgressStore
import com.example.comiclab.core.store.ReadingHistoryStore
import com.example.comiclab.ebook.EbookProgress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Writes a ZIP holding one 8-byte 001.png entry, so the file exists on disk and is a readable
     * archive.
     */
    private fun comic(name: String) = tmp.newFile(name).apply {
        ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("001.png")); it.write(ByteArray(8)) }
    }

    /** Runs one import through the process-wide coordinator and returns what the listener heard. */
    private fun import(json: String): Any {
        // A new temp file on each call, so several imports in one test never share a file.
        val file = tmp.newFile().apply { writeText(json) }
        var outcome: Any? = null
        // Whichever callback fires stores its value, the summary or the error, and that ends the
        // wait below.
        val listener = object : ConfigurationImportCoordinator.Listener {
            override fun onConfigurationImported(summary: ComicLabConfigurationImportSummary) { outcome = summary }
            override fun onConfigurationImportFailed(error: Throwable) { outcome = error }
        }
        ProcessConfigurationImportCoordinator.addListener(listener)
        try {
            // start must return true for the run to begin; this is Kotlin's assert, which is only
            // checked when JVM assertions are enabled.
            assert(ProcessConfigurationImportCoordinator.start(context, Uri.fromFile(file)))
            // Polls for up to 20 s, idling the main looper every 20 ms so callbacks posted there
            // can reach the listener; on a timeout outcome stays null and the !! below throws.
            val deadline = System.currentTimeMillis() + 20_000
            while (outcome == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        } finally {
            // Removed in finally, so a failed or timed-out run leaves no listener on the shared
            // coordinator for later tests.
            ProcessConfigurationImportCoordinator.removeListener(listener)
        }
        return outcome!!
    }

    @Test
    fun exportDecodesBackIntoTheSameConfiguration() {
        val manga = comic("a.cbz")
        val book = tmp.newFile("b.epub")
        FavoriteComicStore.record(context, manga)
        ReadingHistoryStore.record(context, book)
        ReaderProgressStore.restoreReadingProgress(context, manga, ComicLabMangaProgress(manga.path, 4, 10, 6, 20))
        EbookProgressStore.save(context, book, EbookProgress(1, 0.25f), 8)
        AppSettings.setBookcaseDirectories(context, listOf(tmp.root), false)
        AppSettings.setReadingDirection(context, "left_to_right")
        AppSettings.setEnhancementScale(context, 3)

        // Both progress records made above must be in the export before the round trip is
        // compared.
        val exported = ComicLabConfigurationStore.export(context)
        assertEquals(1, exported.mangaReadingProgress.size)
        assertEquals(1, exported.ebookReadingProgress.size)
        assertEquals(ComicLabConfigurationDecodeResult(exported, 0), ComicLabConfigurationJson.decode(ComicLabConfigurationJson.encode(exported)))
    }

    @Test
    fun importMergesWithoutOverwritingProgressAndCountsSkipped() {
        val started = comic("started.cbz")
        val fresh = comic("fresh.cbz")
        // started has position 3 before the import runs.
        ReaderProgressStore.restoreReadingProgress(context, started, ComicLabMangaProgress(started.path, 3, 0))
        fun progress(file: File, position: Int) = JSONObject().put("path", file.path).put("position", position).put("offset", 0)
        // The document holds two favourites (fresh, and gone.cbz, which does not exist), one
        // history entry with an empty path, progress 9 for started and 4 for fresh, and one app
        // setting.
        val json = JSONObject().put("version", 1)
            .put("favoriteComics", JSONArray()
                .put(JSONObject().put("path", fresh.path).put("addedAt", 1).put("fileSize", 1).put("modifiedAt", 1))
                .put(JSONObject().put("path", File(tmp.root, "gone.cbz").path).put("addedAt", 1).put("fileSize", 1).put("modifiedAt", 1)))
            .put("readingHistory", JSONArray().put(JSONObject().put("path", "")))
            .put("mangaReadingProgress", JSONArray().put(progress(started, 9)).put(progress(fresh, 4)))
            .put("appSettings", JSONObject().put("readingDirection", "left_to_right"))

        // Two list entries are applied (fresh's favourite and progress) and three are not
        // (gone.cbz, the empty path and started's progress); these are the 2 and 3 expected in the
        // summary.
        assertEquals(ComicLabConfigurationImportSummary(2, 3, 1), import(json.toString()))
        // The imported position 9 does not replace the 3 already stored.
        assertEquals(3 to 0, ReaderProgressStore.readPositionAndOffset(context, started))
        assertEquals(4 to 0, ReaderProgressStore.readPositionAndOffset(context, fresh))
        assertEquals(listOf(fresh), FavoriteComicStore.items(context).map { it.file })
        assertEquals("left_to_right", AppSettings.getReadingDirection(context))
    }

    @Test
    fun badJsonFileIsRefused() {
        // A refused import arrives as the Throwable passed to onConfigurationImportFailed.
        val error = import("{ not a configuration") as Throwable
        assertEquals(ComicLabConfigurationJson.INVALID_DOCUMENT_MESSAGE, error.message)
        // Nothing was stored before the document was rejected.
        assertEquals(emptyList<Any>(), FavoriteComicStore.items(context))
    }
}
