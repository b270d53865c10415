/*
 * Shows the pages of one comic archive in a RecyclerView. Each page is extracted to a prepared
 * cache file on a single background worker, and the cached file is shown through a subsampling
 * image view. On bind, adapter positions are mapped to source pages. A cached page is shown at
 * once and pinned while a view holds it; a missing page shows a status label and queues an
 * extraction, whose result is posted back to the main thread as an item change. preloadAround
 * queues visible and nearby pages by priority, and a trim task deletes cache files that are
 * neither pinned nor visible once the count goes over the cap. close stops the worker and closes
 * every active decoder and the extractor; the cache lease is released only when all of those
 * closes succeed.
 */
package com.example.comiclab.ui.reader.manga

import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.davemorrissey.labs.subscaleview.ImageSource
import com.example.comiclab.ComicArchive
import com.example.comiclab.R
import com.example.comiclab.core.archive.cache.PreparedReaderCacheLeaseRegistry
import com.example.comiclab.core.reader.decode.preparedReaderNearbyPositions
import com.example.comiclab.core.reader.layout.ReaderPagePositionMapper
import com.example.comiclab.readerPageContentGravity
import com.example.comiclab.ui.reader.manga.page.calculateDisplayHeight
import java.io.File
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * pageFiles, entryNames and every position set below are indexed by source page, not by adapter
 * item. pageFiles[i] is the prepared file expected for entry i. The adapter must be closed to stop
 * extraction and to give the lease back.
 */
