/*
 * Ebook reader screen: prepares the book into HTML (PreparedEbookDocument) off the main thread and
 * shows one chapter at a time in the WebView, which loads nothing but what its client serves for
 * EBOOK_BASE_URL: the contents page, the chapter documents and the book's resources. In-book links
 * and contents entries are followed through ebookAnchorFromUrl; the slider moves through the
 * whole book. The position (chapter and scroll fraction) is resumed from EbookProgressStore unless
 * reading from the beginning, saved when the screen pauses, and the book is recorded in the
 * reading history.
 */
package com.example.comiclab

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.comiclab.core.store.EbookProgressStore
import com.example.comiclab.core.store.ReadingHistoryStore
import com.example.comiclab.ebook.EbookProgress
import com.example.comiclab.ebook.EbookSessionOpener
import com.example.comiclab.ebook.PreparedEbookDocument
import com.example.comiclab.ebook.html.EBOOK_BASE_URL
import com.example.comiclab.ebook.html.EBOOK_CONTENTS_PATH
import com.example.comiclab.ebook.html.EBOOK_RESOURCE_PATH
import com.example.comiclab.ebook.html.EbookStyle
import com.example.comiclab.ebook.html.ebookAnchorFromUrl
import com.example.comiclab.ebook.html.ebookChapterPath
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The activity's state is shared between the main thread, which sets and clears the prepared
 * document and moves the chapter and fractions, and the WebView's request handling in serve, which
 * reads the document to answer each load.
 */
class EbookReaderActivity : AppCompatActivity() {
    private lateinit var file: File
    private lateinit var webView: WebView
    private lateinit var slider: SeekBar
    private lateinit var status: TextView
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Volatile because serve reads it while WebView requests are handled, while the main thread
     * sets it once preparation succeeds and clears it in onDestroy.
     */
    @Volatile
    private var document: PreparedEbookDocument? = null
    /**
     * Set once when the book is prepared; the slider, scroll and progress code all run only after
     * document is non-null.
     */
    private var chapterCount = 0
    private var currentChapter = 0

    /** Scroll fraction to restore once the loading chapter has finished. */
    private var pendingFraction: Float? = null

