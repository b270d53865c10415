/*
 * Binds NAS directory entries into the shared file_item row layout for a list view. The adapter
 * keeps a reference to the caller's mutable list. replaceItems swaps that list's contents in
 * place, and getView reads straight from it. Each row first hides the cover strip, favorite marker
 * and progress bar, then fills the icon, name, type marker, size or label, and date from the
 * entry.
 */
package com.example.comiclab.ui.browser

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.comiclab.CommonFunc
import com.example.comiclab.R
import com.example.comiclab.core.nas.NasDirectoryEntry

class NasFileListAdapter(
    context: Context,
    private val items: MutableList<NasDirectoryEntry>
) : ArrayAdapter<NasDirectoryEntry>(context, 0, items) {
    private val inflater = LayoutInflater.from(context)

    /**
     * Clears and refills the same list instance that was handed to ArrayAdapter, so both see the
     * new entries; the notify call makes the list redraw.
     */
    fun replaceItems(newItems: List<NasDirectoryEntry>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.file_item, parent, false)
        val entry = items[position]
        val imgIcon = view.findViewById<ImageView>(R.id.imgIcon)
        val collectionCoverList = view.findViewById<RecyclerView>(R.id.collectionCoverList)
        val imgFavoriteMarker = view.findViewById<ImageView>(R.id.imgFavoriteMarker)
        val progressFileReading = view.findViewById<ProgressBar>(R.id.progressFileReading)
        val tvName = view.findViewById<TextView>(R.id.tvName)
        val tvInfo = view.findViewById<TextView>(R.id.tvInfo)
        val tvTypeMarker = view.findViewById<TextView>(R.id.tvTypeMarker)
        val tvDate = view.findViewById<TextView>(R.id.tvDate)

        // A recycled row may still carry state from an earlier binding of file_item, so these
        // elements are hidden and the icon is restyled on every call.
        collectionCoverList.visibility = View.GONE
        imgFavoriteMarker.visibility = View.GONE
        hideFileReadingProgressBar(progressFileReading)
        imgIcon.visibility = View.VISIBLE
        imgIcon.scaleType = ImageView.ScaleType.CENTER_INSIDE
        imgIcon.setColorFilter(context.getColor(R.color.comiclab_icon))
        // isParent is tested before isDirectory, so a parent entry gets the back icon even if it
        // is also flagged as a directory.
        imgIcon.setImageResource(
            when {
                entry.isParent -> R.drawable.ic_lucide_corner_up_left
                entry.isDirectory -> R.drawable.ic_lucide_folder
                else -> R.drawable.ic_lucide_file
            }
        )
        tvName.text = if (entry.isParent) ".." else entry.name
        tvTypeMarker.text = if (entry.isDirectory) "(D)" else "(F)"
        tvInfo.text = when {
            entry.isParent -> context.getString(R.string.parent_directory)
            entry.isDirectory -> context.getString(R.string.nas_directory)
            else -> CommonFunc.formatFileSize(entry.sizeBytes)
        }
        // A modifiedAt of zero or less leaves the date blank.
        tvDate.text = if (entry.modifiedAt > 0L) {
            CommonFunc.formatDate(entry.modifiedAt)
        } else {
            ""
        }
        return view
    }
}
