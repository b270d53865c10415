/*
 * Draws a thin divider below each list row, inset from the left edge, skipping the rows whose view
 * type is a header.
 */
package com.example.comiclab.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.RecyclerView
import com.example.comiclab.R

/**
 * Runs through the attached children on each draw and paints one rectangle along the bottom edge
 * of each child, from the inset to the child's right edge. Children with no adapter position, and
 * children whose adapter view type is in headerViewTypes, get no line. Colour, inset and thickness
 * are worked out once, from the context given at construction.
 */
class InsetDividerItemDecoration(
    context: Context,
    private val headerViewTypes: Set<Int> = emptySet()
) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { color = context.getColor(R.color.comiclab_divider) }
    /**
     * 16 dp in pixels. Example: at density 2.75 the line starts 44 px in from the child's left
     * edge.
     */
    private val inset = 16f * context.resources.displayMetrics.density
    /**
     * One dp thick, but never under one pixel. Example: at density 0.75 it is 1 px.
     */
    private val thickness = context.resources.displayMetrics.density.coerceAtLeast(1f)

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter ?: return
        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)
            val position = parent.getChildAdapterPosition(child)
            // Children that are being removed or animated out have no adapter position, so their
            // view type cannot be looked up.
            if (position == RecyclerView.NO_POSITION) continue
            if (adapter.getItemViewType(position) in headerViewTypes) continue
            val bottom = child.bottom.toFloat()
            canvas.drawRect(child.left + inset, bottom - thickness, child.right.toFloat(), bottom, paint)
        }
    }
}