internal class SubsamplingMangaPageAdapter(
    private val context: Context,
    private val recyclerView: RecyclerView,
    private val archiveFile: File,
    private val entryNames: List<String>,
    private val pageFiles: List<File>,
    boundsByPosition: Map<Int, ComicArchive.ImageBounds>,
    private val preparedCacheDir: File,
    private val cacheUseLease: PreparedReaderCacheLeaseRegistry.Lease,
    private val baseDisplayWidth: Int,
    private val baseDisplayHeight: Int,
    private val readingDirection: String,
    private val doublePageReading: Boolean,
    private val coverSinglePage: Boolean,
    private val onPageReady: (Int) -> Unit,
    private val onPageTap: () -> Unit,
    private val onPageDecoded: (Int) -> Unit = {},
    private val closeWaitTimeoutMs: Long = PREPARED_READER_CLOSE_WAIT_TIMEOUT_MS,
    private val spreadAnchorSourcePosition: Int? = null
) : RecyclerView.Adapter<SubsamplingMangaPageAdapter.PageViewHolder>(),
    ReaderPageAdapterController {
    // Extraction runs on the worker thread, but RecyclerView notifications must run on the main
    // thread, so every UI update goes through this handler.
    private val mainHandler = Handler(Looper.getMainLooper())

    // This is set once by close() and never reset. It is volatile so the worker thread and image
    // callbacks see it and drop their work.
    @Volatile
    private var closed = false

    // This is opened lazily on the worker by preparedExtractor(). It is volatile for the
    // double-checked lock there, and it stays null if opening fails.
    @Volatile
    private var extractor: ComicArchive.PreparedImageExtractor? = null
    // One thread with an unbounded priority queue. Tasks run one at a time in ExtractTask order,
    // so visible pages overtake nearby ones, and trim tasks (priority 0) run only after every
    // queued extraction.
    private var extractExecutor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        PriorityBlockingQueue()
    )
    // This gives a tie-breaker so that tasks with the same priority run first-in, first-out.
    private val taskSequence = AtomicLong(0L)
    // This lock guards cachedPositions, pinnedPositions and visibleCachePositions, which both the
    // main thread and the worker change.
    private val cacheLock = Any()
    // Iteration order is the eviction order. Touching a position removes it and adds it again, so
    // the trim discards the page touched longest ago first.
    private val cachedPositions = LinkedHashSet<Int>()
    // This maps a position to the number of setReaderImage calls currently holding its file.
    // Positions in this map are never trimmed.
    private val pinnedPositions = LinkedHashMap<Int, Int>()
    // This is the source range last reported by preloadAround. The trim never deletes files in
    // this range.
    private var visibleCachePositions = IntRange.EMPTY
    // This is true while a trim task is queued, so that at most one trim waits in the queue at a
    // time.
    private val cacheTrimQueued = AtomicBoolean(false)
    // This holds positions with an extraction queued or running. A false result from add is how
    // submitExtraction detects a duplicate.
    private val loadingPositions = Collections.synchronizedSet(LinkedHashSet<Int>())
    // These are pages whose decode failed. They stay here until close and are never extracted
    // again.
    private val failedPositions = Collections.synchronizedSet(LinkedHashSet<Int>())
    // These are pages whose extraction failed. A tap on the retry label removes the page from this
    // set and queues it again.
    private val retryablePositions = Collections.synchronizedSet(LinkedHashSet<Int>())
    // This starts from the bounds passed in and is updated on the worker after each extraction.
    // onBindViewHolder reads it to size the page.
    private val pageBounds = Collections.synchronizedMap(boundsByPosition.toMutableMap())
    // These are views that may hold an open decoder. close() must close each one before the cache
    // lease can be released.
    private val activeSubsamplingViews = LinkedHashSet<ReaderSubsamplingImageView>()
    // This translates between adapter items and source pages; with double-page reading one item
    // can stand for more than one source page.
    private val positionMapper = ReaderPagePositionMapper(
        sourcePageCount = entryNames.size,
        doublePageReading = doublePageReading,
        coverSinglePage = coverSinglePage,
        spreadAnchorSourcePosition = spreadAnchorSourcePosition
    )

    // The item ID is the adapter position, which is stable because the item count is fixed at
    // construction.
    init {
        setHasStableIds(true)
        // Files left from an earlier session count as cached, so those pages bind at once without
        // being extracted again.
        pageFiles.forEachIndexed { position, file ->
            if (file.isFile && file.length() > 0L) cachedPositions += position
        }
    }

    // This is computed once, because the source page count and the layout options never change.
    private val adapterItemCount = positionMapper.adapterItemCount

    // This is the number of adapter items, which can differ from readerItemCount() when pages are
    // grouped.
    override fun getItemCount(): Int = adapterItemCount

    // This reports the number of source pages, not adapter items.
    override fun readerItemCount(): Int = entryNames.size

    override fun getItemId(position: Int): Long = position.toLong()

    // Builds a black container that handles taps, with a full-size image view and a centered
    // status label layered above the image.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val container = ReaderTapFrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            isClickable = true
            layoutParams = initialPageLayoutParams()
            onReaderTap = onPageTap
        }
        val imageView = ReaderSubsamplingImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        }
        val statusText = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            setTextColor(Color.WHITE)
            this.gravity = Gravity.CENTER
            val padding = (12 * resources.displayMetrics.density).roundToInt()
            setPadding(padding, padding, padding, padding)
            textSize = 14f
            visibility = View.GONE
        }
        container.addView(imageView)
        container.addView(statusText)
        // This lets the container skip its own tap detection when a touch starts on the retry
        // label.
        container.retryLabel = statusText
        return PageViewHolder(container, imageView, statusText).also { holder ->
            imageView.setOnReaderImageLoaded {
                reportDecodedPage(holder)
            }
            imageView.setOnReaderImageLoadFailed {
                boundImagePosition(holder)?.let(::markPageFailed)
            }
        }
    }

    // A reattached view whose image is already loaded gets no new load callback, so its page is
    // reported as decoded here instead.
    override fun onViewAttachedToWindow(holder: PageViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder.imageView.hasLoadedReaderImage()) {
            reportDecodedPage(holder)
        }
    }

    // Only attached holders report a decoded page, so detached views held in the RecyclerView
    // cache do not count as shown.
    private fun reportDecodedPage(holder: PageViewHolder) {
        if (holder.itemView.isAttachedToWindow) {
            boundImagePosition(holder)
                ?.let(onPageDecoded)
        }
    }

    // Returns the source page only while the holder still shows that page's file. It returns null
    // when the adapter is closed, the item maps to no page, or the page has failed. Example: if a
    // holder showing page 4 is rebound to page 5, a late callback compares page 5's path with
    // boundFilePath and passes only if page 5 was loaded.
    private fun boundImagePosition(holder: PageViewHolder): Int? {
        if (closed) return null
        val position = positionMapper
            .sourcePositionForAdapterPosition(holder.bindingAdapterPosition)
            ?: return null
        val file = pageFiles.getOrNull(position) ?: return null
        return position.takeIf { it !in failedPositions && holder.boundFilePath == file.absolutePath }
    }

    override fun onBindViewHolder(holder: PageViewHolder, adapterPosition: Int) {
        val sourcePosition = positionMapper
            .sourcePositionForAdapterPosition(adapterPosition)
        // When the adapter is closed or the mapper gives no valid source page, the item is shown
        // as an empty black page.
        if (
            closed ||
            sourcePosition == null ||
            sourcePosition !in entryNames.indices ||
            sourcePosition !in pageFiles.indices
        ) {
            bindEmptyPage(holder)
            return
        }
        val file = pageFiles[sourcePosition]
        val bounds = pageBounds[sourcePosition]
        holder.container.onReaderTap = onPageTap
        applyPageLayout(holder.container, bounds)
        applyImageLayout(
            imageView = holder.imageView,
            bounds = bounds,
            adapterPosition = adapterPosition
        )
        // A new image is loaded only when the holder shows a different file. Rebinding the same
        // file, as a notifyItemChanged does, keeps the current decoder and takes no new pin. This
        // way each setReaderImage call holds exactly one pin.
        val fileChanged = holder.boundFilePath != file.absolutePath
        val retryable = sourcePosition in retryablePositions
        val failed = sourcePosition in failedPositions
        // A retryable or failed state takes precedence over a cached file, so the status label is
        // shown instead of the image.
        if (!retryable && !failed && bindCachedPage(sourcePosition, pin = fileChanged)) {
            clearPageStatus(holder)
            holder.imageView.visibility = View.VISIBLE
            if (fileChanged) {
                holder.boundFilePath = file.absolutePath
                activeSubsamplingViews += holder.imageView
                // The trailing lambda releases the pin that bindCachedPage took above, once the
                // view invokes it.
                val opened = runCatching {
                    holder.imageView.setReaderImage(ImageSource.uri(Uri.fromFile(file))) {
                        releaseCachedPage(sourcePosition)
                    }
                }.isSuccess
                if (!opened) {
                    releaseCachedPage(sourcePosition)
                    markPageFailed(sourcePosition)
                }
            }
            // onPageReady is called both here and for placeholders, so callers learn that the item
            // was bound either way.
            onPageReady(sourcePosition)
            return
        }

        // The page is not cached. The image is cleared and a status label is shown: "retry",
        // "failed" or "loading".
        bindEmptyPage(holder)
        holder.statusText.setText(
            when {
                retryable -> R.string.reader_page_retry_extraction
                failed -> R.string.reader_page_load_failed
                else -> R.string.loading_reading
            }
        )
        if (retryable) {
            holder.statusText.setOnClickListener {
                // The check on remove lets only the first tap queue a new extraction, and the
                // label stops taking clicks until the page is bound again.
                if (retryablePositions.remove(sourcePosition)) {
                    holder.statusText.isClickable = false
                    holder.statusText.setText(R.string.loading_reading)
                    submitExtraction(sourcePosition, PRIORITY_VISIBLE)
                }
            }
        } else if (!failed) {
            // A failed page only shows its message. A page that is just missing queues an
            // extraction, or promotes one that is already queued.
            submitExtraction(sourcePosition, PRIORITY_VISIBLE)
        }
        holder.statusText.visibility = View.VISIBLE
        onPageReady(sourcePosition)
    }

    // This resets the label fully, so a reused holder never keeps an old retry listener.
    private fun clearPageStatus(holder: PageViewHolder) {
        holder.statusText.setOnClickListener(null)
        holder.statusText.isClickable = false
        holder.statusText.text = null
        holder.statusText.visibility = View.GONE
    }

    // boundFilePath is cleared before clearReaderImage runs, so that its callback can tell whether
    // the holder was rebound in the meantime.
    private fun bindEmptyPage(holder: PageViewHolder) {
        clearPageStatus(holder)
        holder.boundFilePath = null
        holder.imageView.visibility = View.INVISIBLE
        holder.imageView.clearReaderImage { result ->
            result.onFailure { error ->
                Log.w(
                    READER_ADAPTER_LOG_TAG,
                    "prepared reader image clear failed",
                    error
                )
            }.onSuccess {
                // If the holder was rebound before the clear finished, the view now holds a new
                // decoder and must stay in the active set for close().
                if (!closed && holder.boundFilePath == null) {
                    activeSubsamplingViews -= holder.imageView
                }
            }
        }
    }

    override fun onViewRecycled(holder: PageViewHolder) {
        clearPageStatus(holder)
        holder.boundFilePath = null
        // After close, clearing is skipped, because close() already closes each active view
        // through closeReaderImage.
        if (!closed) {
            holder.imageView.clearReaderImage { result ->
                result.onFailure { error ->
                    Log.w(
                        READER_ADAPTER_LOG_TAG,
                        "recycled prepared reader image clear failed",
                        error
                    )
                }.onSuccess {
                    if (!closed && holder.boundFilePath == null) {
                        activeSubsamplingViews -= holder.imageView
                    }
                }
            }
        }
        super.onViewRecycled(holder)
    }

    override fun preloadAround(
        firstVisiblePosition: Int,
        visibleItemCount: Int,
        scrollDirection: Int,
        isFastScroll: Boolean,
        isIdle: Boolean,
        isDiscreteJump: Boolean
    ) {
        if (closed || entryNames.isEmpty()) return
        // The first item is widened to the start of its spread, so both halves of a visible spread
        // count as visible.
        val firstSpreadStart = positionMapper
            .spreadStartAdapterPosition(firstVisiblePosition)
        val visiblePositions = positionMapper.sourcePositionsInAdapterRange(
            firstAdapterPosition = firstSpreadStart,
            itemCount = visibleItemCount.coerceAtLeast(1)
        )
        if (visiblePositions.isEmpty()) return
        val first = visiblePositions.first()
        val last = visiblePositions.last()
        // A direction of zero, meaning no scroll, is treated as forward.
        val movingForward = scrollDirection >= 0
        val visibleRange = first..last
        // Visible pages are moved to the recent end of the eviction order and excluded from
        // trimming, all under one lock.
        synchronized(cacheLock) {
            visibleCachePositions = visibleRange
            visibleRange.forEach { position ->
                if (cachedPositions.remove(position)) cachedPositions += position
            }
        }
        // Visible pages are queued first and at higher priority. Pages that are already cached or
        // loading are skipped, unless a queued task can be promoted.
        for (position in visibleRange) {
            submitExtraction(position, PRIORITY_VISIBLE)
        }
        orderedNearPositions(first, last, movingForward, isFastScroll, isIdle).forEach { position ->
            submitExtraction(position, PRIORITY_NEAR)
        }
        // A trim is scheduled only when the cache holds more than MAX_CACHED_PAGES files.
        scheduleCacheTrim()
    }

    override fun trimMemory(level: Int) {
        // Lower trim levels are ignored. At RUNNING_LOW or above, the images of all attached pages
        // are dropped, and the following rebind loads them again from the cached files.
        if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) return
        for (childIndex in 0 until recyclerView.childCount) {
            val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(childIndex)) as? PageViewHolder
            if (holder != null) {
                holder.boundFilePath = null
                holder.imageView.visibility = View.INVISIBLE
                holder.imageView.clearReaderImage { result ->
                    result.onFailure { error ->
                        Log.w(
                            READER_ADAPTER_LOG_TAG,
                            "trimmed prepared reader image clear failed",
                            error
                        )
                    }.onSuccess {
                        if (!closed && holder.boundFilePath == null) {
                            activeSubsamplingViews -= holder.imageView
                        }
                    }
                }
            }
        }
        // Rebinding goes through the safe notifier, because this can run while the RecyclerView is
        // computing its layout.
        notifyDataSetChangedSafely()
    }

    internal fun applyPageLayoutForTest(container: FrameLayout, bounds: ComicArchive.ImageBounds?) {
        applyPageLayout(container, bounds)
    }

    // Extraction, trim scheduling and close all read the current value, so a test can swap the
    // executor before it is used.
    internal var extractExecutorForTest: ThreadPoolExecutor
        get() = extractExecutor
        set(value) {
            extractExecutor = value
        }

    internal val activeSubsamplingViewsForTest: Set<ReaderSubsamplingImageView>
        get() = activeSubsamplingViews

    override fun close() {
        // close() can be called more than once; only the first call has any effect. shutdownNow
        // drops queued tasks without running them, so loadingPositions is cleared here instead.
        if (closed) return
        closed = true
        extractExecutor.shutdownNow()
        loadingPositions.clear()
        failedPositions.clear()
        retryablePositions.clear()
        // This snapshots the views that hold decoders, because their close callbacks remove them
        // from the live set.
        val subsamplingViews = activeSubsamplingViews.toList()
        val closeLock = Any()
        // The cache lease is released only after every decoder and the extractor closed successfully.
        var pendingCloseDependencies = subsamplingViews.size + 1
        // Worked count: with two active views, the counter starts at 3. Each decoder close and the
        // extractor close each decrement it once, and the lease closes only when it reaches 0 with
        // no failures.
        var allCloseDependenciesSucceeded = true
        var cacheLeaseCloseStarted = false
        // The lock makes the decrement and the failure flag atomic across callback threads.
        // cacheLeaseCloseStarted ensures the lease close thread is started at most once.
        fun recordCloseDependency(result: Result<Unit>) {
            val shouldCloseCacheLease = synchronized(closeLock) {
                result.onFailure { allCloseDependenciesSucceeded = false }
                pendingCloseDependencies -= 1
                pendingCloseDependencies == 0 &&
                    allCloseDependenciesSucceeded &&
                    !cacheLeaseCloseStarted.also { cacheLeaseCloseStarted = true }
            }
            if (!shouldCloseCacheLease) return
            // The lease is closed on its own daemon thread, so the thread that reported the last
            // close is not blocked.
            Thread(
                { runCatching { cacheUseLease.close() }
                    .onFailure { error ->
                        Log.w(
                            READER_ADAPTER_LOG_TAG,
                            "prepared reader cache lease close failed",
                            error
                        )
                    } },
                "ComicLabPreparedReaderLeaseClose"
            ).apply {
                isDaemon = true
                start()
            }
        }

        subsamplingViews.forEach { view ->
            view.closeReaderImage { result ->
                activeSubsamplingViews -= view
                result.onFailure { error ->
                    Log.w(
                        READER_ADAPTER_LOG_TAG,
                        "prepared reader Subsampling decoder close failed; cache lease retained",
                        error
                    )
                }
                recordCloseDependency(result)
            }
        }
        // The extractor is closed only after the worker stops, so an extraction in progress never
        // uses a closed extractor.
        closeExtractorAfterExtractionStops(::recordCloseDependency)
    }

    private fun closeExtractorAfterExtractionStops(onClosed: (Result<Unit>) -> Unit) {
        Thread(
            {
                // The worker is first given closeWaitTimeoutMs; after that the wait has no limit.
                // The extractor is never closed while the worker may still be running.
                if (!awaitExtractorTermination()) awaitExtractorTerminationAfterTimeout()
                // When no extractor was ever opened, the safe call yields Unit, and that counts as
                // a successful close.
                val result = runCatching<Unit> { extractor?.close() }
                result.onFailure { error ->
                    Log.w(READER_ADAPTER_LOG_TAG, "prepared extractor close failed", error)
                }
                onClosed(result)
            },
            "ComicLabPreparedReaderClose"
        ).apply {
            isDaemon = true
            start()
        }
    }

    private fun awaitExtractorTerminationAfterTimeout() {
        var interrupted = false
        // An interrupt restored by awaitExtractorTermination makes the first awaitTermination here
        // throw at once, which clears the flag. The loop then waits normally, and the interrupt is
        // restored once the worker has terminated.
        while (!extractExecutor.isTerminated) {
            try {
                if (extractExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)) break
            } catch (_: InterruptedException) {
                interrupted = true
            }
        }
        if (interrupted) Thread.currentThread().interrupt()
    }

    private fun awaitExtractorTermination(): Boolean {
        // Returns true only when the worker terminated within the timeout. A timeout or an
        // interrupt returns false and is logged, and the interrupt flag is restored.
        return try {
            if (extractExecutor.awaitTermination(closeWaitTimeoutMs, TimeUnit.MILLISECONDS)) {
                return true
            }
            Log.w(READER_ADAPTER_LOG_TAG, "prepared reader close timed out; cache cleanup is deferred")
            false
        } catch (error: InterruptedException) {
            Thread.currentThread().interrupt()
            Log.w(READER_ADAPTER_LOG_TAG, "prepared extractor close interrupted", error)
            false
        }
    }

    private fun notifyDataSetChangedSafely() {
        // notifyDataSetChanged is illegal during a layout pass, so the call is posted again every
        // UI_REFRESH_RETRY_MS until the layout is done. It is dropped once the adapter is closed.
        mainHandler.post {
            if (closed) return@post
            if (!recyclerView.isComputingLayout) {
                notifyDataSetChanged()
            } else {
                mainHandler.postDelayed(::notifyDataSetChangedSafely, UI_REFRESH_RETRY_MS)
            }
        }
    }

    private fun initialPageLayoutParams(): RecyclerView.LayoutParams {
        // Horizontal reading uses a fixed page box. Vertical reading uses the full width and the
        // minimum height until the page bounds are known.
        if (isHorizontalReading()) {
            return RecyclerView.LayoutParams(baseDisplayWidth, baseDisplayHeight)
        }
        return RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, MIN_READER_PAGE_HEIGHT)
    }

    private fun applyPageLayout(container: FrameLayout, bounds: ComicArchive.ImageBounds?) {
        val layoutParams = container.layoutParams as? RecyclerView.LayoutParams ?: initialPageLayoutParams()
        val targetWidth: Int
        val targetHeight: Int
        if (isHorizontalReading()) {
            targetWidth = baseDisplayWidth
            targetHeight = baseDisplayHeight
        } else {
            targetWidth = RecyclerView.LayoutParams.MATCH_PARENT
            // Without bounds, vertical height is estimated from the width. Example: a width of
            // 1080 gives 1080 × 1.45 = 1566, and the result is never below 320.
            targetHeight = bounds?.let { imageBounds ->
                calculateDisplayHeight(
                    width = imageBounds.width,
                    height = imageBounds.height,
                    imageWidth = baseDisplayWidth,
                    fallbackHeight = MIN_READER_PAGE_HEIGHT
                ).coerceAtLeast(MIN_READER_PAGE_HEIGHT)
            } ?: (baseDisplayWidth * ESTIMATED_READER_PAGE_HEIGHT_RATIO).roundToInt()
                .coerceAtLeast(MIN_READER_PAGE_HEIGHT)
        }
        // Unchanged params are not assigned again, so a rebind with the same size does not request
        // a new layout.
        if (layoutParams.width == targetWidth && layoutParams.height == targetHeight) return
        layoutParams.width = targetWidth
        layoutParams.height = targetHeight
        container.layoutParams = layoutParams
    }

    private fun applyImageLayout(
        imageView: ReaderSubsamplingImageView,
        bounds: ComicArchive.ImageBounds?,
        adapterPosition: Int
    ) {
        val layoutParams = imageView.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        val width: Int
        val height: Int
        val gravity: Int
        // In double-page mode with known, positive sizes, the image is scaled to fit the page box
        // with its aspect ratio kept. Example: a 1000×1500 box and an 800×1600 image give scales
        // of 1.25 and 0.9375; the smaller one wins, so the image is 750×1500. The alignment comes
        // from the reading direction and the item position.
        if (
            doublePageReading &&
            bounds != null &&
            bounds.width > 0 &&
            bounds.height > 0 &&
            baseDisplayWidth > 0 &&
            baseDisplayHeight > 0
        ) {
            val fitScale = min(
                baseDisplayWidth.toFloat() / bounds.width,
                baseDisplayHeight.toFloat() / bounds.height
            )
            width = (bounds.width * fitScale).roundToInt().coerceAtLeast(1)
            height = (bounds.height * fitScale).roundToInt().coerceAtLeast(1)
            gravity = readerPageContentGravity(
                readingDirection = readingDirection,
                position = adapterPosition,
                doublePageReading = true
            )
        } else {
            // In all other cases the image fills the container and is centered.
            width = FrameLayout.LayoutParams.MATCH_PARENT
            height = FrameLayout.LayoutParams.MATCH_PARENT
            gravity = Gravity.CENTER
        }
        if (
            layoutParams.width == width &&
            layoutParams.height == height &&
            layoutParams.gravity == gravity
        ) return
        layoutParams.width = width
        layoutParams.height = height
        layoutParams.gravity = gravity
        imageView.layoutParams = layoutParams
    }

    // A successful hit is removed and added again to mark it recent. If the file is missing or
    // empty, the position stays out of cachedPositions, so the next submitExtraction extracts it
    // again. pin adds one hold for the view that is about to load the file.
    private fun bindCachedPage(position: Int, pin: Boolean): Boolean {
        synchronized(cacheLock) {
            if (!cachedPositions.remove(position)) return false
            val cachedFile = pageFiles[position]
            if (!cachedFile.isFile || cachedFile.length() <= 0L) return false
            cachedPositions += position
            if (pin) pinnedPositions[position] = (pinnedPositions[position] ?: 0) + 1
            return true
        }
    }

    private fun releaseCachedPage(position: Int) {
        synchronized(cacheLock) {
            // Precondition: the position must be pinned. When it is not, checkNotNull throws
            // IllegalStateException. The last release removes the entry.
            val pins = checkNotNull(pinnedPositions[position])
            if (pins == 1) pinnedPositions.remove(position) else pinnedPositions[position] = pins - 1
        }
        // Dropping a pin can make a file eligible for deletion, so a trim check follows.
        scheduleCacheTrim()
    }

    private fun scheduleCacheTrim() {
        if (closed) return
        val overCapacity = synchronized(cacheLock) {
            cachedPositions.size > MAX_CACHED_PAGES
        }
        // At most one trim is queued at a time. If the executor rejects the task after shutdown,
        // the flag is reset so it cannot stay set.
        if (!overCapacity || !cacheTrimQueued.compareAndSet(false, true)) return
        try {
            extractExecutor.execute(
                ExtractTask(PRIORITY_TRIM, -1, taskSequence.getAndIncrement()) {
                    cacheTrimQueued.set(false)
                    trimPreparedCache()
                }
            )
        } catch (_: RejectedExecutionException) {
            cacheTrimQueued.set(false)
        }
    }

    private fun trimPreparedCache() {
        // The candidates are snapshotted in eviction order, leaving out visible and pinned pages.
        // Each one is checked again at deletion time, because the main thread may pin or show it
        // meanwhile.
        val unpinned = synchronized(cacheLock) {
            if (closed || cachedPositions.size <= MAX_CACHED_PAGES) return
            cachedPositions.filterNot { position ->
                position in visibleCachePositions || position in pinnedPositions
            }
        }
        for (position in unpinned) {
            // Each file is deleted inside the lease's exclusive usage and under cacheLock. When
            // withExclusiveUsage returns false, the pass stops.
            val shouldContinue = cacheUseLease.withExclusiveUsage {
                synchronized(cacheLock) {
                    if (
                        !closed &&
                        cachedPositions.size > MAX_CACHED_PAGES &&
                        position in cachedPositions &&
                        position !in visibleCachePositions &&
                        position !in pinnedPositions
                    ) {
                        val file = pageFiles[position]
                        ComicArchive.discardPreparedImageFile(file)
                        // A position leaves the set only if its file is really gone, so a failed
                        // delete is tried again in a later pass.
                        if (!file.isFile) cachedPositions.remove(position)
                    }
                }
            }
            if (!shouldContinue) break
            // The pass stops as soon as the count is at or below MAX_CACHED_PAGES. Example: with
            // 35 cached pages, at most the 3 oldest eligible files are deleted.
            if (synchronized(cacheLock) { closed || cachedPositions.size <= MAX_CACHED_PAGES }) break
        }
    }

    private fun submitExtraction(position: Int, priority: Int) {
        // Positions that are out of range, cached, failed or retryable never queue work.
        if (closed || position !in entryNames.indices || position !in pageFiles.indices) return
        val cached = synchronized(cacheLock) { position in cachedPositions }
        if (cached || position in failedPositions || position in retryablePositions) return
        // A page that is already loading queues again only when its queued task had a lower
        // priority and was removed. The new task then replaces it.
        if (!loadingPositions.add(position) && !promoteQueuedExtraction(position, priority)) return
        val task = ExtractTask(priority, position, taskSequence.getAndIncrement()) {
            extractPage(position)
        }
        // When execute throws, for example after shutdown, the page becomes retryable rather than
        // failed.
        runCatching { extractExecutor.execute(task) }
            .onFailure {
                loadingPositions.remove(position)
                markExtractionFailed(position)
            }
    }

    // Higher numbers mean higher priority. The method returns false when the task is already
    // running (and so not in the queue) or is queued at an equal or higher priority.
    private fun promoteQueuedExtraction(position: Int, priority: Int): Boolean {
        val queue = extractExecutor.queue
        val task = queue.filterIsInstance<ExtractTask>()
            .firstOrNull { it.position == position }
            ?: return false
        if (task.priority >= priority) return false
        // The queued task may have started running since the snapshot; only a
        // successful removal allows it to be replaced by a higher-priority one.
        if (!queue.remove(task)) return false
        // The flag makes a task that still reaches run() do nothing.
        task.cancelled = true
        return true
    }

    // This runs on the worker. On success it records the bounds, marks the page as most recent and
    // posts a ready change. A null or empty result, or any Throwable including OutOfMemoryError,
    // makes the page retryable. The change is posted only the first time the page becomes
    // retryable.
    private fun extractPage(position: Int) {
        var shouldRetry = false
        try {
            if (closed || position !in entryNames.indices || position !in pageFiles.indices) return
            val extracted = preparedExtractor()
                ?.extract(position, entryNames[position])
            // The extraction may outlast close(). Its result is then dropped without touching the
            // shared state.
            if (closed) return
            if (extracted != null && extracted.isFile && extracted.length() > 0L) {
                ComicArchive.preparedImageDisplayBounds(extracted)?.let { bounds ->
                    pageBounds[position] = bounds
                }
                synchronized(cacheLock) {
                    cachedPositions.remove(position)
                    cachedPositions += position
                }
                notifyPageFileChanged(position, ready = true)
            } else if (!closed && retryablePositions.add(position)) {
                shouldRetry = true
            }
        } catch (error: Throwable) {
            try {
                if (error is OutOfMemoryError) {
                    Log.w(READER_ADAPTER_LOG_TAG, "prepared page extraction OOM position=$position")
                    System.gc()
                } else {
                    Log.w(READER_ADAPTER_LOG_TAG, "prepared page extraction failed position=$position", error)
                }
            } finally {
                // This sits in a finally block, so the page is still marked retryable even if
                // logging throws.
                shouldRetry = !closed && retryablePositions.add(position)
            }
        } finally {
            // The page always leaves loadingPositions, including on early returns, so a later
            // submit can queue it again.
            loadingPositions.remove(position)
            if (shouldRetry) notifyPageFileChanged(position, ready = false)
        }
        // A new cached file can push the count over the cap, so the trim runs directly on the
        // worker after each extraction.
        trimPreparedCache()
    }

    private fun markExtractionFailed(position: Int) {
        // A retryable page can be extracted again on tap, while markPageFailed below is final.
        // Each notifies only when the page newly enters its set.
        if (!closed && retryablePositions.add(position)) {
            notifyPageFileChanged(position, ready = false)
        }
    }

    private fun markPageFailed(position: Int) {
        if (!closed && failedPositions.add(position)) {
            notifyPageFileChanged(position, ready = false)
        }
    }

    private fun notifyPageFileChanged(position: Int, ready: Boolean) {
        mainHandler.post {
            // Changes are posted again while the RecyclerView is computing its layout. A negative
            // adapter position means no item shows this page, so nothing is notified.
            if (closed || position !in entryNames.indices) return@post
            if (recyclerView.isComputingLayout) {
                mainHandler.postDelayed({ notifyPageFileChanged(position, ready) }, UI_REFRESH_RETRY_MS)
                return@post
            }
            positionMapper.adapterPositionForSourcePosition(position)
                .takeIf { it >= 0 }
                ?.let(::notifyItemChanged)
            // onPageReady fires only for a successful extraction, not for failure notices.
            if (ready) onPageReady(position)
        }
    }

    private fun preparedExtractor(): ComicArchive.PreparedImageExtractor? {
        // Double-checked locking on the adapter instance. If opening throws, the field stays null,
        // so the next extraction tries again; a null extractor leaves that page retryable.
        return extractor ?: synchronized(this) {
            extractor ?: runCatching {
                ComicArchive.openPreparedImageExtractor(archiveFile, preparedCacheDir)
            }.getOrNull().also { extractor = it }
        }
    }

    private fun orderedNearPositions(
        firstVisible: Int,
        lastVisible: Int,
        movingForward: Boolean,
        isFastScroll: Boolean,
        isIdle: Boolean
    ): List<Int> {
        return preparedReaderNearbyPositions(
            firstVisible = firstVisible,
            lastVisible = lastVisible,
            entryCount = entryNames.size,
            movingForward = movingForward,
            beforeCount = if (isIdle) IDLE_PREPARE_BEFORE_COUNT else NORMAL_PREPARE_BEFORE_COUNT,
            afterCount = when {
                isFastScroll -> FAST_PREPARE_FORWARD_COUNT
                isIdle -> IDLE_PREPARE_FORWARD_COUNT
                else -> NORMAL_PREPARE_FORWARD_COUNT
            }
        )
    }

    private fun isHorizontalReading(): Boolean {
        // Every other direction value means vertical scrolling with variable page heights.
        return readingDirection == "right_to_left" || readingDirection == "left_to_right"
    }

    // This adapter does not implement these controller hooks; both do nothing.
    override fun applyDebugZoomToVisiblePages(
        recyclerView: RecyclerView,
        scale: Float,
        panX: Float,
        panY: Float
    ) = Unit

    override fun flushPendingRefreshesIfIdle() = Unit

    class PageViewHolder(
        val container: ReaderTapFrameLayout,
        val imageView: ReaderSubsamplingImageView,
        val statusText: TextView
    ) : RecyclerView.ViewHolder(container) {
        /**
         * This is the path last given to setReaderImage, or null while the view is empty. It is
         * used to skip reloads and to ignore stale callbacks.
         */
        var boundFilePath: String? = null
    }

    // Queue order: a higher priority runs first, and equal priorities run in submission order.
    // Example: a visible task (priority 100, sequence 7) runs before a nearby task (60, 2), and
    // two visible tasks with sequences 3 and 7 run in that order.
    private class ExtractTask(
        val priority: Int,
        val position: Int,
        private val sequence: Long,
        private val block: () -> Unit
    ) : Runnable, Comparable<ExtractTask> {
        @Volatile
        var cancelled: Boolean = false

        override fun run() {
            if (!cancelled) block()
        }

        /**
         * Comparing other.priority with priority reverses the order, so the smallest-first
         * priority queue yields the highest priority first.
         */
        override fun compareTo(other: ExtractTask): Int {
            return other.priority.compareTo(priority).takeIf { it != 0 }
                ?: sequence.compareTo(other.sequence)
        }
    }

    // Turns confirmed single taps into performClick and onReaderTap. onSingleTapConfirmed waits
    // out a possible double tap, and onDown returns true so the detector tracks the whole gesture.
    class ReaderTapFrameLayout(context: Context) : FrameLayout(context) {
        var onReaderTap: (() -> Unit)? = null
        var retryLabel: TextView? = null
        private var tappingRetryLabel = false
        private val tapDetector = GestureDetector(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onDown(e: MotionEvent): Boolean = true

                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    performClick()
                    return true
                }
            }
        )

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                // The choice is made on ACTION_DOWN and kept for the whole gesture. A touch that
                // starts on the shown, clickable retry label bypasses the detector, so a retry tap
                // does not also fire onReaderTap.
                tappingRetryLabel = retryLabel?.let { label ->
                    label.isShown &&
                        label.isClickable &&
                        event.x >= label.left &&
                        event.x < label.right &&
                        event.y >= label.top &&
                        event.y < label.bottom
                } ?: false
            }
            if (!tappingRetryLabel) {
                tapDetector.onTouchEvent(event)
            }
            // Children still get every event, so the label's click listener and the image view's
            // own gestures keep working.
            return super.dispatchTouchEvent(event)
        }

        override fun performClick(): Boolean {
            super.performClick()
            onReaderTap?.invoke()
            return true
        }
    }

    companion object {
        /**
         * MAX_CACHED_PAGES caps the number of prepared files kept. Higher priority values run
         * first. UI_REFRESH_RETRY_MS spaces the retries made during layout, and the close timeout
         * is in milliseconds.
         */
        private const val MAX_CACHED_PAGES = 32
        private const val PRIORITY_TRIM = 0
        private const val PRIORITY_NEAR = 60
        private const val PRIORITY_VISIBLE = 100
        private const val NORMAL_PREPARE_BEFORE_COUNT = 1
        private const val NORMAL_PREPARE_FORWARD_COUNT = 8
        private const val IDLE_PREPARE_BEFORE_COUNT = 3
        private const val IDLE_PREPARE_FORWARD_COUNT = 18
        private const val FAST_PREPARE_FORWARD_COUNT = 14
        private const val ESTIMATED_READER_PAGE_HEIGHT_RATIO = 1.45f
        private const val MIN_READER_PAGE_HEIGHT = 320
        private const val UI_REFRESH_RETRY_MS = 48L
        private const val PREPARED_READER_CLOSE_WAIT_TIMEOUT_MS = 8000L
        private const val READER_ADAPTER_LOG_TAG = "ComicLabReader"
    }
}