    /** While the contents page is shown: the fraction of the chapter it was opened from. */
    private var contentsFraction: Float? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ebook_reader)
        file = File(intent.getStringExtra(EXTRA_FILE_PATH).orEmpty())
        val fromBeginning = intent.getBooleanExtra(EXTRA_FROM_BEGINNING, false)
        val title = findViewById<TextView>(R.id.tvEbookReaderTitle)
        webView = findViewById(R.id.webEbookReader)
        slider = findViewById(R.id.sliderEbookReaderProgress)
        status = findViewById(R.id.tvEbookReaderStatus)
        title.text = file.nameWithoutExtension
        status.setText(R.string.ebook_loading)
        // The book goes into the reading history before it has opened, so a book that fails to
        // open is recorded too.
        ReadingHistoryStore.record(this, file)

        webView.webViewClient = ReaderClient()
        // The slider follows scrolling only in a plain chapter view; it is skipped while contents
        // are shown or a restore is pending, so an early scroll event can't pull the slider away
        // from the target.
        webView.setOnScrollChangeListener { _, _, _, _, _ ->
            if (document != null && contentsFraction == null && pendingFraction == null) showProgress(chapterFraction())
        }
        slider.max = SLIDER_MAX
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = Unit
            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (document == null) return
                // The slider maps to chapter plus fraction: with 12 chapters, 541 gives 6.492, so
                // chapter 6 at fraction 0.492, and 1000 gives 12.0, clamped to chapter 11 at
                // fraction 1.
                val position = seekBar.progress * chapterCount / SLIDER_MAX.toFloat()
                val chapter = position.toInt().coerceAtMost(chapterCount - 1)
                // Set before showChapter so the slider shows the target at once and onPageFinished
                // scrolls there.
                pendingFraction = (position - chapter).coerceIn(0f, 1f)
                showChapter(chapter, null)
            }
        })
        findViewById<View>(R.id.btnEbookContents).setOnClickListener { showContents() }

        val style = EbookStyle(
            previousChapterLabel = getString(R.string.ebook_previous_chapter),
            nextChapterLabel = getString(R.string.ebook_next_chapter),
        )
        executor.execute {
            // Opening and preparing both run off the main thread, and any exception is kept for
            // the failure branch.
            val result = runCatching { PreparedEbookDocument.prepare(EbookSessionOpener.open(file), cacheDir, style) }
            runOnUiThread {
                // A result arriving after onDestroy is closed here, since onDestroy found no
                // document to close.
                if (isDestroyed) {
                    result.getOrNull()?.close()
                    return@runOnUiThread
                }
                result.onSuccess { prepared ->
                    document = prepared
                    chapterCount = prepared.session.book.chapters.size
                    title.text = prepared.session.book.title
                    status.visibility = View.GONE
                    // Reading from the beginning skips the store; otherwise a failed load counts
                    // as nothing saved.
                    val saved = if (fromBeginning) null else runCatching { EbookProgressStore.load(this, file) }.getOrNull()?.normalized()
                    pendingFraction = saved?.scrollFraction
                    // A saved chapter past the end opens the last chapter, and nothing saved opens
                    // the first chapter at the top.
                    showChapter(saved?.chapterIndex?.coerceAtMost(chapterCount - 1) ?: 0, null)
                }.onFailure { error ->
                    status.text = getString(EbookSessionOpener.errorMessage(error))
                }
            }
        }
    }

    private fun showChapter(index: Int, anchor: String?) {
        // Leaving the contents page, so scrolling and onPageFinished treat the view as a chapter
        // again.
        contentsFraction = null
        currentChapter = index
        // The anchor, when given, is appended as a fragment so the WebView jumps to it inside the
        // chapter.
        webView.loadUrl(EBOOK_BASE_URL + ebookChapterPath(index) + (anchor?.let { "#$it" } ?: ""))
        // Shows the target before the page loads: the pending fraction, or the chapter start when
        // none is pending.
        showProgress(pendingFraction ?: 0f)
    }

    private fun showContents() {
        if (document == null) return
        // Only the first opening records the fraction, so reopening contents from the contents
        // page keeps the chapter's real position.
        if (contentsFraction == null) contentsFraction = pendingFraction ?: chapterFraction()
        webView.loadUrl(EBOOK_BASE_URL + EBOOK_CONTENTS_PATH)
    }

    private fun showProgress(fraction: Float) {
        // Chapter 3 of 10 at fraction 0.5 gives 3.5 * 1000 / 10 = 350, and the label shows chapter
        // 4 of 10 because it counts from one.
        slider.progress = ((currentChapter + fraction) * SLIDER_MAX / chapterCount).toInt()
        findViewById<TextView>(R.id.tvEbookReaderProgress).text =
            getString(R.string.ebook_reader_progress_value, currentChapter + 1, chapterCount)
    }

    /**
     * contentHeight is in CSS pixels, so it is scaled by density before the view height is
     * subtracted; a page shorter than the view gives zero or less.
     */
    private fun scrollRange(): Int = (webView.contentHeight * resources.displayMetrics.density).toInt() - webView.height

    /**
     * The checks go in this order: the contents fraction, then a pending restore, then the live
     * scroll; a pause while contents are shown or before the restore therefore saves the intended
     * spot, not the current scroll.
     */
    private fun chapterFraction(): Float {
        contentsFraction?.let { return it }
        pendingFraction?.let { return it }
        val range = scrollRange()
        // A page that does not scroll counts as fraction 0 rather than dividing by zero or less.
        return if (range > 0) (webView.scrollY.toFloat() / range).coerceIn(0f, 1f) else 0f
    }

    override fun onPause() {
        super.onPause()
        if (document != null) {
            // Saved on every pause once the book is prepared, with chapterCount passed along to
            // the store.
            EbookProgressStore.save(this, file, EbookProgress(currentChapter, chapterFraction()), chapterCount)
        }
    }

    @Deprecated("Returns from the contents page to the chapter before leaving the screen.")
    override fun onBackPressed() {
        // Outside the contents page, back leaves the screen as usual.
        val fraction = contentsFraction ?: return super.onBackPressed()
        pendingFraction = fraction
        // Back from contents reloads the same chapter and restores the remembered fraction.
        showChapter(currentChapter, null)
    }

    override fun onDestroy() {
        executor.shutdownNow()
        // Cleared before the WebView is destroyed, so a request handled afterwards finds no
        // document and gets a 404.
        document?.close()
        document = null
        webView.destroy()
        super.onDestroy()
    }

    /**
     * The response for one WebView request: the prepared documents and resources under
     * EBOOK_BASE_URL, an empty 404 for anything else.
     */
    internal fun serve(url: Uri): WebResourceResponse {
        // Read once into a local so a concurrent onDestroy can't change it partway through a
        // request.
        val prepared = document
        val path = url.path.orEmpty().removePrefix("/")
        var mimeType = "text/html"
        val stream = when {
            // Anything not on https at the book's own host gets a 404, so the WebView loads only
            // what the book provides.
            prepared == null || url.scheme != "https" || url.host != Uri.parse(EBOOK_BASE_URL).host -> null
            // Both the bare root and the contents path serve the contents page.
            path.isEmpty() || path == EBOOK_CONTENTS_PATH -> prepared.openHtml()
            // The regex must match the whole path; its digits are then parsed, so chapter-12.html
            // opens chapter 12, and a number too large for Int gives null and a 404.
            CHAPTER_PATH.matches(path) -> path.filter(Char::isDigit).toIntOrNull()?.let(prepared::openChapter)
            path.startsWith(EBOOK_RESOURCE_PATH) -> {
                val id = path.removePrefix(EBOOK_RESOURCE_PATH)
                // The media type comes from the book's resource list, with octet-stream for an
                // unknown id; if openResource throws, the request gets a 404.
                mimeType = prepared.session.book.resources.firstOrNull { it.id == id }?.mediaType ?: "application/octet-stream"
                runCatching { prepared.session.openResource(id) }.getOrNull()
            }
            else -> null
        }
        return if (stream != null) {
            WebResourceResponse(mimeType, "utf-8", stream)
        } else {
            // An empty body with a real 404 status, so the WebView sees a failed load instead of a
            // blank page.
            WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }
    }

    private inner class ReaderClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Every navigation stays in the book: chapter anchors are followed, the rest ignored.
            val anchor = ebookAnchorFromUrl(request.url) ?: return true
            // The anchor's chapter is the number after "chapter-" up to the next dash, so
            // "chapter-3-x" gives 3; anything without a number is ignored.
            val chapter = anchor.removePrefix("chapter-").substringBefore('-').toIntOrNull() ?: return true
            // Chapter numbers past the end are dropped, and the pending fraction is cleared so the
            // anchor decides where the page stops.
            if (chapter < chapterCount) {
                pendingFraction = null
                showChapter(chapter, anchor)
            }
            // Always true, so the WebView never navigates away on its own.
            return true
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse =
            serve(request.url)

        override fun onPageFinished(view: WebView, url: String) {
            // A read failure found while the page was served is shown as status over a page that
            // did load.
            if (document?.readFailed == true) {
                status.setText(R.string.ebook_load_failed)
                status.visibility = View.VISIBLE
            }
            // With no pending fraction there is nothing to restore.
            val fraction = pendingFraction ?: return
            // On the contents page the fraction is kept pending for the return to the chapter.
            if (contentsFraction != null) return
            view.post {
                // The pending fraction is cleared only after the scroll, so scroll events before
                // then don't move the slider.
                view.scrollTo(0, (scrollRange() * fraction).toInt())
                pendingFraction = null
            }
        }
    }

    companion object {
        const val EXTRA_FILE_PATH = "file_path"
        const val EXTRA_FROM_BEGINNING = "from_beginning"
        /**
         * The slider's resolution over the whole book; it is divided evenly among the chapters.
         */
        private const val SLIDER_MAX = 1000
        private val CHAPTER_PATH = Regex("chapter-[0-9]+\\.html")

        fun start(context: Context, file: File, fromBeginning: Boolean) {
            context.startActivity(
                Intent(context, EbookReaderActivity::class.java)
                    .putExtra(EXTRA_FILE_PATH, file.absolutePath)
                    .putExtra(EXTRA_FROM_BEGINNING, fromBeginning)
            )
        }
    }
}
