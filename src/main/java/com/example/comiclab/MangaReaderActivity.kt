/*
 * Picks the gravity for a reader page, centering it in single-page mode and pushing paired pages
 * to the left or right in double-page mode, and holds the comic reader screen.
 */
package com.example.comiclab

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.example.comiclab.core.archive.ArchiveEntryDeleter
import com.example.comiclab.core.archive.cache.PreparedReaderCacheLeaseRegistry
import com.example.comiclab.core.archive.cache.PreparedReaderCacheLeaseTask
import com.example.comiclab.core.reader.decode.readerScrollDirectionFromDelta
import com.example.comiclab.core.reader.layout.DoublePageModeUnavailableReason
import com.example.comiclab.core.reader.layout.ReaderPagePositionMapper
import com.example.comiclab.core.reader.layout.doublePageModeUnavailableReason
import com.example.comiclab.core.reader.progress.READER_PROGRESS_CHECKPOINT_DELAY_MS
import com.example.comiclab.core.reader.progress.shouldPersistReaderCheckpointImmediately
import com.example.comiclab.core.settings.ComicLabMangaProgress
import com.example.comiclab.core.store.PrefsGateway
import com.example.comiclab.core.store.ReaderProgressStore
import com.example.comiclab.core.store.ReadingHistoryStore
import com.example.comiclab.ui.browser.DirectorySortPolicy
import com.example.comiclab.ui.common.createRounded
import com.example.comiclab.ui.reader.manga.MangaReaderProgressController
import com.example.comiclab.ui.reader.manga.MangaReaderViewModel
import com.example.comiclab.ui.reader.manga.MangaPageAdapter
import com.example.comiclab.ui.reader.manga.ReaderPageAdapterController
import com.example.comiclab.ui.reader.manga.PageEnhancementDialog
import com.example.comiclab.ui.reader.manga.SubsamplingMangaPageAdapter
import com.example.comiclab.ui.reader.manga.findNextManga
import com.example.comiclab.ui.reader.translation.PageTranslationDialog
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.math.abs

internal const val MAX_READER_DECODE_WIDTH = 8_192

internal const val MAX_READER_DECODE_HEIGHT = 8_192

internal const val MAX_READER_TILE_DECODE_WIDTH = MAX_READER_DECODE_WIDTH

internal fun readerPageContentGravity(
    readingDirection: String,
    position: Int,
    doublePageReading: Boolean
): Int {
    if (!doublePageReading) return Gravity.CENTER

    // Parity picks the half, and any direction other than right_to_left counts as left-to-right,
    // so position 2 gets RIGHT there but LEFT under right_to_left.
    val occupiesRightHalf = if (readingDirection == "right_to_left") {
        position % 2 != 0
    } else {
        position % 2 == 0
    }
    return if (occupiesRightHalf) {
        Gravity.CENTER_VERTICAL or Gravity.RIGHT
    } else {
        Gravity.CENTER_VERTICAL or Gravity.LEFT
    }
}

/**
 * Reads one image archive or PDF. The pages' prepared cache is set up on a worker under a
 * prepare-owner lease and handed over to the ViewModel's reader owner, then shown through
 * SubsamplingMangaPageAdapter (a PDF through MangaPageAdapter). The position is saved while
 * reading and resumed on the next open, a double-page spread with the pages it covered.
 */
