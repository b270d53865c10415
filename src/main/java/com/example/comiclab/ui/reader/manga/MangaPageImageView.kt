/*
 * An image view that, after each normal draw, reports a pending diagnostic draw id to the
 * adapter's pdfDiagnostics and then resets it to 0, so each id is reported at most once. The
 * holder is read at draw time, so it can be assigned after the view is built.
 */
package com.example.comiclab.ui.reader.manga

import android.content.Context
import android.graphics.Canvas
import androidx.appcompat.widget.AppCompatImageView

internal class MangaPageImageView(
    private val adapter: MangaPageAdapter,
    context: Context
) : AppCompatImageView(context) {
    var holder: MangaPageAdapter.PageViewHolder? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val holder = this.holder ?: return
        // Skips when no id is pending, no image is set yet, or the holder now shows a different
        // position from the one the id was recorded for.
        if (holder.pdfDiagnosticDrawId == 0L || drawable == null || holder.pdfDiagnosticDrawPosition != holder.boundPosition) return
        adapter.pdfDiagnostics?.drawn(holder.pdfDiagnosticDrawId)
        holder.pdfDiagnosticDrawId = 0L
    }
}
