/*
 * Drives the ebook preview and reader activities under Robolectric with native graphics. An EPUB
 * with a cover, a navigation document and three chapters is built in code. The preview must show
 * title, author, chapter count and cover. The reader's HTML is obtained by asking its
 * WebViewClient to intercept the last loaded URL, and link taps are simulated with
 * shouldOverrideUrlLoading. Progress saved when the reader is torn down must be offered again by
 * the preview, and unsupported or broken files must each map to their own message.
 */
package com.example.comiclab.ebook

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.example.comiclab.EbookPreviewActivity
import com.example.comiclab.EbookReaderActivity
import com.example.comiclab.R
import com.example.comiclab.core.store.EbookProgressStore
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EbookActivitiesTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    private fun epub(name: String, withContainer: Boolean = true): File {
        // A blank 40x60 PNG is the cover image.
        val cover = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Wraps a body in a minimal XHTML page titled Part n.
        fun chapter(n: Int, body: String) = "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Part $n</title></head><body>$body</body></html>"
        // linkedMapOf keeps insertion order, so mimetype is the first ZIP entry and the container,
        // when added, comes last. Chapter two holds a link into chapter three with a fragment, a
        // relative image and a script, which the reader test checks after serving.
        val entries = linkedMapOf(
            "mimetype" to "application/epub+zip".toByteArray(),
            "OEBPS/content.opf" to """<package xmlns="http://www.idpf.org/2007/opf" xmlns:dc="http://purl.org/dc/elements/1.1/" version="3.0">
                <metadata><dc:title>Test Book</dc:title><dc:creator>Ann Author</dc:creator></metadata>
                <manifest><item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>
                <item id="c" href="img/cover.png" media-type="image/png" properties="cover-image"/>
                <item id="c1" href="text/ch1.xhtml" media-type="application/xhtml+xml"/><item id="c2" href="text/ch2.xhtml" media-type="application/xhtml+xml"/>
                <item id="c3" href="text/ch3.xhtml" media-type="application/xhtml+xml"/></manifest>
                <spine><itemref idref="c1"/><itemref idref="c2"/><itemref idref="c3"/></spine></package>""".toByteArray(),
            "OEBPS/nav.xhtml" to chapter(0, """<nav xmlns:epub="http://www.idpf.org/2007/ops" epub:type="toc"><ol><li><a href="text/ch1.xhtml">One</a></li>
                <li><a href="text/ch2.xhtml">Two</a></li><li><a href="text/ch3.xhtml#sec">Three</a></li></ol></nav>""").toByteArray(),
            "OEBPS/img/cover.png" to cover.toByteArray(),
            "OEBPS/text/ch1.xhtml" to chapter(1, "<p>First chapter text</p>").toByteArray(),
            "OEBPS/text/ch2.xhtml" to chapter(2, """<p>Second chapter text <a href="ch3.xhtml#sec">see</a><img src="../img/cover.png"/></p><script>x()</script>""").toByteArray(),
            "OEBPS/text/ch3.xhtml" to chapter(3, """<h2 id="sec">Third</h2>""").toByteArray(),
        )
        // Without META-INF/container.xml nothing points to content.opf; the preview test expects
        // such a file to be reported as corrupted.
        if (withContainer) entries["META-INF/container.xml"] = """<container xmlns="urn:oasis:names:tc:opendocument:xmlns:container" version="1.0">
            <rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles></container>""".toByteArray()
        return folder.newFile(name).also { file ->
            ZipOutputStream(file.outputStream()).use { zip -> entries.forEach { (path, bytes) -> zip.putNextEntry(ZipEntry(path)); zip.write(bytes) } }
        }
    }

    /**
     * Polls the condition, idling the main looper between checks so posted UI work runs; fails the
     * test after 20 s.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun intent(cls: Class<*>, file: File) = Intent(app, cls).putExtra("file_path", file.absolutePath)

    /**
     * A minimal main-frame GET request for the URL, enough for the client's intercept and override
     * calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Asks the WebViewClient for the response to the last loaded URL and decodes its body as text;
     * the !! throws if the client returns null.
     */
    private fun served(web: WebView): String =
        shadowOf(web).webViewClient.shouldInterceptRequest(web, request(shadowOf(web).lastLoadedUrl))!!
            .data.readBytes().decodeToString()

    private fun openPreview(file: File): EbookPreviewActivity {
        val activity = Robolectric.buildActivity(EbookPreviewActivity::class.java, intent(EbookPreviewActivity::class.java, file)).setup().get()
        val status = activity.findViewById<TextView>(R.id.tvEbookStatus)
        // Loading has ended once the status view is hidden or shows any text other than the
        // loading message, whether content follows or an error.
        waitFor { status.visibility == View.GONE || status.text != app.getString(R.string.ebook_loading) }
        return activity
    }

    private fun openReader(intent: Intent): Pair<org.robolectric.android.controller.ActivityController<EbookReaderActivity>, WebView> {
        val controller = Robolectric.buildActivity(EbookReaderActivity::class.java, intent).setup()
        val web = controller.get().findViewById<WebView>(R.id.webEbookReader)
        // The reader is ready once its WebView has loaded some URL.
        waitFor { shadowOf(web).lastLoadedUrl != null }
        return controller to web
    }

    @Test
    fun previewShowsTitleAuthorChaptersAndCover() {
        val activity = openPreview(epub("book.epub"))
        assertEquals("Test Book", activity.findViewById<TextView>(R.id.tvEbookTitle).text)
        assertEquals("Author: Ann Author", activity.findViewById<TextView>(R.id.tvEbookAuthor).text)
        assertEquals("3 chapters", activity.findViewById<TextView>(R.id.tvEbookChapterCount).text)
        assertNotNull(activity.findViewById<android.widget.ImageView>(R.id.imgEbookCover).drawable)
        assertEquals(app.getString(R.string.ebook_progress_not_started), activity.findViewById<TextView>(R.id.tvEbookProgress).text)
        assertTrue(activity.findViewById<View>(R.id.btnEbookReadFromBeginning).isEnabled)
    }

    @Test
    fun readerServesContentsAndFollowsLinkToChapterTwo() {
        val (controller, web) = openReader(intent(EbookReaderActivity::class.java, epub("book.epub")).putExtra("from_beginning", true))
        // Opening the contents makes the WebView load the table of contents, which served() then
        // reads.
        controller.get().findViewById<View>(R.id.btnEbookContents).performClick()
        val contents = served(web)
        // Contents links target chapters by spine index counted from 0, so Two, the second
        // chapter, points at #chapter-1.
        assertTrue(contents, contents.contains("href=\"https://comiclab.invalid/#chapter-1\">Two<"))
        // Three's link carried a fragment, so its anchor gets a suffix after chapter-2.
        assertTrue(contents.contains("#chapter-2-a-736563\">Three<"))
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://comiclab.invalid/#chapter-1"))
        val chapter = served(web)
        // The relative link ch3.xhtml#sec inside chapter two is rewritten to the same anchor that
        // the contents use.
        assertTrue(chapter, chapter.contains("<section id=\"chapter-1\"><p>Second chapter text <a href=\"https://comiclab.invalid/#chapter-2-a-736563\">see</a>"))
        // ../img/cover.png, resolved from text/, becomes the archive path OEBPS/img/cover.png
        // under the resource prefix.
        assertTrue(chapter.contains("src=\"https://comiclab.invalid/resource/OEBPS/img/cover.png\""))
        // The chapter's script element must not appear in what is served.
        assertFalse(chapter.contains("script"))
        // The progress label counts from 1, so chapter index 1 shows as 2 of 3.
        assertEquals("Chapter 2 / 3", controller.get().findViewById<TextView>(R.id.tvEbookReaderProgress).text)
    }

    @Test
    fun progressIsSavedAndResumedFromPreview() {
        // A plain text book that is expected to split into two chapters at its "Chapter n" lines.
        val txt = folder.newFile("novel.txt").apply { writeText("Chapter 1\nIt begins.\nChapter 2\nIt goes on.\n") }
        val (controller, web) = openReader(intent(EbookReaderActivity::class.java, txt))
        assertTrue(served(web).contains("It begins."))
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("https://comiclab.invalid/#chapter-1"))
        // Tearing the reader down must leave chapter index 1 saved.
        controller.pause().stop().destroy()
        assertEquals(1, EbookProgressStore.load(app, txt)?.chapterIndex)

        val preview = openPreview(txt)
        assertEquals(View.VISIBLE, preview.findViewById<View>(R.id.btnEbookContinue).visibility)
        preview.findViewById<View>(R.id.btnEbookContinue).performClick()
        // The activity that Continue started is launched for real to check that it opens in
        // chapter two.
        val (_, resumed) = openReader(shadowOf(preview).nextStartedActivity)
        assertTrue(served(resumed).contains("It goes on."))
    }

    @Test
    fun previewMapsUnsupportedAndCorruptedBooksToMessages() {
        // 64 zero bytes under a .mobi name.
        val mobi = openPreview(folder.newFile("book.mobi").apply { writeBytes(ByteArray(64)) })
        assertEquals(app.getString(R.string.ebook_format_unsupported), mobi.findViewById<TextView>(R.id.tvEbookStatus).text)
        // Reading cannot be started when the format is not supported.
        assertFalse(mobi.findViewById<View>(R.id.btnEbookReadFromBeginning).isEnabled)
        val broken = openPreview(epub("broken.epub", withContainer = false))
        assertEquals(app.getString(R.string.ebook_corrupted), broken.findViewById<TextView>(R.id.tvEbookStatus).text)
    }
}
