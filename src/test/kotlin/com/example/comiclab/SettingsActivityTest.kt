/*
 * Tests the settings screen under Robolectric and only through its UI. `launch` opens it at a
 * named section through `EXTRA_SECTION`. `pick` stands in for the system file picker by clicking a
 * button and returning a file `Uri` as the activity result. `awaitToast` and the update-check
 * helper idle the main looper and poll until background work shows a toast or dialog. The store
 * objects are written before an action and read back after it, so each test checks what actually
 * persisted.
 */
package com.example.comiclab

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import com.example.comiclab.core.diagnostics.PdfReaderDiagnostics
import com.example.comiclab.core.reader.translation.TranslationModels
import com.example.comiclab.core.reader.translation.TranslationTestFixture
import com.example.comiclab.core.store.FavoriteComicStore
import com.example.comiclab.core.store.ReaderProgressStore
import com.example.comiclab.core.store.ReadingHistoryStore
import com.example.comiclab.stubs.ReleaseApiStub
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * Each test gets a fresh folder, which JUnit deletes afterwards, so exported files and fake
     * comics never leak between tests.
     */
    @get:Rule val temp = TemporaryFolder()

    /**
     * `setup()` drives the activity through create, start and resume, so its views exist before a
     * test clicks them; a null section still goes into the intent as a null extra.
     */
    private fun launch(section: String? = null): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java,
            Intent().putExtra(SettingsActivity.EXTRA_SECTION, section)).setup().get()

    /**
     * The click must start an activity for result; if it started nothing,
     * `nextStartedActivityForResult` is null and the test fails on the next line rather than
     * hanging.
     */
    private fun pick(activity: SettingsActivity, button: Int, uri: Uri) {
        activity.findViewById<Button>(button).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        // Delivers `RESULT_OK` with the chosen `Uri` as data for the same request intent, exactly
        // as if the user had picked that file.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Polls up to 100 times, sleeping 50 ms between tries, so it waits roughly five seconds;
     * idling the main looper first runs callbacks posted from worker threads, which is where the
     * toast appears. It returns any latest toast, so callers must call `ShadowToast.reset()`
     * between steps or they get the previous message back.
     */
    private fun awaitToast(): String {
        repeat(100) {
            ShadowLooper.idleMainLooper()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(50)
        }
        error("no message shown")
    }

    @Test
    fun settingsOpenFromTheMainScreenAndTheDirectionChosenIsReadBack() {
        // Storage access is granted on an empty folder before the main screen launches, so the
        // launch does not depend on the machine's files.
        BrowserHost.grantAllFilesAccess(temp.newFolder("storage"))
        val main = BrowserHost.launch().get()
        main.findViewById<Button>(R.id.btnSettings).performClick()
        // The settings screen is built from the intent the main screen actually fired, so any
        // extras that button adds reach the activity under test.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component?.className)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, started).setup().get()
        activity.findViewById<TextView>(R.id.radioRightToLeft).performClick()
        // The click alone must persist the choice; nothing else runs between it and the read.
        assertEquals("right_to_left", AppSettings.getReadingDirection(activity))
    }

    @Test
    fun exportThenImportIntoCleanAppRestoresFavouritesHistoryAndProgress() {
        // A one-entry CBZ holding a single byte is enough for the stores, which are keyed by the
        // file.
        val comic = temp.newFile("book.cbz").apply {
            ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry("001.png")); it.write(1) }
        }
        val activity = launch("configuration")
        FavoriteComicStore.record(activity, comic)
        ReadingHistoryStore.record(activity, comic)
        // Progress is saved as position 4 of 9 and committed, so the export sees it.
        ReaderProgressStore.prepareSave(activity, comic, position = 4, offset = 0, totalCount = 9).commit()
        val exported = File(temp.root, "configuration.json")
        pick(activity, R.id.btnExportConfiguration, Uri.fromFile(exported))
        assertEquals(activity.getString(R.string.configuration_exported), awaitToast())

        // Without this reset, `awaitToast` would immediately return the export message again.
        ShadowToast.reset()
        // The three stores are emptied so that only the import can bring the entries back.
        FavoriteComicStore.clear(activity)
        ReadingHistoryStore.clear(activity)
        ReaderProgressStore.clearSavedReadingProgress(activity, comic)
        pick(activity, R.id.btnImportConfiguration, Uri.fromFile(exported))
        // Only the prefix is pinned; the rest of the message is not checked.
        assertTrue(awaitToast().startsWith("Imported"))
        assertTrue(FavoriteComicStore.isFavorite(activity, comic))
        assertEquals(comic, ReadingHistoryStore.items(activity).single().file)
        assertEquals(4, ReaderProgressStore.savedReadingProgress(activity, comic)?.position)
    }

    @Test
    fun malformedImportShowsTheFailure() {
        val activity = launch("configuration")
        // A truncated object, so parsing fails and the error must surface as a toast rather than
        // an exception.
        val bad = temp.newFile("bad.json").apply { writeText("{not json") }
        pick(activity, R.id.btnImportConfiguration, Uri.fromFile(bad))
        assertTrue(awaitToast().startsWith("Import failed"))
    }

    @Test
    fun updateCheckTellsNewerReleaseFromSameVersion() {
        // The stub serves this tag as the latest release; `use` closes it even when an assertion
        // fails.
        ReleaseApiStub("V1.1.7.0101").use { stub ->
            val activity = launch("about")
            // Polls up to 200 × 50 ms for a showing dialog, then dismisses it before returning its
            // title, so the second `check()` cannot pick up the first dialog through the
            // `isShowing` filter.
            fun check(): String {
                activity.findViewById<Button>(R.id.btnCheckUpdates).performClick()
                repeat(200) {
                    ShadowLooper.idleMainLooper()
                    ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { dialog ->
                        dialog.dismiss()
                        return shadowOf(dialog).title.toString()
                    }
                    Thread.sleep(50)
                }
                error("no dialog")
            }
            // The test expects `V1.1.7.0101` to be treated as newer than the build's version,
            // which yields the view-release title.
            assertEquals(activity.getString(R.string.update_view_release), check())
            // An identical tag must give the plain check title instead.
            stub.tag = BuildConfig.VERSION_NAME
            assertEquals(activity.getString(R.string.update_check_title), check())
        }
    }

    @Test
    fun diagnosticsSectionShowsTheLatestPdfSession() {
        // The session is begun before the activity exists and persisted after launch; the text is
        // then read with no looper idling in between.
        val session = PdfReaderDiagnostics.begin(temp.newFile("doc.pdf"))
        val activity = launch("diagnostics")
        PdfReaderDiagnostics.persist(activity, session)
        val flipper = activity.findViewById<android.widget.ViewFlipper>(R.id.settingsSectionFlipper)
        // Reads the first child of whichever page the flipper shows, that is, the diagnostics
        // section that `launch` selected.
        val text = ((flipper.currentView as android.view.ViewGroup).getChildAt(0) as TextView).text
        assertNotNull(text)
        assertTrue(text.contains("doc.pdf"))
    }

    @Test
    fun modelPackageImportedThroughTheButtonIsVerifiedAndAnInvalidOneRefused() {
        val activity = launch("auto_translation")
        val enabled = activity.findViewById<android.widget.Switch>(R.id.switchTranslationEnabled)
        enabled.performClick()
        // With no models installed, the switch must refuse to turn on, and the toast is shown
        // synchronously, which is why no polling is needed here.
        assertFalse(enabled.isChecked)
        assertEquals(activity.getString(R.string.translation_models_enable_requires_import), ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        // The fixture's package is expected to pass import verification.
        val good = temp.newFile("models.zip").apply { writeBytes(TranslationTestFixture.modelPackage()) }
        pick(activity, R.id.btnTranslationModelsImport, Uri.fromFile(good))
        assertEquals(activity.getString(R.string.translation_models_import_success), awaitToast())
        // Verification is run directly with a fresh flag and an empty callback, so that enabling
        // the switch next finds the models available.
        TranslationModels.verifyInstalled(activity, AtomicBoolean()) {}
        enabled.performClick()
        assertTrue(TranslationModels.isAvailable(activity))

        ShadowToast.reset()
        // The same package with one named file damaged must be rejected.
        val bad = temp.newFile("bad.zip").apply { writeBytes(TranslationTestFixture.modelPackage(damaged = "ocr_48px_ctc.ncnn.bin")) }
        pick(activity, R.id.btnTranslationModelsImport, Uri.fromFile(bad))
        assertEquals(activity.getString(R.string.translation_models_import_invalid), awaitToast())
        // After the rejected import, the status still reads ready, so a bad package does not
        // displace the models installed before it.
        assertEquals(activity.getString(R.string.translation_models_status_ready),
            activity.findViewById<TextView>(R.id.tvTranslationModelsStatus).text)
    }
}
