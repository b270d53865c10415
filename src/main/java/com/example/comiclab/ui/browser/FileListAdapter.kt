/*
 * Binds the local folder's rows (the shared fileItems list) into the file list. Plain rows show an
 * icon or the comic's cover, name, type marker, size or child count, date, the favourite marker and
 * the reading-progress bar; a folder marked as a bookcase gets the collection row, whose strip
 * shows a cover per child folder. Folder child counts are asked for lazily when a row is bound
 * without one, and saved reading progress changes redraw the rows once the list is at rest.
 */
package com.example.comiclab.ui.browser

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.comiclab.AppSettings
import com.example.comiclab.CommonFunc
import com.example.comiclab.R
import com.example.comiclab.core.store.FavoriteComicStore
import com.example.comiclab.core.store.ReaderProgressStore
import com.example.comiclab.ebook.ReaderFileDetector
import com.example.comiclab.ui.browser.bookcase.AbsListViewScrollStateTracker
import com.example.comiclab.ui.browser.bookcase.BookcaseRowViewTypes
import com.example.comiclab.ui.browser.bookcase.MangaCollectionCoverClickHandler
import com.example.comiclab.ui.browser.bookcase.hasActiveCollectionCoverInteraction
import com.example.comiclab.ui.browser.model.FileItem
import com.example.comiclab.ui.browser.transfer.FileTransferController
import java.io.File

/**
 * items is shared with the caller, which must also call close() to unregister the progress
 * listener and stop cover loads; requestDirectoryChildCount answers come back through
 * updateDirectoryChildCount.
 */
