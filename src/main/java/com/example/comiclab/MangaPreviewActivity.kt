/*
 * Computes which grid item indices to decode for archive previews, widening the visible span by
 * whole rows and clamping it to the item range, and the preview screen that uses it.
 */
package com.example.comiclab

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.comiclab.core.archive.ArchiveReaderSession
import com.example.comiclab.core.archive.ComicConversionTarget
import com.example.comiclab.core.archive.ArchiveReaderSessionFactory
import com.example.comiclab.core.archive.PdfPageRenderer
import com.example.comiclab.core.concurrent.BoundedKeyedTaskQueue
import com.example.comiclab.core.store.FavoriteComicStore
import com.example.comiclab.core.store.ReaderProgressStore
import com.example.comiclab.ui.reader.conversion.ComicFormatConversionDialog
import com.example.comiclab.ui.reader.enhance.ArchiveEnhancementDialog
import com.example.comiclab.ui.reader.translation.ArchiveTranslationDialog
import java.io.File

internal fun archivePreviewDecodeWindow(
    firstVisibleIndex: Int,
    lastVisibleIndex: Int,
    totalCount: Int,
    columnCount: Int,
    overscanRows: Int = 1
): IntRange? {
    if (totalCount <= 0 || columnCount <= 0 || overscanRows < 0) return null
    // Null means the input is unusable, but a last index past totalCount is clamped below rather
    // than rejected.
    if (firstVisibleIndex < 0 || firstVisibleIndex >= totalCount || lastVisibleIndex < firstVisibleIndex) return null

    // Widen the visible rows by overscanRows on each side, clamped to the item range.
    val lastVisible = lastVisibleIndex.coerceAtMost(totalCount - 1)
    val firstRow = firstVisibleIndex / columnCount
    val lastRow = lastVisible / columnCount
    val start = (firstRow - overscanRows).coerceAtLeast(0) * columnCount
    // Example: visible items 5..9 of 20 in 3 columns with overscan 1 give rows 1..3, so start 0
    // and end 15, returning 0 until 15.
    val endExclusive = (lastRow + overscanRows + 1) * columnCount
    return start until endExclusive.coerceAtMost(totalCount)
}

/**
 * Shows a comic's cover, name and reading progress, the buttons that open the reader, a
 * favourite button naming its next action, and a grid of page thumbnails. Only the thumbnails inside archivePreviewDecodeWindow are decoded and kept;
 * tapping one opens the reader at that page.
 */
