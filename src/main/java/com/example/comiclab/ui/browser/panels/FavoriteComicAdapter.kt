/*
 * Lists the favourite comics with their covers; a row opens the comic and its folder line jumps to
 * the folder holding it. Covers load in the background until close.
 */
package com.example.comiclab.ui.browser.panels

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.comiclab.R
import com.example.comiclab.core.store.FavoriteComicStore
import com.example.comiclab.ui.browser.ArchiveCoverLoader

/**
 * items is the caller's own list, not a copy, so clearItems empties the caller's list too. The
 * cover loader lives until close is called.
 */
internal class FavoriteComicAdapter(
    context: Context,
    private val items: MutableList<FavoriteComicStore.Item>,
    private val onClick: (FavoriteComicStore.Item) -> Unit,
    private val onDirectoryClick: (FavoriteComicStore.Item) -> Unit,
    private val onVisibilityChanged: (empty: Boolean) -> Unit
) : RecyclerView.Adapter<FavoriteComicAdapter.Holder>() {
    private val inflater = LayoutInflater.from(context)
    private val coverLoader = ArchiveCoverLoader(context)

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
        // Reports an empty list so the owner can switch its empty-state views.
        onVisibilityChanged(true)
    }

    fun close() = coverLoader.close()

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(inflater.inflate(R.layout.item_favorite_comic, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        view.findViewById<TextView>(R.id.tvFavoriteComicName).text = item.file.name
        view.findViewById<TextView>(R.id.tvFavoriteComicPath).apply {
            text = item.file.parent
            setOnClickListener { onDirectoryClick(item) }
        }
        val cover = view.findViewById<ImageView>(R.id.imgFavoriteComicCover)
        // The placeholder is set first so a recycled row never shows the previous item's cover. It
        // stays if the loader returns no bitmap or the file is not a comic.
        cover.setImageResource(R.drawable.bg_file_cover_placeholder)
        if (ArchiveCoverLoader.isComic(item.file)) {
            coverLoader.bindArchive(cover, item.file) { target, bitmap -> if (bitmap != null) target.setImageBitmap(bitmap) }
        } else {
            // For a non-comic file the recycled view is unbound, so a pending cover for an earlier
            // item is not bound to it.
            coverLoader.unbind(cover)
        }
        view.setOnClickListener { onClick(item) }
    }
}
