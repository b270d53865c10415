/*
 * Ebook preview screen: opens the file off the main thread and shows its title, author, chapter
 * count and cover, the saved reading progress, and buttons to continue or read from the
 * beginning in EbookReaderActivity. A failure (unsupported MOBI/AZW/AZW3, corrupted, encrypted,
 * empty or too large book) is shown as its message and leaves the read buttons disabled.
 */
package com.example.comiclab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.comiclab.core.store.EbookProgressStore
import com.example.comiclab.ebook.EbookSessionOpener
import com.example.comiclab.ebook.prepareEbookPreview
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * onCreate sets up the views and starts the load on its own background thread, the load's result
 * is applied on the UI thread, and onResume refreshes only the saved-progress line and the
 * continue button.
 */
class EbookPreviewActivity : AppCompatActivity() {
    private lateinit var file: File
    /**
     * A single background thread that runs only the preview load and is stopped in onDestroy.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ebook_preview)
        // A missing extra turns into an empty path instead of null, so file is always set before
        // onResume reads it.
        file = File(intent.getStringExtra(EXTRA_FILE_PATH).orEmpty())
        val title = findViewById<TextView>(R.id.tvEbookTitle)
        val status = findViewById<TextView>(R.id.tvEbookStatus)
        val continueButton = findViewById<Button>(R.id.btnEbookContinue)
        val beginningButton = findViewById<Button>(R.id.btnEbookReadFromBeginning)
        title.text = file.nameWithoutExtension
        status.setText(R.string.ebook_loading)
        // Both buttons stay disabled until the book has opened, so neither can start the reader on
        // a book that failed.
        continueButton.isEnabled = false
        beginningButton.isEnabled = false
        continueButton.setOnClickListener { EbookReaderActivity.start(this, file, fromBeginning = false) }
        beginningButton.setOnClickListener { EbookReaderActivity.start(this, file, fromBeginning = true) }

        // Half the screen width is read on the main thread and passed to the loader as the cover
        // size bound.
        val coverMaxDimension = resources.displayMetrics.widthPixels / 2
        executor.execute {
            // runCatching takes any exception from opening or preparing the book and hands it to
            // the failure branch below.
            val result = runCatching { prepareEbookPreview(EbookSessionOpener.open(file), coverMaxDimension) }
            runOnUiThread {
                // The screen may be gone when the load finishes, so the decoded cover is recycled
                // and no view is touched.
                if (isDestroyed) {
                    result.getOrNull()?.cover?.recycle()
                    return@runOnUiThread
                }
                result.onSuccess { preview ->
                    title.text = preview.title.ifBlank { getString(R.string.ebook_untitled_book) }
                    // A null author shows the unknown-author text rather than an empty line.
                    findViewById<TextView>(R.id.tvEbookAuthor).text = preview.author
                        ?.let { getString(R.string.ebook_author, it) }
                        ?: getString(R.string.ebook_author_unknown)
                    findViewById<TextView>(R.id.tvEbookChapterCount).text =
                        getString(R.string.ebook_chapter_count, preview.chapterCount)
                    preview.cover?.let { findViewById<ImageView>(R.id.imgEbookCover).setImageBitmap(it) }
                    status.visibility = View.GONE
                    continueButton.isEnabled = true
                    beginningButton.isEnabled = true
                }.onFailure { error ->
                    status.text = getString(EbookSessionOpener.errorMessage(error))
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every return from the reader.
        val saved = runCatching { EbookProgressStore.load(this, file) }.getOrNull()
        // A load that throws counts as no saved progress, just like nothing stored.
        findViewById<TextView>(R.id.tvEbookProgress).text = if (saved == null) {
            getString(R.string.ebook_progress_not_started)
        } else {
            // Integer division by 10 drops the remainder, so a saved value of 537 is shown as 53.
            getString(R.string.ebook_progress_value, EbookProgressStore.savedSliderProgress(this, file) / 10)
        }
        // With nothing saved, continue is hidden and reading from the beginning is the only
        // choice.
        findViewById<Button>(R.id.btnEbookContinue).visibility = if (saved == null) View.GONE else View.VISIBLE
    }

    override fun onDestroy() {
        // shutdownNow interrupts a load still running; a UI update already queued still meets the
        // isDestroyed check.
        executor.shutdownNow()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_FILE_PATH = "file_path"

        /**
         * Only the absolute path travels in the intent, and the screen builds its File from it.
         */
        fun start(context: Context, file: File) {
            context.startActivity(
                Intent(context, EbookPreviewActivity::class.java).putExtra(EXTRA_FILE_PATH, file.absolutePath)
            )
        }
    }
}