class MangaReaderActivity : AppCompatActivity() {
    private lateinit var file: File
    private lateinit var listReaderPages: RecyclerView
    private lateinit var sliderReaderProgress: SeekBar
    private lateinit var tvReaderProgress: TextView
    private lateinit var viewModel: MangaReaderViewModel
    private val mainHandler = Handler(Looper.getMainLooper())
    private val workExecutor = Executors.newSingleThreadExecutor()
    private val progressExecutor = Executors.newSingleThreadExecutor()
    private val progressController by lazy { MangaReaderProgressController(applicationContext) { progressExecutor } }
    private var prepareTask: PreparedReaderCacheLeaseTask? = null
    private var adapter: ReaderPageAdapterController? = null
    private var positionMapper: ReaderPagePositionMapper? = null
    private var snapHelper: PagerSnapHelper? = null
    private var preparedDir: File? = null
    private var entryNames: List<String> = emptyList()
    private var pageFiles: List<File> = emptyList()
    private var pageBounds: Map<Int, ComicArchive.ImageBounds> = emptyMap()
    private var readingDirection = "left_to_right"
    private var doublePageReading = false
    private var draggedAtEnd = false
    private var openingNext = false
    private var enhancementDialog: PageEnhancementDialog? = null
    private var translationDialog: AlertDialog? = null
    private var jumpTarget: Int? = null
    private val checkpointRunnable = Runnable { saveProgress(forceCommit = false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manga_reader)
        file = File(intent.getStringExtra(EXTRA_FILE_PATH).orEmpty())
        viewModel = ViewModelProvider(this).get(MangaReaderViewModel::class.java)
        listReaderPages = findViewById(R.id.listReaderPages)
        sliderReaderProgress = findViewById(R.id.sliderReaderProgress)
        tvReaderProgress = findViewById(R.id.tvReaderProgress)
        findViewById<TextView>(R.id.tvReaderTitle).text = file.name
        findViewById<TextView>(R.id.tvPrepareTitle).text = file.name
        findViewById<View>(R.id.btnReaderDirectionLeftToRight).setOnClickListener { changeDirection("left_to_right") }
        findViewById<View>(R.id.btnReaderDirectionRightToLeft).setOnClickListener { changeDirection("right_to_left") }
        findViewById<View>(R.id.btnReaderDirectionTopToBottom).setOnClickListener { changeDirection("top_to_bottom") }
        findViewById<View>(R.id.btnReaderDoublePage).setOnClickListener { toggleDoublePage() }
        findViewById<View>(R.id.btnDeleteFile).setOnClickListener { confirmDeleteCurrentPage() }
        findViewById<View>(R.id.btnNextManga).setOnClickListener { openNextManga() }
        findViewById<View>(R.id.btnReaderEnhance).setOnClickListener { enhanceCurrentPage() }
        findViewById<View>(R.id.btnReaderTranslate).setOnClickListener { translateCurrentPage() }
        findViewById<View>(R.id.btnNextManga).visibility =
            if (AppSettings.isNextMangaEnabled(this)) View.VISIBLE else View.GONE
        sliderReaderProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) showPageNumber(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                jumpToSourcePage(seekBar.progress)
            }
        })
        listReaderPages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val delta = if (isHorizontalReading()) dx else dy
                val direction = readerScrollDirectionFromDelta(delta, readingDirection == "right_to_left")
                preload(direction, isFastScroll = abs(delta) > FAST_SCROLL_DELTA, isIdle = false, isDiscreteJump = false)
                updateProgressViews()
                scheduleCheckpoint(isIdle = false, isDiscreteJump = false)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                val atEnd = !canScrollForward()
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> draggedAtEnd = atEnd
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        alignSpread()
                        adapter?.flushPendingRefreshesIfIdle()
                        preload(1, isFastScroll = false, isIdle = true, isDiscreteJump = false)
                        scheduleCheckpoint(isIdle = true, isDiscreteJump = false)
                        // A drag that starts and ends on the last page asks for the next comic.
                        if (draggedAtEnd && atEnd && AppSettings.isNextMangaEnabled(this@MangaReaderActivity)) {
                            openNextManga()
                        }
                        draggedAtEnd = false
                    }
                }
            }
        })
        ReadingHistoryStore.record(this, file)
        val startPage = intent.getIntExtra(EXTRA_START_PAGE, -1)
        val (position, offset) = if (startPage >= 0) startPage to 0 else progressController.readPositionAndOffset(file)
        prepare(position, offset, if (startPage >= 0) null else ReaderProgressStore.savedCoveredPosition(this, file, position))
    }

    override fun onResume() {
        super.onResume()
        adapter?.onReaderResumed()
    }

    override fun onPause() {
        adapter?.onReaderPaused()
        mainHandler.removeCallbacks(checkpointRunnable)
        saveProgress(forceCommit = true)
        super.onPause()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        adapter?.trimMemory(level)
    }

    override fun onDestroy() {
        enhancementDialog?.close()
        translationDialog?.dismiss()
        mainHandler.removeCallbacksAndMessages(null)
        prepareTask?.cancelBeforeRun()
        adapter?.close()
        adapter = null
        workExecutor.shutdown()
        progressController.shutdown()
        super.onDestroy()
    }

    private fun isHorizontalReading(): Boolean =
        readingDirection == "left_to_right" || readingDirection == "right_to_left"

    private fun isLandscape(): Boolean =
        resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    private fun prepareDirectory(): File {
        val key = ReaderProgressStore.readerArchiveKey(file)
        val digest = MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
        return File(preparedCacheRoot(this), digest.joinToString("") { "%02x".format(it) })
    }

    // Lists the pages and sets up the prepared cache on the worker, holding the prepare-owner lease
    // until a handoff lease covers the directory; the reader owner then takes it over on the main
    // thread.
    private fun prepare(position: Int, offset: Int, coveredPosition: Int? = null) {
        findViewById<View>(R.id.layoutReaderPrepare).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvPrepareStatus).setText(R.string.preparing_reading)
        val directory = prepareDirectory()
        val registry = PreparedReaderCacheLeaseRegistry.process
        val ownerLease = registry.acquirePrepareOwner(directory)
        if (ownerLease == null) {
            showPrepareFailure(R.string.reader_prepare_cache_failure)
            return
        }
        val task = PreparedReaderCacheLeaseTask(ownerLease, shouldRun = { !isDestroyed }) {
            val entries = if (ComicArchive.isPdf(file)) ComicArchive.imageEntries(file) else ComicArchive.readArchiveImageEntries(file).getOrNull()
            val files = entries?.mapIndexed { index, name -> ComicArchive.preparedImageFile(directory, index, name) }
            val ready = entries != null && registry.acquireWriterLease(directory)?.use { writer ->
                writer.withWriteLock { directory.isDirectory || directory.mkdirs() }
            } == true
            val bounds = files.orEmpty().withIndex()
                .filter { it.value.isFile }
                .mapNotNull { (index, page) -> ComicArchive.preparedImageDisplayBounds(page)?.let { index to it } }
                .toMap()
            val handoff = if (ready) registry.acquireHandoffLease(directory) else null
            mainHandler.post {
                when {
                    isDestroyed -> {
                        handoff?.close()
                        return@post
                    }
                    entries == null -> showPrepareFailure(R.string.reader_prepare_invalid_file)
                    entries.isEmpty() -> showPrepareFailure(R.string.reader_prepare_no_images)
                    handoff == null || !viewModel.acquireReaderOwner(directory) -> showPrepareFailure(R.string.reader_prepare_cache_failure)
                    else -> {
                        preparedDir = directory
                        entryNames = entries
                        pageFiles = files.orEmpty()
                        pageBounds = bounds
                        findViewById<View>(R.id.layoutReaderPrepare).visibility = View.GONE
                        showPages(position.coerceIn(0, entries.lastIndex), offset, coveredPosition)
                    }
                }
                handoff?.close()
            }
        }
        prepareTask = task
        workExecutor.execute(task)
    }

    private fun showPrepareFailure(messageRes: Int) {
        findViewById<View>(R.id.layoutReaderPrepare).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvPrepareStatus).setText(messageRes)
        findViewById<View>(R.id.progressPrepareReader).visibility = View.GONE
    }

    // Builds the page adapter for the current settings and scrolls to sourcePosition.
    private fun showPages(sourcePosition: Int, offset: Int, coveredPosition: Int? = null) {
        val directory = preparedDir ?: return
        adapter?.close()
        adapter = null
        val usageLease = viewModel.acquireUsageLease(directory)
        if (usageLease == null) {
            showPrepareFailure(R.string.reader_prepare_cache_failure)
            return
        }
        readingDirection = AppSettings.getReadingDirection(this)
        val horizontal = isHorizontalReading()
        doublePageReading = AppSettings.isDoublePageReadingEnabled(this) &&
            doublePageModeUnavailableReason(horizontal, isLandscape()) == null
        val coverSinglePage = AppSettings.isDoublePageCoverSingle(this)
        // The spread starts at sourcePosition; one resumed showing that page alone (it covered
        // only itself) stays alone when anchoring the next page leaves it a spread start.
        val anchor = when {
            !doublePageReading -> null
            coveredPosition == sourcePosition && ReaderPagePositionMapper(entryNames.size, true, coverSinglePage, sourcePosition + 1)
                .adapterPositionForSourcePosition(sourcePosition) % 2 == 0 -> sourcePosition + 1
            else -> sourcePosition
        }
        val metrics = resources.displayMetrics
        val displayWidth = listReaderPages.width.takeIf { it > 0 } ?: metrics.widthPixels
        val displayHeight = listReaderPages.height.takeIf { it > 0 } ?: metrics.heightPixels
        val mapper = ReaderPagePositionMapper(
            sourcePageCount = entryNames.size,
            doublePageReading = doublePageReading,
            coverSinglePage = coverSinglePage,
            spreadAnchorSourcePosition = anchor
        )
        positionMapper = mapper
        listReaderPages.layoutManager = LinearLayoutManager(
            this,
            if (horizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL,
            readingDirection == "right_to_left"
        )
        findViewById<TextView>(R.id.btnReaderDoublePage).setText(
            if (doublePageReading) R.string.double_page_reading_enabled else R.string.double_page_reading_disabled
        )
        snapHelper?.attachToRecyclerView(null)
        snapHelper = if (horizontal && !doublePageReading) PagerSnapHelper().also { it.attachToRecyclerView(listReaderPages) } else null
        // A PDF's pages are rendered by MangaPageAdapter and need no prepared cache.
        val pageAdapter = if (ComicArchive.isPdf(file)) {
            usageLease.close()
            MangaPageAdapter(
                this, listReaderPages, file, entryNames, if (doublePageReading) displayWidth / 2 else displayWidth,
                displayHeight, readingDirection, doublePageReading, coverSinglePage, ::toggleControls, anchor
            )
        } else SubsamplingMangaPageAdapter(
            context = this,
            recyclerView = listReaderPages,
            archiveFile = file,
            entryNames = entryNames,
            pageFiles = pageFiles,
            boundsByPosition = pageBounds,
            preparedCacheDir = directory,
            cacheUseLease = usageLease,
            baseDisplayWidth = if (doublePageReading) displayWidth / 2 else displayWidth,
            baseDisplayHeight = displayHeight,
            readingDirection = readingDirection,
            doublePageReading = doublePageReading,
            coverSinglePage = coverSinglePage,
            onPageReady = {},
            onPageTap = ::toggleControls,
            spreadAnchorSourcePosition = anchor
        )
        adapter = pageAdapter
        listReaderPages.adapter = pageAdapter
        sliderReaderProgress.max = (entryNames.size - 1).coerceAtLeast(0)
        val adapterPosition = mapper.adapterPositionForSourcePosition(sourcePosition).coerceAtLeast(0)
        (listReaderPages.layoutManager as LinearLayoutManager)
            .scrollToPositionWithOffset(mapper.spreadStartAdapterPosition(adapterPosition), if (horizontal) 0 else -offset)
        showPageNumber(sourcePosition)
        listReaderPages.post { preload(1, isFastScroll = false, isIdle = true, isDiscreteJump = true) }
    }

    private fun firstVisibleAdapterPosition(): Int =
        (listReaderPages.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION

    // Source pages shown now: the spread of the first visible item, or the visible pages when
    // reading vertically.
    private fun visibleSourcePositions(): List<Int> {
        val mapper = positionMapper ?: return emptyList()
        val layoutManager = listReaderPages.layoutManager as? LinearLayoutManager ?: return emptyList()
        val first = layoutManager.findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return emptyList()
        val count = if (doublePageReading) 2 else (layoutManager.findLastVisibleItemPosition() - first + 1).coerceAtLeast(1)
        return mapper.sourcePositionsInAdapterRange(mapper.spreadStartAdapterPosition(first), count)
    }

    private fun currentSourcePosition(): Int? = visibleSourcePositions().firstOrNull()

    private fun preload(direction: Int, isFastScroll: Boolean, isIdle: Boolean, isDiscreteJump: Boolean) {
        val pageAdapter = adapter ?: return
        val first = firstVisibleAdapterPosition()
        if (first == RecyclerView.NO_POSITION) return
        val layoutManager = listReaderPages.layoutManager as LinearLayoutManager
        val visibleCount = (layoutManager.findLastVisibleItemPosition() - first + 1).coerceAtLeast(1)
        pageAdapter.preloadAround(first, visibleCount, direction, isFastScroll, isIdle, isDiscreteJump)
    }

    private fun updateProgressViews() {
        currentSourcePosition()?.let(::showPageNumber)
    }

    private fun showPageNumber(sourcePosition: Int) {
        tvReaderProgress.text = getString(R.string.reader_page_progress, sourcePosition + 1, entryNames.size)
        if (sliderReaderProgress.progress != sourcePosition) sliderReaderProgress.progress = sourcePosition
    }

    private fun scheduleCheckpoint(isIdle: Boolean, isDiscreteJump: Boolean) {
        mainHandler.removeCallbacks(checkpointRunnable)
        if (shouldPersistReaderCheckpointImmediately(isIdle, isDiscreteJump, isLifecycleEvent = false)) {
            saveProgress(forceCommit = false)
        } else {
            mainHandler.postDelayed(checkpointRunnable, READER_PROGRESS_CHECKPOINT_DELAY_MS)
        }
    }

    private fun saveProgress(forceCommit: Boolean) {
        if (adapter == null || entryNames.isEmpty()) return
        // A jump not laid out yet still counts as the page being read.
        val visible = jumpTarget?.let(::listOf) ?: visibleSourcePositions()
        val position = visible.firstOrNull() ?: return
        val offset = if (isHorizontalReading()) {
            0
        } else {
            listReaderPages.layoutManager?.findViewByPosition(firstVisibleAdapterPosition())?.top?.let { -it } ?: 0
        }
        progressController.save(
            file = file,
            position = position,
            offset = offset,
            forceCommit = forceCommit,
            coveredPosition = if (doublePageReading) visible.last() else null,
            totalCount = entryNames.size
        )
    }

    private fun jumpToSourcePage(sourcePosition: Int) {
        val mapper = positionMapper ?: return
        val adapterPosition = mapper.adapterPositionForSourcePosition(sourcePosition)
        if (adapterPosition < 0) return
        (listReaderPages.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(mapper.spreadStartAdapterPosition(adapterPosition), 0)
        showPageNumber(sourcePosition)
        jumpTarget = sourcePosition
        listReaderPages.post {
            jumpTarget = null
            preload(1, isFastScroll = false, isIdle = true, isDiscreteJump = true)
            scheduleCheckpoint(isIdle = false, isDiscreteJump = true)
        }
    }

    private fun canScrollForward(): Boolean {
        val forward = if (readingDirection == "right_to_left") -1 else 1
        return if (isHorizontalReading()) {
            listReaderPages.canScrollHorizontally(forward)
        } else {
            listReaderPages.canScrollVertically(1)
        }
    }

    // Double-page spreads are two half-width items, so after a fling the list is moved back onto
    // the nearest spread start.
    private fun alignSpread() {
        if (!doublePageReading) return
        val layoutManager = listReaderPages.layoutManager as? LinearLayoutManager ?: return
        val first = layoutManager.findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return
        val start = positionMapper?.spreadStartAdapterPosition(first) ?: return
        val target = layoutManager.findViewByPosition(start) ?: return
        // shown is how far the spread start sits from its edge; past half a spread, the next one wins.
        val shown = if (readingDirection == "right_to_left") listReaderPages.width - target.right else target.left
        val next = if (-shown > listReaderPages.width / 2) start + 2 else start
        if (shown != 0 && next < layoutManager.itemCount) {
            layoutManager.scrollToPositionWithOffset(next, 0)
        }
    }

    private fun toggleControls() {
        val toolbar = findViewById<View>(R.id.layoutReaderToolbar)
        val visibility = if (toolbar.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        toolbar.visibility = visibility
        findViewById<View>(R.id.layoutReaderProgress).visibility = visibility
    }

    // Re-creates the pages at the current page with the settings as they now are.
    private fun reloadPages() {
        val position = currentSourcePosition() ?: return
        saveProgress(forceCommit = false)
        showPages(position, 0)
    }

    private fun changeDirection(direction: String) {
        AppSettings.setReadingDirection(this, direction)
        reloadPages()
    }

    private fun toggleDoublePage() {
        val enabled = !AppSettings.isDoublePageReadingEnabled(this)
        if (enabled) {
            val reason = doublePageModeUnavailableReason(isHorizontalReading(), isLandscape())
            if (reason != null) {
                Toast.makeText(
                    this,
                    when (reason) {
                        DoublePageModeUnavailableReason.VERTICAL_READING -> R.string.double_page_requires_horizontal_reading
                        DoublePageModeUnavailableReason.LANDSCAPE_REQUIRED -> R.string.double_page_requires_landscape
                    },
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }
        AppSettings.setDoublePageReadingEnabled(this, enabled)
        Toast.makeText(
            this,
            if (enabled) R.string.double_page_reading_enabled else R.string.double_page_reading_disabled,
            Toast.LENGTH_SHORT
        ).show()
        reloadPages()
    }

    private fun openNextManga() {
        if (openingNext) return
        openingNext = true
        Toast.makeText(this, R.string.reader_next_loading, Toast.LENGTH_SHORT).show()
        val order = DirectorySortPolicy.savedOrder(PrefsGateway.open(this, BROWSER_PREFS_NAME))
        workExecutor.execute {
            val next = runCatching { findNextManga(file.absoluteFile, order) }
            mainHandler.post {
                openingNext = false
                if (isDestroyed) return@post
                val nextFile = next.getOrElse {
                    Toast.makeText(this, R.string.reader_next_unavailable, Toast.LENGTH_SHORT).show()
                    return@post
                }
                if (nextFile == null) {
                    Toast.makeText(this, R.string.reader_no_next_manga, Toast.LENGTH_SHORT).show()
                    return@post
                }
                startActivity(
                    Intent(this, MangaReaderActivity::class.java)
                        .putExtra(EXTRA_FILE_PATH, nextFile.absolutePath)
                )
                finish()
            }
        }
    }

    private fun enhanceCurrentPage() {
        val position = currentSourcePosition() ?: return
        val entryName = entryNames.getOrNull(position) ?: return
        enhancementDialog = PageEnhancementDialog.open(this, file, entryName, position + 1) {
            enhancementDialog = null
        }
    }

    private fun translateCurrentPage() {
        val position = currentSourcePosition() ?: return
        val entryName = entryNames.getOrNull(position) ?: return
        translationDialog = PageTranslationDialog.show(this, file, entryName)
    }

    private fun confirmDeleteCurrentPage() {
        val position = currentSourcePosition() ?: return
        if (!ArchiveEntryDeleter.canDeleteEntry(file)) {
            Toast.makeText(
                this,
                if (ComicArchive.isPdf(file)) R.string.delete_pdf_page_unsupported else R.string.delete_archive_image_unsupported,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.delete_archive_image_title)
            .setMessage(getString(R.string.delete_archive_image_message, position + 1))
            .setPositiveButton(R.string.delete) { _, _ -> deletePage(position) }
            .setNegativeButton(android.R.string.cancel, null)
            .createRounded()
            .show()
    }

    // Order: the key of the archive as it is now, the entry deletion, the progress remap to the
    // pages that remain, then the pages rebuilt from a fresh prepared cache.
    private fun deletePage(position: Int) {
        val entryName = entryNames.getOrNull(position) ?: return
        val remainingPositions = entryNames.indices.filter { it != position }
        saveProgress(forceCommit = true)
        adapter?.close()
        adapter = null
        listReaderPages.adapter = null
        val oldDirectory = preparedDir
        val originalKey = ReaderProgressStore.readerArchiveKey(file)
        workExecutor.execute {
            val deleted = ArchiveEntryDeleter.deleteEntry(file, entryName)
            if (deleted) {
                ReaderProgressStore.updateAfterPageDeletion(this, file, originalKey, remainingPositions)
            }
            mainHandler.post {
                if (isDestroyed) return@post
                Toast.makeText(
                    this,
                    if (deleted) R.string.delete_archive_image_success else R.string.delete_archive_image_failed,
                    Toast.LENGTH_SHORT
                ).show()
                if (deleted) oldDirectory?.let(viewModel::discardCache)
                if (deleted && remainingPositions.isEmpty()) {
                    finish()
                    return@post
                }
                val (resumePosition, offset) = progressController.readPositionAndOffset(file)
                prepare(resumePosition, offset)
            }
        }
    }

    companion object {
        const val EXTRA_FILE_PATH = "file_path"
        const val EXTRA_START_PAGE = "start_page"
        private const val FAST_SCROLL_DELTA = 120
        // The browser keeps its sort order in this preferences file.
        private const val BROWSER_PREFS_NAME = "browser"

        fun savedReadingProgress(context: Context, file: File): ComicLabMangaProgress? =
            ReaderProgressStore.savedReadingProgress(context, file)

        // Prepared page caches, one folder per archive version; the browser sweeps stale ones.
        fun preparedCacheRoot(context: Context): File = File(context.cacheDir, "prepared_reader")
    }
}
