/*
 * Runs comic translation through the reader, the preview screen and the settings redirect against
 * a local TranslationServer. Tests that translate first install the fixture with the shared server
 * and build pages and a CBZ through TranslationTestFixture. They start the job from the UI and
 * poll until an image or done text shows and EnhancementRuntime.busy is clear. Pixel checks then
 * compare the output with the source pages.
 */
package com.example.comiclab.ui.reader

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.example.comiclab.MangaPreviewActivity
import com.example.comiclab.MangaReaderActivity
import com.example.comiclab.R
import com.example.comiclab.SettingsActivity
import com.example.comiclab.core.reader.enhance.EnhancementRuntime
import com.example.comiclab.core.reader.translation.TranslationTestFixture
import com.example.comiclab.stubs.TranslationServer
import com.example.comiclab.ui.reader.translation.PageTranslationViewModel
import java.io.File
import java.util.zip.ZipFile
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Name order runs pageTranslated…, then previewTranslates…, then unconfiguredUser….
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class TranslationJobsTest {
    @get:Rule val tmp = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()

    /** install() trusts only the translation stand-in; other HTTPS stand-ins need the default back. */
    @After
    fun restoreTrust() = HttpsURLConnection.setDefaultSSLSocketFactory(SSLSocketFactory.getDefault() as SSLSocketFactory)

    /**
     * The same polling as in the other tests, but with a 180-second deadline, idling the main
     * looper between checks.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 180_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Lists the view and all its descendants depth first, each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun preview(file: File): MangaPreviewActivity = Robolectric.buildActivity(
        MangaPreviewActivity::class.java,
        Intent(context, MangaPreviewActivity::class.java).putExtra("file_path", file.absolutePath),
    ).setup().get()

    @Test
    fun pageTranslatedInReaderAndRenderedAgainInAnotherStyle() {
        TranslationTestFixture.install(context, server)
        val page = TranslationTestFixture.page(640, 400, 150f, 120f, listOf("HELLO THERE", "FRIEND ZONE"))
        val comic = TranslationTestFixture.comic(tmp.newFile("comic.cbz"), listOf(page))
        val reader = Robolectric.buildActivity(
            MangaReaderActivity::class.java,
            Intent(context, MangaReaderActivity::class.java).putExtra("file_path", comic.absolutePath),
        ).setup().get()
        val progress = reader.findViewById<TextView>(R.id.tvReaderProgress)
        // Waits until the single page is shown before asking for a translation.
        waitUntil { progress.text == context.getString(R.string.reader_page_progress, 1, 1) }
        reader.findViewById<View>(R.id.btnReaderTranslate).performClick()
        // The reader's own ViewModel, read later for the analysis that the translation produced.
        val model = ViewModelProvider(reader)[PageTranslationViewModel::class.java]
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The first ImageView in the dialog holding a BitmapDrawable gives the rendered page, or
        // null until one is set.
        fun shown(): Bitmap? = views(dialog.window!!.decorView).filterIsInstance<ImageView>()
            .firstNotNullOfOrNull { (it.drawable as? BitmapDrawable)?.bitmap }
        waitUntil { shown() != null && !EnhancementRuntime.busy.get() }
        // Kept so the later re-render can be told apart by identity.
        val first = shown()!!

        // The block's text comes back marked by the service; in its area the original ink is
        // erased and the translation drawn.
        val block = model.analysis!!.blocks.single()
        assertTrue(block.text, block.text.startsWith("[English] "))
        // For each pixel in the block, a dark pixel (red channel below 128) in the result counts
        // as drawn; a light one where the source page was dark counts as erased.
        var erased = 0; var drawn = 0
        for (y in block.region.y0.toInt() until block.region.y1.toInt()) for (x in block.region.x0.toInt() until block.region.x1.toInt()) {
            val dark = Color.red(first.getPixel(x, y)) < 128
            if (dark) drawn++ else if (Color.red(page.getPixel(x, y)) < 128) erased++
        }
        // For example, 150 erased and 30 drawn pixels pass, while exactly 100 erased fails the
        // strict greater-than.
        assertTrue("erased $erased drawn $drawn", erased > 100 && drawn > 20)

        // Picks the third spinner entry and sets the slider to 0, then confirms to render again.
        views(dialog.window!!.decorView).filterIsInstance<Spinner>().single().setSelection(2)
        views(dialog.window!!.decorView).filterIsInstance<SeekBar>().single().progress = 0
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A new bitmap object must appear, and sameAs then proves its pixels differ as well.
        waitUntil { shown() !== first && !EnhancementRuntime.busy.get() }
        assertFalse(shown()!!.sameAs(first))
    }

    @Test
    fun previewTranslatesTwoPageComicIntoCbz() {
        TranslationTestFixture.install(context, server)
        val pages = listOf(
            TranslationTestFixture.page(480, 320, 60f, 80f, listOf("GOOD MORNING")),
            TranslationTestFixture.page(480, 320, 100f, 160f, listOf("SEE YOU SOON")),
        )
        val preview = preview(TranslationTestFixture.comic(tmp.newFile("two.cbz"), pages))
        preview.findViewById<View>(R.id.btnTranslateComic).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The preview's translate button shows a dialog fragment under this tag; confirming it
        // asks for an output document.
        val fragment = preview.supportFragmentManager.findFragmentByTag("archive-translation") as DialogFragment
        val dialog = fragment.requireDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val request = shadowOf(preview).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        val output = File(tmp.root, "two_translated.cbz")
        // The test answers with a file URI it chose, as the other picker answers do.
        shadowOf(preview).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(output)))
        val status = dialog.findViewById<TextView>(R.id.tvExportStatus)!!
        // The status must match the done string formatted with 2 and 0.
        waitUntil { status.text == context.getString(R.string.archive_translation_done, 2, 0) && !EnhancementRuntime.busy.get() }
        ZipFile(output).use { zip ->
            val written = zip.entries().toList().map { zip.getInputStream(it).use(BitmapFactory::decodeStream) }
            assertEquals(2, written.size)
            // Each written page must differ from the source page at the same index.
            written.forEachIndexed { index, bitmap -> assertFalse(bitmap.sameAs(pages[index])) }
        }
    }

    /**
     * Created on first use by a translating test and reused by the rest of the class.
     */
    private companion object {
        /** One stand-in service for the class: the engine's requests of a later test reach it too. */
        val server by lazy { TranslationServer("stub-key") }
    }

    @Test
    fun unconfiguredUserIsSentToTranslationSettings() {
        // There is no install call here, so translation is not configured.
        val comic = TranslationTestFixture.comic(tmp.newFile("one.cbz"), listOf(TranslationTestFixture.page(64, 64, 0f, 0f, emptyList())))
        val preview = preview(comic)
        preview.findViewById<View>(R.id.btnTranslateComic).performClick()
        assertEquals(context.getString(R.string.translation_config_required), ShadowToast.getTextOfLatestToast())
        // The redirect is followed by building SettingsActivity from the intent the preview
        // started.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(preview).nextStartedActivity).setup().get()
        val flipper = settings.findViewById<ViewFlipper>(R.id.settingsSectionFlipper)
        // Finding the translation save button on the flipper's current page shows that the
        // translation section was opened.
        assertNotNull(flipper.currentView.findViewById<View>(R.id.btnTranslationSave))
    }
}
