/*
 * Shows the pages of one PDF in a RecyclerView as bitmaps rendered on background decode threads
 * through one shared PDF reader session. Each page first gets a preview render; the visible pages
 * then get a full-quality render, or, when a full render of the page would pass the pixel budget,
 * full-quality tiles of the part on screen laid over the preview. Full renders and tiles live in
 * two LRU bitmap caches sized from available memory. preloadAround queues previews and full
 * renders around the visible pages as PreloadWindow decides, a failed or out-of-memory decode of a
 * visible page is retried once at a smaller width, and a memory trim keeps only the protected
 * pages. Every opened PDF records a PdfReaderDiagnostics session, persisted on close.
 */
package com.example.comiclab.ui.reader.manga

import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.comiclab.MAX_READER_DECODE_HEIGHT
import com.example.comiclab.MAX_READER_DECODE_WIDTH
import com.example.comiclab.MAX_READER_TILE_DECODE_WIDTH
import com.example.comiclab.R
import com.example.comiclab.core.archive.ArchiveReaderSession
import com.example.comiclab.core.archive.ArchiveReaderSessionBounds
import com.example.comiclab.core.archive.PdfPageRenderer
import com.example.comiclab.core.archive.SharedArchiveReaderSession
import com.example.comiclab.core.diagnostics.PdfReaderDiagnostics
import com.example.comiclab.core.reader.decode.calculatePdfPreviewWidth
import com.example.comiclab.core.reader.decode.calculatePdfRenderWidthByPixelBudget
import com.example.comiclab.core.reader.decode.fastPdfPreviewPreloadPriorityForReader
import com.example.comiclab.core.reader.decode.isReaderTileVisible
import com.example.comiclab.core.reader.decode.pdfDecodeThreadCountForScroll
import com.example.comiclab.core.reader.decode.pdfFullBitmapCacheSizeKb
import com.example.comiclab.core.reader.decode.pdfTileBitmapCacheSizeKb
import com.example.comiclab.core.reader.decode.reducedDecodeDimensionForRetry
import com.example.comiclab.core.reader.decode.shouldCancelPreloadAfterOutOfMemory
import com.example.comiclab.core.reader.decode.shouldPreloadBackgroundFullPagesForReader
import com.example.comiclab.core.reader.decode.shouldRefreshBoundReaderPageImmediately
import com.example.comiclab.core.reader.decode.shouldReleasePreviewAfterFullDecode
import com.example.comiclab.core.reader.decode.shouldRetryFullPageAfterFailure
import com.example.comiclab.core.reader.decode.shouldRetryPdfPageAfterFailure
import com.example.comiclab.core.reader.decode.shouldScheduleImmediateFullDecodeForReader
import com.example.comiclab.core.reader.decode.shouldSkipPdfPreloadAfterMemoryTrim
import com.example.comiclab.core.reader.decode.shouldSkipTiledPdfPreviewDecodeAfterMemoryTrim
import com.example.comiclab.core.reader.decode.shouldUsePdfTiledRendering
import com.example.comiclab.core.reader.decode.visiblePreviewPriorityForReader
import com.example.comiclab.core.reader.layout.ReaderPagePositionMapper
import com.example.comiclab.readerPageContentGravity
import com.example.comiclab.ui.reader.manga.page.DisplaySize
import com.example.comiclab.ui.reader.manga.page.PageTile
import com.example.comiclab.ui.reader.manga.page.PreloadWindow
import com.example.comiclab.ui.reader.manga.page.buildPageTiles
import com.example.comiclab.ui.reader.manga.page.calculateDisplayHeight
import com.example.comiclab.ui.reader.manga.page.calculateFitInsideSize
import com.example.comiclab.ui.reader.manga.page.calculateSampleSizeForWidth
import com.example.comiclab.ui.reader.manga.page.sourceToDisplayY
import java.io.File
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.roundToInt

/**
 * entryNames are the PDF's page entries in page order; every position below is a source page, not
 * an adapter item. The adapter opens the PDF at construction and must be closed.
 */
