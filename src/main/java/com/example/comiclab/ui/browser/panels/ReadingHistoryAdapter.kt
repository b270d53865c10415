/*
 * Lists the reading history newest first under day headers (today, yesterday, then the date).
 * A row opens the comic; its folder line jumps to the folder holding it. Covers load in the
 * background until close.
 */
package com.example.comiclab.ui.browser.panels

import android.content.Context
import android.graphics.Bitmap
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.comiclab.R
import com.example.comiclab.core.store.ReadingHistoryStore
import com.example.comiclab.ui.browser.ArchiveCoverLoader
import java.text.DateFormat
import java.util.Date

/**
 * Flattens the reading history into one row list: the items are sorted by lastReadAt, newest
 * first, and a day label string is inserted wherever the label changes, so getItemViewType can
 * tell headers from items by their type. Binding a header sets its text. Binding an item fills in
 * the name and parent path, wires the row and path clicks to the two callbacks, and asks the cover
 * loader for an archive cover over a placeholder. clearItems empties both the list passed in and
 * the rows, then reports an empty list; close releases the cover loader.
 */
internal class ReadingHistoryAdapter(
    private val context: Context,
    private val items: MutableList<ReadingHistoryStore.Item>,
    private val onClick: (ReadingHistoryStore.Item) -> Unit,
    private val onDirectoryClick: (ReadingHistoryStore.Item) -> Unit,
    private val onVisibilityChanged: (empty: Boolean) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    private val coverLoader = ArchiveCoverLoader(context)

    /** Day headers (String) interleaved with items, newest first. */
    private var rows: List<Any> = buildRows()

    /**
     * Because the items are sorted first, all items of one day sit together, so each label is
     * added once. Example: reads today at 10:00 and 08:00 and one yesterday give [today, item,
     * item, yesterday, item].
     */
    private fun buildRows(): List<Any> = buildList {
        var lastHeader: String? = null
        items.sortedByDescending { it.lastReadAt }.forEach { item ->
            val header = dayLabel(item.lastReadAt)
            if (header != lastHeader) add(header)
            lastHeader = header
            add(item)
        }
    }

    /**
     * A time falls on yesterday when moving it one day forward lands on today. Example: 23:00
     * yesterday plus 24 hours is 23:00 today. Any other day shows the locale's default date
     * format.
     */
    private fun dayLabel(millis: Long): String = when {
        DateUtils.isToday(millis) -> context.getString(R.string.today)
        DateUtils.isToday(millis + DateUtils.DAY_IN_MILLIS) -> context.getString(R.string.yesterday)
        else -> DateFormat.getDateInstance().format(Date(millis))
    }

    /**
     * rows is built only once, at construction, so it is emptied here directly. Passing true to
     * onVisibilityChanged tells the host the list is now empty.
     */
    fun clearItems() {
        items.clear()
        rows = emptyList()
        notifyDataSetChanged()
        onVisibilityChanged(true)
    }

    fun close() = coverLoader.close()

    /**
     * Header rows are the label Strings that buildRows inserts. Every other row is an Item.
     */
    override fun getItemViewType(position: Int): Int = if (rows[position] is String) DATE_HEADER else ITEM

    override fun getItemCount(): Int = rows.size

    private class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = Holder(
        inflater.inflate(if (viewType == DATE_HEADER) R.layout.item_reading_history_date else R.layout.item_reading_history, parent, false)
    )

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        val view = holder.itemView
        if (row is String) {
            view.findViewById<TextView>(R.id.tvReadingHistoryDate).text = row
            return
        }
        /**
         * buildRows only adds Strings and Items, and Strings returned above, so this row is an
         * Item.
         */
        val item = row as ReadingHistoryStore.Item
        view.findViewById<TextView>(R.id.tvReadingHistoryName).text = item.file.name
        view.findViewById<TextView>(R.id.tvReadingHistoryPath).apply {
            text = item.file.parent
            setOnClickListener { onDirectoryClick(item) }
        }
        val cover = view.findViewById<ImageView>(R.id.imgReadingHistoryCover)
        /**
         * The placeholder is set before any cover is requested, so a recycled row does not keep
         * the previous comic's cover while the new one loads.
         */
        cover.setImageResource(R.drawable.bg_file_cover_placeholder)
        /**
         * Files that isComic rejects go to unbind instead of loading a cover.
         */
        if (ArchiveCoverLoader.isComic(item.file)) coverLoader.bindArchive(cover, item.file, ::showCover) else coverLoader.unbind(cover)
        view.setOnClickListener { onClick(item) }
    }

    /**
     * A null bitmap leaves the placeholder in place.
     */
    private fun showCover(target: ImageView, bitmap: Bitmap?) {
        if (bitmap != null) target.setImageBitmap(bitmap)
    }

    private companion object {
        const val DATE_HEADER = 0
        const val ITEM = 1
    }
}