class MangaPreviewActivity : AppCompatActivity() {
    private lateinit var file: File
    private lateinit var gridPreview: GridView
    private lateinit var tvReadingProgress: TextView
    private lateinit var progressReading: ProgressBar
    private val mainHandler = Handler(Looper.getMainLooper())
    private val thumbnailQueue = BoundedKeyedTaskQueue(threadCount = 2)
    private val sessionLock = Any()
    private var session: ArchiveReaderSession? = null
    private var entries: List<String> = emptyList()
    private val thumbnails = HashMap<Int, Bitmap>()
    private var decodeWindow: IntRange = IntRange.EMPTY
    // Pages whose decode is queued or running; touched on the main thread only.
    private val requested = HashSet<Int>()
    private var destroyed = false
    private val progressListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        mainHandler.post { refreshProgress() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manga_preview)
        file = File(intent.getStringExtra(EXTRA_FILE_PATH).orEmpty())
        gridPreview = findViewById(R.id.gridPreview)
        tvReadingProgress = findViewById(R.id.tvReadingProgress)
        progressReading = findViewById(R.id.progressReading)
        findViewById<TextView>(R.id.tvComicName).text = file.name
        findViewById<Button>(R.id.btnReadComic).setOnClickListener { openReader(-1) }
        findViewById<Button>(R.id.btnContinueReading).setOnClickListener { openReader(-1) }
        findViewById<Button>(R.id.btnReadFromBeginning).setOnClickListener { openReader(0) }
        // A PDF cannot be enhanced or translated and converts to CBZ; an image archive converts to PDF.
        val pdf = ComicArchive.isPdf(file)
        findViewById<Button>(R.id.btnEnhanceComic).apply {
            visibility = if (pdf) View.GONE else View.VISIBLE
            setOnClickListener { ArchiveEnhancementDialog.show(this@MangaPreviewActivity, file) }
        }
        findViewById<Button>(R.id.btnTranslateComic).apply {
            visibility = if (pdf) View.GONE else View.VISIBLE
            setOnClickListener { ArchiveTranslationDialog.show(this@MangaPreviewActivity, file) }
        }
        findViewById<Button>(R.id.btnConvertComic).apply {
            setText(if (pdf) R.string.comic_convert_to_cbz else R.string.comic_convert_to_pdf)
            setOnClickListener {
                ComicFormatConversionDialog.show(
                    this@MangaPreviewActivity,
                    file,
                    if (pdf) ComicConversionTarget.CBZ else ComicConversionTarget.PDF
                )
            }
        }
        findViewById<Button>(R.id.btnFavoriteComic).setOnClickListener {
            val favorite = FavoriteComicStore.isFavorite(this, file)
            if (favorite) FavoriteComicStore.remove(this, file) else FavoriteComicStore.record(this, file)
            Toast.makeText(this, if (favorite) R.string.favorite_comic_removed else R.string.favorite_comic_added, Toast.LENGTH_SHORT).show()
            refreshFavorite()
        }
        gridPreview.adapter = ThumbnailAdapter()
        gridPreview.setOnItemClickListener { _, _, position, _ -> openReader(position) }
        gridPreview.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) = Unit

            override fun onScroll(view: AbsListView, first: Int, visibleCount: Int, totalCount: Int) {
                updateDecodeWindow()
            }
        })
        tvReadingProgress.setText(R.string.loading_preview)
        thumbnailQueue.execute(KEY_ENTRIES) {
            val listed = ComicArchive.imageEntries(file)
            val opened = runCatching { openSession() }.getOrNull()
            val coverEntry = runCatching { ComicArchive.firstImageEntryIfFirstFileIsImage(file) }.getOrNull()
            val cover = coverEntry?.let { entry ->
                runCatching { opened?.decodePreviewForWidth(entry, COVER_WIDTH) }.getOrNull()
            }
            mainHandler.post {
                if (destroyed) {
                    opened?.close()
                    return@post
                }
                synchronized(sessionLock) { session = opened }
                entries = listed
                cover?.let { findViewById<ImageView>(R.id.imgCover).setImageBitmap(it) }
                if (listed.isEmpty()) {
                    Toast.makeText(this, R.string.no_preview_images, Toast.LENGTH_SHORT).show()
                    tvReadingProgress.setText(R.string.no_preview_images)
                }
                refreshProgress()
                (gridPreview.adapter as ThumbnailAdapter).notifyDataSetChanged()
                gridPreview.post { updateDecodeWindow() }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        ReaderProgressStore.registerChangeListener(this, progressListener)
        refreshProgress()
        refreshFavorite()
    }

    private fun refreshFavorite() = findViewById<Button>(R.id.btnFavoriteComic).setText(
        if (FavoriteComicStore.isFavorite(this, file)) R.string.cancel_favorite else R.string.favorite_comic_action
    )

    override fun onStop() {
        ReaderProgressStore.unregisterChangeListener(this, progressListener)
        super.onStop()
    }

    override fun onDestroy() {
        destroyed = true
        thumbnailQueue.close()
        synchronized(sessionLock) {
            session?.close()
            session = null
        }
        super.onDestroy()
    }

    private fun openSession(): ArchiveReaderSession =
        if (ComicArchive.isPdf(file)) {
            PdfPageRenderer.openReaderSession(file)
        } else {
            ArchiveReaderSessionFactory.open(
                file,
                cacheDir,
                ComicArchive::extractSevenZipEntryToFile
            )
        }

    private fun openReader(startPage: Int) {
        startActivity(
            Intent(this, MangaReaderActivity::class.java)
                .putExtra(MangaReaderActivity.EXTRA_FILE_PATH, file.absolutePath)
                .putExtra(MangaReaderActivity.EXTRA_START_PAGE, startPage)
        )
    }

    private fun refreshProgress() {
        if (entries.isEmpty()) return
        val total = entries.size
        val read = ReaderProgressStore.savedReadingPageCount(this, file, total)
        val hasProgress = ReaderProgressStore.hasSavedReadingProgress(this, file)
        progressReading.max = total
        progressReading.progress = read
        tvReadingProgress.text = if (hasProgress) {
            getString(R.string.preview_reading_progress, read, total)
        } else {
            getString(R.string.preview_reading_progress_empty, total)
        }
        findViewById<View>(R.id.btnReadComic).visibility = if (hasProgress) View.GONE else View.VISIBLE
        findViewById<View>(R.id.btnContinueReading).visibility = if (hasProgress) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnReadFromBeginning).visibility = if (hasProgress) View.VISIBLE else View.GONE
    }

    // Decodes the thumbnails in the window around the visible grid rows and drops the others.
    private fun updateDecodeWindow() {
        if (destroyed || entries.isEmpty() || gridPreview.childCount == 0) return
        val window = archivePreviewDecodeWindow(
            firstVisibleIndex = gridPreview.firstVisiblePosition,
            lastVisibleIndex = gridPreview.lastVisiblePosition,
            totalCount = entries.size,
            columnCount = gridPreview.numColumns.coerceAtLeast(1)
        ) ?: return
        if (window == decodeWindow) return
        decodeWindow = window
        thumbnails.keys.retainAll { it in window }
        requested.filter { it !in window }.forEach { index ->
            thumbnailQueue.cancel(thumbnailKey(index))
            requested.remove(index)
        }
        window.filter { it !in thumbnails && requested.add(it) }.forEach(::decodeThumbnail)
    }

    private fun decodeThumbnail(index: Int) {
        val entry = entries.getOrNull(index) ?: return
        thumbnailQueue.executeCancellable(thumbnailKey(index), onRejected = { requested.remove(index) }) { isActive ->
            val bitmap = synchronized(sessionLock) {
                if (!isActive()) return@executeCancellable
                runCatching { session?.decodePreviewForWidth(entry, THUMBNAIL_WIDTH) }.getOrNull()
            } ?: return@executeCancellable
            mainHandler.post {
                requested.remove(index)
                if (destroyed || index !in decodeWindow) return@post
                thumbnails[index] = bitmap
                (gridPreview.adapter as ThumbnailAdapter).notifyDataSetChanged()
            }
        }
    }

    private fun thumbnailKey(index: Int) = "page:$index"

    private inner class ThumbnailAdapter : BaseAdapter() {
        override fun getCount(): Int = entries.size

        override fun getItem(position: Int): Any = entries[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView
                ?: LayoutInflater.from(parent.context).inflate(R.layout.item_reader_preview, parent, false)
            view.findViewById<ImageView>(R.id.imgReaderPreview).setImageBitmap(thumbnails[position])
            view.findViewById<TextView>(R.id.tvReaderPreviewPage).text = (position + 1).toString()
            return view
        }
    }

    companion object {
        const val EXTRA_FILE_PATH = "file_path"
        private const val KEY_ENTRIES = "entries"
        private const val COVER_WIDTH = 480
        private const val THUMBNAIL_WIDTH = 240

        fun start(context: Context, file: File) {
            context.startActivity(
                Intent(context, MangaPreviewActivity::class.java)
                    .putExtra(EXTRA_FILE_PATH, file.absolutePath)
            )
        }
    }
}