internal class MangaPageAdapter(
    private val context: Context,
    private val recyclerView: RecyclerView,
    pdfFile: File,
    private val entryNames: List<String>,
    private val baseDisplayWidth: Int,
    private val baseDisplayHeight: Int,
    private val readingDirection: String,
    private val doublePageReading: Boolean,
    coverSinglePage: Boolean,
    private val onPageTap: () -> Unit,
    spreadAnchorSourcePosition: Int? = null
) : RecyclerView.Adapter<MangaPageAdapter.PageViewHolder>(),
    ReaderPageAdapterController {
    /**
     * Binding maps an adapter item to its source page, shows whatever bitmaps are already cached,
     * and queues a preview decode. The host calls preloadAround with the viewport state; it sets
     * the visible range and the decode thread count, then queues previews, full renders and tiles.
     * All tasks go through one executor whose queue is ordered by DecodeTask priority. Each task
     * finishes either by posting a refresh of the holders bound to its page to mainHandler, or
     * through onDecodeFailed. Decode threads and the main thread share the caches, loadingKeys,
     * pageBounds and closed. After close, every entry point returns early.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Decode threads read this flag, so it is volatile. It is set once, in close, and never
     * cleared.
     */
    @Volatile
    private var closed = false

    // Every decode takes its own lease, so the renderer stays open until the last running decode
    // returns, even after close() gave back the adapter's lease.
    private val sharedSession = SharedArchiveReaderSession.wrap(PdfPageRenderer.openReaderSession(pdfFile))
    /**
     * The adapter's own lease keeps the session open between decodes. It is released in close.
     */
    private val ownerLease = sharedSession.acquire()
    /**
     * Read once. It decides whether tiling, the PDF-specific retry and skip rules, and diagnostics
     * apply.
     */
    private val isPdfSource = ownerLease.isPdfSource()

    /** The diagnostics session of this opened PDF; MangaPageImageView reports draws to it. */
    val pdfDiagnostics: PdfReaderDiagnostics.Session? = if (isPdfSource) PdfReaderDiagnostics.begin(pdfFile) else null

    /**
     * The heap limit in KB, capped to fit an Int. Example: a 512 MB heap gives 524288.
     */
    private val maxMemoryKb = (Runtime.getRuntime().maxMemory() / 1024L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    /**
     * The full-render cache size depends on doublePageReading, while the tile cache size below
     * does not.
     */
    private val fullBitmapCache = MangaPageAdapterFullBitmapCache(pdfFullBitmapCacheSizeKb(maxMemoryKb, doublePageReading))
    private val tileBitmapCache = MangaPageAdapterTileBitmapCache(pdfTileBitmapCacheSizeKb(maxMemoryKb))
    // Previews stay while their page is inside the last preview window (or until a full render
    // replaces them).
    private val previewBitmaps = ConcurrentHashMap<Int, Bitmap>()
    /**
     * A page's size is filled in by the first decode that reads it. Until then it is absent, and
     * layout falls back to estimated sizes.
     */
    private val pageBounds = ConcurrentHashMap<Int, ArchiveReaderSessionBounds>()
    // Pages whose visible decode failed after its retry; they show the failure label until close.
    private val failedPositions = Collections.synchronizedSet(LinkedHashSet<Int>())
    // Decode keys queued or running, so a page is never queued twice.
    private val loadingKeys = Collections.synchronizedSet(LinkedHashSet<DecodeKey>())
    // Pages whose bound holders could not be refreshed during a layout pass.
    private val pendingRefreshes = LinkedHashSet<Int>()
    /**
     * Written by preloadAround on the main thread and read by decode threads in onDecodeFailed,
     * hence volatile.
     */
    @Volatile
    private var visibleRange = IntRange.EMPTY
    /**
     * The window from the last preloadAround call. trimMemory takes its protected range from it.
     */
    private var preloadWindow: PreloadWindow? = null
    /**
     * Set by trimMemory and never reset, so the low-memory skip rules apply until close.
     */
    @Volatile
    private var lowMemoryMode = false

    /**
     * Starts with one thread. The priority queue has no bound, so the pool never grows past its
     * core size; that is why preloadAround sets the core size as well as the maximum.
     */
    private val decodeExecutor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, PriorityBlockingQueue())
    /**
     * Ids only grow. They break priority ties in submission order and name tasks in diagnostics.
     */
    private val taskSequence = AtomicLong(0L)

    /**
     * In double-page mode one adapter item can hold two source pages, or a blank half. This mapper
     * converts between adapter items and source pages.
     */
    private val positionMapper = ReaderPagePositionMapper(
        sourcePageCount = entryNames.size,
        doublePageReading = doublePageReading,
        coverSinglePage = coverSinglePage,
        spreadAnchorSourcePosition = spreadAnchorSourcePosition
    )
    /**
     * The page list is fixed, so the item count is computed once.
     */
    private val adapterItemCount = positionMapper.adapterItemCount

    init {
        // Ids are the adapter positions (see getItemId).
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = adapterItemCount

    /**
     * Counts source pages, whereas getItemCount counts adapter items.
     */
    override fun readerItemCount(): Int = entryNames.size

    override fun getItemId(position: Int): Long = position.toLong()

    // A black tap container holding the page content (the page bitmap with its tile layer above)
    // and a centered status label.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val container = SubsamplingMangaPageAdapter.ReaderTapFrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            isClickable = true
            // Horizontal reading uses a fixed page box, so a blank double-page half keeps its width.
            layoutParams = if (isHorizontalReading()) {
                RecyclerView.LayoutParams(baseDisplayWidth, baseDisplayHeight)
            } else {
                // A vertical page starts at the minimum height. applyPageLayout resizes it on
                // bind.
                RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, MIN_READER_PAGE_HEIGHT)
            }
            onReaderTap = onPageTap
        }
        val pageContent = FrameLayout(context)
        val imageView = MangaPageImageView(this, context).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            // The image is stretched to pageContent, which applyPageLayout sizes to the page's
            // display size.
            scaleType = ImageView.ScaleType.FIT_XY
        }
        // Added after the image view, so the tiles draw above the preview.
        val tileLayer = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        pageContent.addView(imageView)
        pageContent.addView(tileLayer)
        val statusText = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            setTextColor(Color.WHITE)
            textSize = 14f
            visibility = View.GONE
        }
        container.addView(pageContent)
        container.addView(statusText)
        // The image view keeps a link back to its holder.
        return PageViewHolder(container, pageContent, imageView, tileLayer, statusText).also { imageView.holder = it }
    }

    override fun onBindViewHolder(holder: PageViewHolder, adapterPosition: Int) {
        val bindStarted = SystemClock.elapsedRealtimeNanos()
        // Null for a blank half of a spread.
        val position = positionMapper.sourcePositionForAdapterPosition(adapterPosition)
        // Any diagnostic placeholder left from the previous bind is closed as "rebound" before the
        // holder is reused.
        abandonPlaceholder(holder, "rebound")
        holder.boundPosition = position ?: RecyclerView.NO_POSITION
        holder.boundAdapterPosition = adapterPosition
        // Clearing the old bitmap and tiles first keeps another page from flashing. It also means
        // the drawable check below only sees bitmaps that showPage set for this page.
        holder.imageView.setImageDrawable(null)
        holder.tileLayer.removeAllViews()
        // A closed adapter, a blank half or an out-of-range page shows an empty page box.
        if (closed || position == null || position !in entryNames.indices) {
            holder.boundPosition = RecyclerView.NO_POSITION
            holder.statusText.visibility = View.GONE
            return
        }
        showPage(holder, position)
        // A page with nothing to show yet waits as a diagnostic placeholder for its preview.
        if (holder.imageView.drawable == null && position !in failedPositions) {
            holder.pdfDiagnosticDrawId = pdfDiagnostics?.placeholderStarted(position) ?: 0L
            holder.pdfDiagnosticDrawPosition = position
            // Bound pages queue their preview at visible priority, even before preloadAround runs.
            submitDecode(DecodeKey(position, DecodeKind.PREVIEW), visiblePreviewPriority(), isPreload = false)
        }
        // Reports how long this bind took.
        pdfDiagnostics?.binding(position, SystemClock.elapsedRealtimeNanos() - bindStarted)
    }

    override fun onViewRecycled(holder: PageViewHolder) {
        // Same clean-up as a rebind, so a recycled holder has no page and no pending placeholder.
        abandonPlaceholder(holder, "recycled")
        holder.boundPosition = RecyclerView.NO_POSITION
        holder.imageView.setImageDrawable(null)
        holder.tileLayer.removeAllViews()
        super.onViewRecycled(holder)
    }

    private fun abandonPlaceholder(holder: PageViewHolder, reason: String) {
        // An id of 0 means no placeholder is open.
        if (holder.pdfDiagnosticDrawId != 0L) pdfDiagnostics?.abandoned(holder.pdfDiagnosticDrawId, reason)
        holder.pdfDiagnosticDrawId = 0L
        holder.pdfDiagnosticDrawPosition = RecyclerView.NO_POSITION
    }

    // Sizes the holder for the page and shows the best bitmap held for it: the full render, else
    // the preview, with any cached tiles of a tiled page above it.
    private fun showPage(holder: PageViewHolder, position: Int) {
        val bounds = pageBounds[position]
        val displaySize = applyPageLayout(holder, bounds, holder.boundAdapterPosition)
        // The full render takes precedence; the preview is the fallback.
        val bitmap = fullBitmapCache.get(position) ?: previewBitmaps[position]
        if (bitmap != null) {
            val wasEmpty = holder.imageView.drawable == null
            holder.imageView.setImageBitmap(bitmap)
            // Reported only for the first bitmap after the placeholder, and only if the
            // placeholder was for this page. The identity check tells a preview from a full
            // render.
            if (wasEmpty && holder.pdfDiagnosticDrawId != 0L && holder.pdfDiagnosticDrawPosition == position) {
                pdfDiagnostics?.placeholderBound(holder.pdfDiagnosticDrawId, if (bitmap === previewBitmaps[position]) "preview" else "full")
            }
        }
        // Tiles are rebuilt from the cache on every refresh.
        holder.tileLayer.removeAllViews()
        if (bounds != null && isTiled(bounds, displaySize)) {
            val decodeWidth = tileDecodeWidth(displaySize)
            pageTiles(bounds, displaySize).forEach { tile ->
                val tileBitmap = tileBitmapCache.get(TileKey(position, tile.index, decodeWidth)) ?: return@forEach
                // Each tile's source rows are converted to display rows. The tile view is placed
                // at top with height bottom - top.
                val top = sourceToDisplayY(tile.sourceRect.top, bounds.height, displaySize.height)
                val bottom = sourceToDisplayY(tile.sourceRect.bottom, bounds.height, displaySize.height)
                holder.tileLayer.addView(ImageView(context).apply {
                    scaleType = ImageView.ScaleType.FIT_XY
                    setImageBitmap(tileBitmap)
                    layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bottom - top).apply { topMargin = top }
                })
            }
        }
        // A failed page keeps its label even when a preview is shown under it.
        val failed = position in failedPositions
        if (holder.imageView.drawable == null || failed) {
            holder.statusText.setText(if (failed) R.string.reader_page_load_failed else R.string.loading_reading)
            holder.statusText.visibility = View.VISIBLE
        } else {
            holder.statusText.visibility = View.GONE
        }
    }

    // Horizontal reading fits the page inside the page box (to one half in double-page mode, placed
    // by readerPageContentGravity); vertical reading shows it at full width with its own height.
    private fun applyPageLayout(holder: PageViewHolder, bounds: ArchiveReaderSessionBounds?, adapterPosition: Int): DisplaySize {
        val horizontal = isHorizontalReading()
        // Before the bounds are known, horizontal pages fill the box. Vertical pages get 1.45
        // times the width: a width of 1080 gives 1566, and never less than 320.
        val displaySize = bounds?.let(::displaySizeFor) ?: if (horizontal) {
            DisplaySize(baseDisplayWidth, baseDisplayHeight)
        } else {
            DisplaySize(baseDisplayWidth, (baseDisplayWidth * ESTIMATED_READER_PAGE_HEIGHT_RATIO).roundToInt().coerceAtLeast(MIN_READER_PAGE_HEIGHT))
        }
        val containerParams = holder.container.layoutParams as RecyclerView.LayoutParams
        // Horizontal pages always take the whole page box. Vertical pages match the list width and
        // take the page's height.
        val containerWidth = if (horizontal) baseDisplayWidth else RecyclerView.LayoutParams.MATCH_PARENT
        val containerHeight = if (horizontal) baseDisplayHeight else displaySize.height
        // Layout params are only reassigned when they change, so rebinding an unchanged page
        // requests no new layout.
        if (containerParams.width != containerWidth || containerParams.height != containerHeight) {
            containerParams.width = containerWidth
            containerParams.height = containerHeight
            holder.container.layoutParams = containerParams
        }
        // The gravity depends on the adapter item, so the two halves of a spread sit on opposite
        // sides.
        val gravity = readerPageContentGravity(readingDirection, adapterPosition, doublePageReading)
        val contentParams = holder.pageContent.layoutParams as? FrameLayout.LayoutParams
        if (contentParams == null || contentParams.width != displaySize.width ||
            contentParams.height != displaySize.height || contentParams.gravity != gravity
        ) {
            holder.pageContent.layoutParams = FrameLayout.LayoutParams(displaySize.width, displaySize.height, gravity)
        }
        return displaySize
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
        // The first visible item is moved to the start of its spread so that both halves count. At
        // least one item is always looked at.
        val visiblePositions = positionMapper.sourcePositionsInAdapterRange(
            firstAdapterPosition = positionMapper.spreadStartAdapterPosition(firstVisiblePosition),
            itemCount = visibleItemCount.coerceAtLeast(1)
        )
        // Happens, for example, when the visible items hold no source page.
        if (visiblePositions.isEmpty()) return
        val first = visiblePositions.first()
        val last = visiblePositions.last()
        visibleRange = first..last
        // The leases share one renderer, so the sessions are never independent.
        val threads = pdfDecodeThreadCountForScroll(isPdfSource, isFastScroll, hasIndependentSessions = false)
        // ThreadPoolExecutor rejects a core size above the maximum or a maximum below the core.
        // Raising the maximum first, then setting the core, then the maximum works both when
        // growing and when shrinking the pool.
        if (threads > decodeExecutor.maximumPoolSize) decodeExecutor.maximumPoolSize = threads
        decodeExecutor.corePoolSize = threads
        decodeExecutor.maximumPoolSize = threads
        val window = PreloadWindow.from(first, last, entryNames.lastIndex, scrollDirection, isFastScroll, isIdle, isPdfSource)
        preloadWindow = window
        pdfDiagnostics?.note(
            "viewport",
            "pages=${first + 1}-${last + 1} direction=$scrollDirection fast=$isFastScroll idle=$isIdle jump=$isDiscreteJump"
        )
        // Previews outside the new preview range are dropped. Example: with previewStart 3 and
        // previewEnd 9, the preview of page 12 goes.
        previewBitmaps.keys.filter { it !in window.previewStart..window.previewEnd }.forEach { previewBitmaps.remove(it) }

        val previewPriority = visiblePreviewPriority()
        // While scrolling, visible pages get only previews unless the helper asks for a full
        // decode right away, for instance after a jump.
        val fullNow = isIdle || shouldScheduleImmediateFullDecodeForReader(isPdfSource, isDiscreteJump)
        for (position in visibleRange) {
            submitDecode(DecodeKey(position, DecodeKind.PREVIEW), previewPriority, isPreload = false)
            if (fullNow) requestFull(position, PRIORITY_VISIBLE_FULL, isPreload = false)
        }
        window.previewPositions.forEach { position ->
            val distance = if (position > last) position - last - 1 else first - position - 1
            val priority = if (isPdfSource && isFastScroll) {
                fastPdfPreviewPreloadPriorityForReader(distance, previewPriority, PRIORITY_BACKGROUND)
            } else {
                PRIORITY_NEAR
            }
            submitDecode(DecodeKey(position, DecodeKind.PREVIEW), priority, isPreload = true)
        }
        window.fullPositions.forEach { requestFull(it, PRIORITY_NEAR, isPreload = true) }
        // Full renders of the wider preview range are queued at background priority when the
        // helper allows.
        if (shouldPreloadBackgroundFullPagesForReader(isPdfSource, isFastScroll, isIdle)) {
            window.previewPositions.forEach { requestFull(it, PRIORITY_BACKGROUND, isPreload = true) }
        }
    }

    // A page whose bounds are not known yet queues a full task that reads them first; a tiled page
    // asks for the tiles on screen in its bound holders instead of a full render.
    private fun requestFull(position: Int, priority: Int, isPreload: Boolean) {
        // The full render is already cached, so there is nothing to queue.
        if (fullBitmapCache.get(position) != null) return
        val bounds = pageBounds[position]
        // With unknown bounds, a FULL task is queued anyway. runDecode reads the bounds and sends
        // a tiled page back here.
        if (bounds == null || !isTiled(bounds, displaySizeFor(bounds))) {
            submitDecode(DecodeKey(position, DecodeKind.FULL), priority, isPreload)
            return
        }
        val displaySize = displaySizeFor(bounds)
        // Tiles are only requested for pages bound to an attached holder. A tiled page that is off
        // screen gets none.
        boundHolders(position).forEach { holder ->
            val contentTop = holder.itemView.top + holder.pageContent.top
            pageTiles(bounds, displaySize).forEach { tile ->
                val top = sourceToDisplayY(tile.sourceRect.top, bounds.height, displaySize.height)
                val bottom = sourceToDisplayY(tile.sourceRect.bottom, bounds.height, displaySize.height)
                if (isReaderTileVisible(top, bottom, -contentTop, recyclerView.height - contentTop)) {
                    submitDecode(DecodeKey(position, DecodeKind.TILE, tile.index), priority, isPreload)
                }
            }
        }
    }

    private fun visiblePreviewPriority(): Int =
        visiblePreviewPriorityForReader(isPdfSource, PRIORITY_VISIBLE_PREVIEW, PRIORITY_VISIBLE_FULL)

    private fun displaySizeFor(bounds: ArchiveReaderSessionBounds): DisplaySize =
        if (isHorizontalReading()) {
            calculateFitInsideSize(bounds.width, bounds.height, baseDisplayWidth, baseDisplayHeight)
        } else {
            DisplaySize(
                baseDisplayWidth,
                calculateDisplayHeight(bounds.width, bounds.height, baseDisplayWidth, MIN_READER_PAGE_HEIGHT)
                    .coerceAtLeast(MIN_READER_PAGE_HEIGHT)
            )
        }

    private fun isTiled(bounds: ArchiveReaderSessionBounds, displaySize: DisplaySize): Boolean =
        isPdfSource && shouldUsePdfTiledRendering(bounds.width, bounds.height, displaySize.width * PDF_RENDER_SCALE, PDF_MAX_FULL_RENDER_PIXELS)

    private fun tileDecodeWidth(displaySize: DisplaySize): Int =
        (displaySize.width * PDF_RENDER_SCALE).coerceAtMost(MAX_READER_TILE_DECODE_WIDTH)

    private fun pageTiles(bounds: ArchiveReaderSessionBounds, displaySize: DisplaySize): List<PageTile> =
        buildPageTiles(bounds.width, bounds.height, displaySize.width, tileDecodeWidth(displaySize), isPdfSource)

    private fun fullRenderWidth(bounds: ArchiveReaderSessionBounds, displaySize: DisplaySize): Int =
        if (isPdfSource) {
            calculatePdfRenderWidthByPixelBudget(
                bounds.width, bounds.height, displaySize.width, PDF_RENDER_SCALE,
                MAX_READER_DECODE_WIDTH, PDF_MAX_FULL_RENDER_PIXELS
            )
        } else {
            // Non-PDF pages are subsampled by a whole factor. Example: a page 4000 wide with a
            // sample size of 4 is decoded 1000 wide.
            bounds.width / calculateSampleSizeForWidth(bounds.width, displaySize.width)
        }

    private fun submitDecode(key: DecodeKey, priority: Int, isPreload: Boolean, retryWidth: Int = 0) {
        // Pages that failed after their retry are not queued again until close.
        if (closed || key.position !in entryNames.indices || key.position in failedPositions) return
        if (isCached(key)) return
        val bounds = pageBounds[key.position]
        // The skip rule depends on whether the page is tiled.
        val tiledPreview = key.kind == DecodeKind.PREVIEW && bounds != null && isTiled(bounds, displaySizeFor(bounds))
        val skip = if (tiledPreview) {
            shouldSkipTiledPdfPreviewDecodeAfterMemoryTrim(isPdfSource, lowMemoryMode, isPreload)
        } else {
            shouldSkipPdfPreloadAfterMemoryTrim(isPdfSource, lowMemoryMode, isPreload)
        }
        if (skip) return
        // A key already loading is queued again only if promoteQueuedDecode removed its
        // lower-priority queued task. Example: a preview queued at 60 and then requested at 90 is
        // replaced by one at 90. A key that is running is not in the queue, so it is not
        // duplicated.
        if (!loadingKeys.add(key) && !promoteQueuedDecode(key, priority)) return
        // A retryWidth of 0 means the decode chooses its normal width.
        val task = DecodeTask(key, priority, isPreload, retryWidth, taskSequence.incrementAndGet())
        pdfDiagnostics?.queued(task.id, key.position, key.kind.name, isPreload, decodeExecutor.queue.size)
        // After shutdownNow, execute rejects the task. The key is then released so that
        // loadingKeys does not keep it.
        runCatching { decodeExecutor.execute(task) }.onFailure {
            loadingKeys.remove(key)
            pdfDiagnostics?.cancelled(task.id, "rejected")
        }
    }

    private fun isCached(key: DecodeKey): Boolean = when (key.kind) {
        // A full render also satisfies a preview request.
        DecodeKind.PREVIEW -> previewBitmaps.containsKey(key.position) || fullBitmapCache.get(key.position) != null
        DecodeKind.FULL -> fullBitmapCache.get(key.position) != null
        // A tile cannot be checked before the page's bounds are known, so it counts as not cached.
        DecodeKind.TILE -> pageBounds[key.position]?.let { bounds ->
            tileBitmapCache.get(TileKey(key.position, key.tileIndex, tileDecodeWidth(displaySizeFor(bounds)))) != null
        } ?: false
    }

    // A queued task is replaced only when the new request has a higher priority.
    private fun promoteQueuedDecode(key: DecodeKey, priority: Int): Boolean {
        val queue = decodeExecutor.queue
        val task = queue.filterIsInstance<DecodeTask>().firstOrNull { it.key == key } ?: return false
        if (task.priority >= priority || !queue.remove(task)) return false
        pdfDiagnostics?.cancelled(task.id, "promoted")
        return true
    }

    // Runs on a decode thread under its own session lease; the result goes to its cache and the
    // bound holders are refreshed on the main thread.
    private fun runDecode(task: DecodeTask) {
        val diagnostics = pdfDiagnostics
        diagnostics?.started(task.id, System.nanoTime() - task.queuedAt)
        val position = task.key.position
        var usedWidth = 0
        var outcome: Throwable? = null
        var accepted = false
        try {
            // An early return still runs the finally block, and it skips onDecodeFailed.
            if (closed) return
            // The lease is closed when the decode returns. close() only releases the adapter's own
            // lease.
            sharedSession.acquire().use { lease ->
                PdfReaderDiagnostics.withTask(diagnostics, task.id) {
                    // When the bounds cannot be read, accepted stays false and usedWidth stays 0.
                    // The page is then not retried, and if it was visible it shows the failure
                    // label.
                    val bounds = pageBounds[position] ?: lease.readBounds(entryNames[position])?.also { pageBounds[position] = it }
                    if (bounds != null) {
                        val displaySize = displaySizeFor(bounds)
                        val tiled = isTiled(bounds, displaySize)
                        if (task.key.kind == DecodeKind.FULL && tiled) {
                            // The bounds just showed the page is tiled: its tiles are asked for on
                            // the main thread instead.
                            accepted = true
                            // Posted to the main thread because requestFull reads the bound
                            // holders' views.
                            mainHandler.post { if (!closed) requestFull(position, task.priority, task.isPreload) }
                        } else {
                            // The width actually used is kept, so a failure can be retried
                            // smaller.
                            accepted = decodeInto(lease, task, bounds, displaySize, tiled) { usedWidth = it }
                        }
                    }
                }
            }
            if (accepted) diagnostics?.phase(task.id, "cache_accepted", "kind=${task.key.kind.name}")
        } catch (error: Throwable) {
            outcome = error
        } finally {
            // The key is freed before any refresh or retry, so a retry's submitDecode can claim it
            // again.
            loadingKeys.remove(task.key)
            diagnostics?.finished(task.id)
        }
        if (closed) return
        if (accepted) {
            mainHandler.post { refreshBoundPage(position) }
        } else {
            onDecodeFailed(task, usedWidth, outcome)
        }
    }

    /**
     * Returns false when the decoder returns no bitmap. Nothing is stored in that case.
     */
    private fun decodeInto(
        lease: ArchiveReaderSession,
        task: DecodeTask,
        bounds: ArchiveReaderSessionBounds,
        displaySize: DisplaySize,
        tiled: Boolean,
        onWidth: (Int) -> Unit
    ): Boolean {
        val position = task.key.position
        val entryName = entryNames[position]
        when (task.key.kind) {
            DecodeKind.PREVIEW -> {
                // A retry uses its reduced width. Otherwise the preview width is derived from the
                // display width within the limits of 320 and 720.
                val width = task.retryWidth.takeIf { it > 0 }
                    ?: calculatePdfPreviewWidth(displaySize.width, PDF_PREVIEW_MIN_WIDTH, PDF_PREVIEW_MAX_WIDTH)
                onWidth(width)
                previewBitmaps[position] = lease.decodePreviewForWidth(entryName, width) ?: return false
            }
            DecodeKind.FULL -> {
                val width = task.retryWidth.takeIf { it > 0 } ?: fullRenderWidth(bounds, displaySize)
                onWidth(width)
                fullBitmapCache.put(position, lease.decodeImageForPage(entryName, width, MAX_READER_DECODE_HEIGHT) ?: return false)
                // Whether the preview is dropped depends on tiling. A tiled page can keep its
                // preview under the tiles.
                if (shouldReleasePreviewAfterFullDecode(tiled)) previewBitmaps.remove(position)
            }
            DecodeKind.TILE -> {
                val width = tileDecodeWidth(displaySize)
                onWidth(width)
                // The index may no longer exist if the tile layout has changed since the task was
                // queued.
                val tile = pageTiles(bounds, displaySize).getOrNull(task.key.tileIndex) ?: return false
                tileBitmapCache.put(
                    TileKey(position, tile.index, width),
                    lease.decodeRegionForWidth(entryName, tile.sourceRect, width) ?: return false
                )
            }
        }
        return true
    }

    // An out-of-memory error drops the queued preloads of pages off screen. A visible decode is
    // retried once at a reduced width; when that fails too, the page shows the failure label.
    private fun onDecodeFailed(task: DecodeTask, usedWidth: Int, error: Throwable?) {
        val position = task.key.position
        if (error is OutOfMemoryError) {
            Log.w(READER_ADAPTER_LOG_TAG, "pdf page decode OOM position=$position kind=${task.key.kind}")
            // Off-screen preload tasks are then removed from the queue as the helper decides, and
            // their keys freed so they can be queued again later.
            System.gc()
            decodeExecutor.queue.filterIsInstance<DecodeTask>()
                .filter { shouldCancelPreloadAfterOutOfMemory(isCancelable = it.isPreload, isVisible = it.key.position in visibleRange) }
                .forEach { queued ->
                    if (decodeExecutor.queue.remove(queued)) {
                        loadingKeys.remove(queued.key)
                        pdfDiagnostics?.cancelled(queued.id, "out_of_memory")
                    }
                }
        } else {
            Log.w(READER_ADAPTER_LOG_TAG, "pdf page decode failed position=$position kind=${task.key.kind}", error)
        }
        val retry = if (isPdfSource) {
            // task.retryWidth > 0 marks a task that is itself a retry, so the helpers can allow
            // only one.
            shouldRetryPdfPageAfterFailure(isPdfSource, task.isPreload, task.retryWidth > 0)
        } else {
            shouldRetryFullPageAfterFailure(task.isPreload, task.retryWidth > 0)
        }
        // A failure that happened before a width was chosen is not retried.
        if (retry && usedWidth > 0) {
            // Example: after a failure at 1440, the helper gives a smaller width, never under 320.
            submitDecode(task.key, task.priority, task.isPreload, reducedDecodeDimensionForRetry(usedWidth, MIN_RETRY_DECODE_WIDTH))
        } else if (!task.isPreload && failedPositions.add(position)) {
            mainHandler.post { refreshBoundPage(position) }
        }
    }

    /**
     * Only attached children are checked, so a page that is not on screen has no holders.
     */
    private fun boundHolders(position: Int): List<PageViewHolder> =
        (0 until recyclerView.childCount)
            .map { recyclerView.getChildViewHolder(recyclerView.getChildAt(it)) }
            .filter(isMangaPageViewHolder)
            .map { it as PageViewHolder }
            .filter { it.boundPosition == position }

    // Main thread. Holders cannot change during a layout pass, so their refresh waits for
    // flushPendingRefreshesIfIdle, which runs once the list is idle.
    private fun refreshBoundPage(position: Int) {
        if (closed) return
        val holders = boundHolders(position)
        if (shouldRefreshBoundReaderPageImmediately(holders.isNotEmpty(), recyclerView.isComputingLayout)) {
            holders.forEach { showPage(it, position) }
        } else if (holders.isNotEmpty()) {
            // pendingRefreshes is touched only on the main thread.
            pendingRefreshes += position
            // Tried again after 48 ms.
            mainHandler.postDelayed(::flushPendingRefreshesIfIdle, UI_REFRESH_RETRY_MS)
        }
    }

    override fun flushPendingRefreshesIfIdle() {
        // While the list scrolls, the positions stay pending for a later call.
        if (closed || pendingRefreshes.isEmpty() || recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) return
        if (recyclerView.isComputingLayout) {
            mainHandler.postDelayed(::flushPendingRefreshesIfIdle, UI_REFRESH_RETRY_MS)
            return
        }
        // The set is copied and cleared first because refreshBoundPage may add positions back into
        // it.
        val positions = pendingRefreshes.toList()
        pendingRefreshes.clear()
        positions.forEach(::refreshBoundPage)
    }

    // At RUNNING_LOW or above, previews and full renders outside the protected pages and every tile
    // are dropped, and PDF preloads stop for the rest of this adapter's life.
    override fun trimMemory(level: Int) {
        // Milder trim levels are ignored.
        if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) return
        lowMemoryMode = true
        val window = preloadWindow
        val protectedRange = if (window == null) IntRange.EMPTY else window.protectedStart..window.protectedEnd
        previewBitmaps.keys.filter { it !in protectedRange }.forEach { previewBitmaps.remove(it) }
        // The keys are taken from a snapshot so that removal does not change the map being
        // iterated.
        fullBitmapCache.snapshot().keys.filter { it !in protectedRange }.forEach { fullBitmapCache.remove(it) }
        tileBitmapCache.evictAll()
        // Posted to the main thread. Rebinding shows what is left in the caches and queues visible
        // previews again.
        mainHandler.post { if (!closed) notifyDataSetChanged() }
    }

    override fun close() {
        if (closed) return
        // Setting the flag first makes running decodes return without refreshing. Later calls do
        // nothing.
        closed = true
        // Queued tasks are logged as cancelled before shutdownNow drains the queue.
        decodeExecutor.queue.filterIsInstance<DecodeTask>().forEach { pdfDiagnostics?.cancelled(it.id, "closed") }
        decodeExecutor.shutdownNow()
        loadingKeys.clear()
        // Running decodes hold their own leases, so the renderer closes after the last one
        // finishes.
        runCatching { ownerLease.close() }
            .onFailure { Log.w(READER_ADAPTER_LOG_TAG, "pdf reader session close failed", it) }
        fullBitmapCache.evictAll()
        tileBitmapCache.evictAll()
        previewBitmaps.clear()
        // The diagnostics session is closed before it is persisted.
        pdfDiagnostics?.let { session ->
            session.close()
            PdfReaderDiagnostics.persist(context, session)
        }
    }

    /**
     * Any other readingDirection counts as vertical.
     */
    private fun isHorizontalReading(): Boolean =
        readingDirection == "right_to_left" || readingDirection == "left_to_right"

    // This adapter has no debug zoom; the hook does nothing.
    override fun applyDebugZoomToVisiblePages(recyclerView: RecyclerView, scale: Float, panX: Float, panY: Float) = Unit

    /** Key of one decoded tile: the page, the tile's index in buildPageTiles and the decode width. */
    data class TileKey(val position: Int, val tileIndex: Int, val decodeWidth: Int)

    class PageViewHolder(
        val container: SubsamplingMangaPageAdapter.ReaderTapFrameLayout,
        val pageContent: FrameLayout,
        val imageView: ImageView,
        val tileLayer: FrameLayout,
        val statusText: TextView
    ) : RecyclerView.ViewHolder(container) {
        /** Source page shown, or NO_POSITION. */
        var boundPosition: Int = RecyclerView.NO_POSITION
        /**
         * The adapter item used to place the page's gravity within a spread.
         */
        var boundAdapterPosition: Int = RecyclerView.NO_POSITION
        /** Diagnostic placeholder id awaiting its first draw (0 = none) and the page it was for. */
        var pdfDiagnosticDrawId: Long = 0L
        var pdfDiagnosticDrawPosition: Int = RecyclerView.NO_POSITION
    }

    private enum class DecodeKind { PREVIEW, FULL, TILE }

    /**
     * A tileIndex of -1 marks PREVIEW and FULL keys.
     */
    private data class DecodeKey(val position: Int, val kind: DecodeKind, val tileIndex: Int = -1)

    // A higher priority runs first; equal priorities run in submission order.
    private inner class DecodeTask(
        val key: DecodeKey,
        val priority: Int,
        val isPreload: Boolean,
        val retryWidth: Int,
        val id: Long
    ) : Runnable, Comparable<DecodeTask> {
        /**
         * Used to report how long the task waited before it started.
         */
        val queuedAt = System.nanoTime()

        override fun run() = runDecode(this)

        /**
         * The priority comparison is reversed so that higher priorities sort first. Example: 100
         * runs before 60, and two 90s run in id order.
         */
        override fun compareTo(other: DecodeTask): Int =
            other.priority.compareTo(priority).takeIf { it != 0 } ?: id.compareTo(other.id)
    }

    companion object {
        private const val PRIORITY_BACKGROUND = 20
        private const val PRIORITY_NEAR = 60
        private const val PRIORITY_VISIBLE_PREVIEW = 90
        private const val PRIORITY_VISIBLE_FULL = 100
        /**
         * Pages are rendered at 1:1 with their display pixels.
         */
        private const val PDF_RENDER_SCALE = 1
        // A full render above this many pixels is replaced by tiles.
        private const val PDF_MAX_FULL_RENDER_PIXELS = 3_000_000L
        private const val PDF_PREVIEW_MIN_WIDTH = 320
        private const val PDF_PREVIEW_MAX_WIDTH = 720
        private const val MIN_RETRY_DECODE_WIDTH = 320
        private const val ESTIMATED_READER_PAGE_HEIGHT_RATIO = 1.45f
        private const val MIN_READER_PAGE_HEIGHT = 320
        /**
         * The delay before a pending refresh is tried again.
         */
        private const val UI_REFRESH_RETRY_MS = 48L
        private const val READER_ADAPTER_LOG_TAG = "ComicLabReader"
    }
}
