/*
 * Lists the favourite folders; a row navigates to its folder.
 */
package com.example.comiclab.ui.browser.panels

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.comiclab.R
import com.example.comiclab.core.store.FavoritePathStore

/**
 * items is the caller's own list, not a copy, so clearItems empties the caller's list as well.
 */
internal class FavoritePathAdapter(
    context: Context,
    private val items: MutableList<FavoritePathStore.Item>,
    private val onClick: (FavoritePathStore.Item) -> Unit,
    private val onVisibilityChanged: (empty: Boolean) -> Unit
) : RecyclerView.Adapter<FavoritePathAdapter.Holder>() {
    private val inflater = LayoutInflater.from(context)

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
        // Reports the now-empty list so the owner can show its empty state.
        onVisibilityChanged(true)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(inflater.inflate(R.layout.item_favorite_path, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // The first line shows the folder's last name and the second its full absolute path, so
        // two folders with the same name can still be told apart.
        holder.itemView.findViewById<TextView>(R.id.tvFavoritePathName).text = item.directory.name
        holder.itemView.findViewById<TextView>(R.id.tvFavoritePathValue).text = item.directory.absolutePath
        // The listener is set again on each bind, so a recycled row always opens the item it now
        // shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