internal class FileListAdapter(
    private val context: Context,
    private val items: MutableList<FileItem>,
    private val listView: AbsListView,
    private val transferController: FileTransferController,
    private val requestDirectoryChildCount: (File) -> Unit,
    private val onOpenDirectory: (File) -> Unit
) : BaseAdapter() {
    private val inflater = LayoutInflater.from(context)
    /**
     * One cover loader per adapter, shared by the plain rows and every bookcase strip, and closed
     * in close().
     */
    private val coverLoader = ArchiveCoverLoader(context)
    private val scrollStateTracker = AbsListViewScrollStateTracker().also { it.attach(listView) }
    /**
     * Read once here and again on every notifyDataSetChanged, so settings changes show at the next
     * full redraw.
     */
    private var bookcasePaths: Set<String> = AppSettings.bookcaseDirectoryPaths(context)
    private var showReadingProgress = AppSettings.isShowFileReadingProgress(context)

    /**
     * Saved progress changes while the user drags or flings are applied once the list is idle,
     * so a redraw never interrupts a bookcase strip under the finger.
     */
    private val progressRefresh = Runnable { refreshWhenIdle() }
    /**
     * Removing before posting folds a burst of preference changes into one pending refresh.
     */
    private val progressListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        listView.removeCallbacks(progressRefresh)
        listView.post(progressRefresh)
    }

    init {
        ReaderProgressStore.registerChangeListener(context, progressListener)
    }

    /**
     * While the list scrolls or a bookcase cover is being touched, retries every
     * PROGRESS_REFRESH_RETRY_MS until both are idle.
     */
    private fun refreshWhenIdle() {
        if (listView.hasActiveCollectionCoverInteraction() ||
            scrollStateTracker.currentState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
        ) {
            listView.postDelayed(progressRefresh, PROGRESS_REFRESH_RETRY_MS)
            return
        }
        notifyDataSetChanged()
    }

    override fun notifyDataSetChanged() {
        bookcasePaths = AppSettings.bookcaseDirectoryPaths(context)
        showReadingProgress = AppSettings.isShowFileReadingProgress(context)
        super.notifyDataSetChanged()
    }

    override fun getCount(): Int = items.size
    override fun getItem(position: Int): FileItem = items[position]
    /**
     * Ids are positions, so they do not follow an item when the list is reordered.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun getViewTypeCount(): Int = BookcaseRowViewTypes.COUNT
    /**
     * Bookcase rows use their own view type, so getView always receives a convertView of the
     * matching layout.
     */
    override fun getItemViewType(position: Int): Int = BookcaseRowViewTypes.forBookcase(isBookcase(items[position]))

    /**
     * The parent row and files are never bookcases; the folder's absolute path must equal a saved
     * path exactly.
     */
    private fun isBookcase(item: FileItem): Boolean =
        !item.isParent && item.file?.isDirectory == true && item.file.absolutePath in bookcasePaths

    /**
     * Only the visible row is rebound in place; an offscreen row takes the new count at its next
     * bind, and getChildAt gives null outside the visible range.
     */
    fun updateDirectoryChildCount(directory: File, childCount: Int, listView: ListView) {
        val index = items.indexOfFirst { it.file?.absolutePath == directory.absolutePath }
        if (index < 0) return
        items[index] = items[index].copy(childCount = childCount)
        val row = listView.getChildAt(index - listView.firstVisiblePosition) ?: return
        getView(index, row, listView)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        return if (isBookcase(item)) {
            val view = convertView ?: inflater.inflate(R.layout.file_item_manga_collection, parent, false)
            bindBookcaseRow(view, item)
            view
        } else {
            val view = convertView ?: inflater.inflate(R.layout.file_item, parent, false)
            bindRegularRow(view, item)
            view
        }
    }

    private fun bindRegularRow(view: View, item: FileItem) {
        val imgIcon = view.findViewById<ImageView>(R.id.imgIcon)
        val imgFavoriteMarker = view.findViewById<ImageView>(R.id.imgFavoriteMarker)
        val progressFileReading = view.findViewById<ProgressBar>(R.id.progressFileReading)
        val tvName = view.findViewById<TextView>(R.id.tvName)
        val tvInfo = view.findViewById<TextView>(R.id.tvInfo)
        val tvTypeMarker = view.findViewById<TextView>(R.id.tvTypeMarker)
        val tvDate = view.findViewById<TextView>(R.id.tvDate)

        // A recycled view can still carry the marker, progress bar and alpha of the row it showed
        // before.
        imgFavoriteMarker.visibility = View.GONE
        hideFileReadingProgressBar(progressFileReading)
        view.alpha = 1f
        val file = item.file
        // A row that will show no cover leaves its cover load, so a late result cannot paint over
        // the new icon.
        if (file == null || item.isParent || !ArchiveCoverLoader.isComic(file)) coverLoader.unbind(imgIcon)
        if (item.isParent || file == null) {
            showIcon(imgIcon, R.drawable.ic_lucide_corner_up_left)
            tvName.text = ".."
            tvTypeMarker.text = "(D)"
            tvInfo.text = context.getString(R.string.parent_directory)
            tvDate.text = ""
            return
        }
        tvName.text = file.name
        tvDate.text = CommonFunc.formatDate(file.lastModified())
        // Dimmed to half opacity while the file waits as a transfer source.
        if (transferController.isPendingTransferSource(file)) view.alpha = PENDING_SOURCE_ALPHA
        if (file.isDirectory) {
            showIcon(imgIcon, R.drawable.ic_lucide_folder)
            tvTypeMarker.text = "(D)"
            tvInfo.text = directoryInfo(item, file)
            return
        }
        tvTypeMarker.text = "(F)"
        tvInfo.text = CommonFunc.formatFileSize(file.length())
        // A row rebound to the comic it already shows keeps its cover (and its running load).
        if (imgIcon.tag != archiveCoverCacheKey(file) || imgIcon.drawable == null) showIcon(imgIcon, R.drawable.ic_lucide_file)
        // A cached cover is shown at once; otherwise a load is queued and showCover runs when it
        // ends, doing nothing for a null bitmap.
        if (ArchiveCoverLoader.isComic(file)) {
            coverLoader.bindArchive(imgIcon, file, ::showCover)
        }
        // Favourite and progress markers appear only for files the reader can open; the bar is
        // shown only when the setting is on.
        if (ReaderFileDetector.isSupported(file)) {
            if (FavoriteComicStore.isFavorite(context, file)) imgFavoriteMarker.visibility = View.VISIBLE
            if (showReadingProgress) {
                bindReadingProgressBar(context, file, progressFileReading)
                progressFileReading.visibility = View.VISIBLE
            }
        }
    }

    /**
     * While the count is unknown every bind asks again and shows the pending text until
     * updateDirectoryChildCount supplies it.
     */
    private fun directoryInfo(item: FileItem, directory: File): String {
        val count = item.childCount
        if (count == null) {
            requestDirectoryChildCount(directory)
            return context.getString(R.string.item_count_pending)
        }
        return context.getString(R.string.item_count, count)
    }

    private fun showIcon(imgIcon: ImageView, drawableRes: Int) {
        // Resets size, scale, tint and padding that showCover may have changed on a recycled view.
        val size = context.resources.getDimensionPixelSize(R.dimen.file_item_regular_icon_size)
        updateIconSize(imgIcon, size, size)
        imgIcon.scaleType = ImageView.ScaleType.CENTER_INSIDE
        imgIcon.setColorFilter(context.getColor(R.color.comiclab_icon))
        imgIcon.setImageResource(drawableRes)
        applyHalfSizeIconPadding(imgIcon)
    }

    /**
     * A null cover leaves the file icon; a cover is 3:4, e.g. a height of 64 px gives a width of
     * 48 px.
     */
    private fun showCover(imgIcon: ImageView, cover: Bitmap?) {
        if (cover == null) return
        val height = context.resources.getDimensionPixelSize(R.dimen.file_item_icon_size)
        updateIconSize(imgIcon, height * 3 / 4, height)
        imgIcon.setPadding(0, 0, 0, 0)
        imgIcon.clearColorFilter()
        imgIcon.scaleType = ImageView.ScaleType.CENTER_CROP
        imgIcon.setImageBitmap(cover)
    }

    private fun bindBookcaseRow(view: View, item: FileItem) {
        // Only directory items reach here, since isBookcase requires a file.
        val directory = checkNotNull(item.file)
        view.findViewById<TextView>(R.id.tvName).text = directory.name
        view.findViewById<TextView>(R.id.tvDate).text = CommonFunc.formatDate(directory.lastModified())
        // Hidden folders and plain files are skipped and names sorted case-insensitively; an
        // unreadable folder gives an empty list.
        val children = directory.listFiles()
            ?.filter { it.isDirectory && !it.name.startsWith(".") }
            ?.sortedBy { it.name.lowercase() }
            .orEmpty()
        view.findViewById<TextView>(R.id.tvInfo).text =
            if (children.isEmpty()) context.getString(R.string.no_visible_child_directories) else directoryInfo(item, directory)
        val coverList = view.findViewById<RecyclerView>(R.id.collectionCoverList)
        // Set once per inflated row; rebinding the same view keeps its layout manager and adapter.
        if (coverList.layoutManager == null) {
            coverList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
        val adapter = coverList.adapter as? CollectionCoverAdapter ?: CollectionCoverAdapter().also { coverList.adapter = it }
        adapter.submit(children)
        coverList.visibility = if (children.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The strip of a bookcase row: one cover per child folder, labelled with its name; a tap opens
     * that folder.
     */
    private inner class CollectionCoverAdapter : RecyclerView.Adapter<CollectionCoverAdapter.CoverHolder>() {
        private var directories: List<File> = emptyList()

        /**
         * File equality compares paths, so rebinding with the same child folders does not redraw
         * the strip.
         */
        fun submit(newDirectories: List<File>) {
            if (newDirectories == directories) return
            directories = newDirectories
            notifyDataSetChanged()
        }

        inner class CoverHolder(val root: View, val cover: ImageView, val name: TextView) : RecyclerView.ViewHolder(root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoverHolder {
            val width = context.resources.getDimensionPixelSize(R.dimen.file_item_collection_cover_width)
            val cover = ImageView(context).apply {
                // Height is four thirds of the width, e.g. 90 px wide gives 120 px high.
                layoutParams = ViewGroup.LayoutParams(width, width * 4 / 3)
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = context.getString(R.string.collection_cover_accessibility)
            }
            val name = TextView(context).apply {
                layoutParams = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                maxLines = 1
                textSize = 12f
                setTextColor(context.getColor(R.color.comiclab_text_primary))
            }
            val root = android.widget.LinearLayout(context).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                setPadding(0, 0, context.dpToPx(8), 0)
                setBackgroundResource(R.drawable.bg_bookcase_cover_pressed)
                addView(cover)
                addView(name)
            }
            return CoverHolder(root, cover, name)
        }

        override fun onBindViewHolder(holder: CoverHolder, position: Int) {
            val directory = directories[position]
            holder.name.text = directory.name
            // The placeholder comes first so a recycled holder never shows the previous folder's
            // cover.
            holder.cover.setImageResource(R.drawable.bg_file_cover_placeholder)
            // A null bitmap keeps the placeholder.
            coverLoader.bindDirectory(holder.cover, directory) { target, bitmap ->
                if (bitmap != null) target.setImageBitmap(bitmap)
            }
            holder.root.setOnClickListener { MangaCollectionCoverClickHandler.dispatch(directory, onOpenDirectory) }
        }

        override fun onViewRecycled(holder: CoverHolder) {
            // Unbinding lets the loader cancel the cover load when no other view waits for the
            // same key.
            coverLoader.unbind(holder.cover)
        }

        override fun getItemCount(): Int = directories.size
    }

    fun close() {
        // Unregisters first so no new refresh can be posted after the pending one is removed.
        ReaderProgressStore.unregisterChangeListener(context, progressListener)
        listView.removeCallbacks(progressRefresh)
        coverLoader.close()
    }

    private companion object {
        const val PENDING_SOURCE_ALPHA = 0.5f
        /**
         * Delay between tries while the list is still scrolling or being touched.
         */
        const val PROGRESS_REFRESH_RETRY_MS = 300L
    }
}
