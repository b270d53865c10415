/*
 * Helpers shared by the browser's list rows: they size and pad icon views, convert dp to pixels,
 * build cache keys for archive covers, find the enclosing list view, and fill or reset a row's
 * reading-progress bar from the saved ebook or page progress.
 */
package com.example.comiclab.ui.browser

import android.content.Context
import android.view.View
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.ProgressBar
import com.example.comiclab.core.store.EbookProgressStore
import com.example.comiclab.core.store.ReaderProgressStore
import com.example.comiclab.ebook.ReaderFileDetector
import java.io.File

internal fun applyHalfSizeIconPadding(imgIcon: ImageView) {
    val drawable = imgIcon.drawable ?: return
    val layoutParams = imgIcon.layoutParams
    // Pads the view so the drawable sits centered at half its natural size; e.g. a 96-px slot with
    // a 64-px drawable gives (96 - 32) / 2 = 32 px per side, and a negative result (drawable half
    // larger than the slot, or a negative match_parent/wrap_content width) becomes 0.
    val horizontalPadding = ((layoutParams.width - (drawable.intrinsicWidth / 2)) / 2).coerceAtLeast(0)
    val verticalPadding = ((layoutParams.height - (drawable.intrinsicHeight / 2)) / 2).coerceAtLeast(0)
    imgIcon.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
}

internal fun updateIconSize(imgIcon: ImageView, width: Int, height: Int) {
    val layoutParams = imgIcon.layoutParams
    // Reassigning layoutParams triggers a new layout request, so unchanged sizes return early.
    if (layoutParams.width == width && layoutParams.height == height) return
    layoutParams.width = width
    layoutParams.height = height
    imgIcon.layoutParams = layoutParams
}

internal fun Context.dpToPx(value: Int): Int {
    // Truncates rather than rounds: 10 dp at density 2.625 gives 26.25, stored as 26.
    return (value * resources.displayMetrics.density).toInt()
}

internal fun archiveCoverCacheKey(file: File): String {
    // Any change to the file's modification time or size yields a new key, so a cover cached under
    // the old key is not reused.
    return "${file.absolutePath}:${file.lastModified()}:${file.length()}"
}

internal fun View.findAncestorAbsListView(): AbsListView? {
    var ancestor = parent
    // Stops at the first parent that is not a View, such as the view root, and returns null if no
    // list view was found by then.
    while (ancestor is View) {
        if (ancestor is AbsListView) return ancestor
        ancestor = ancestor.parent
    }
    return null
}

internal fun bindReadingProgressBar(
    context: Context,
    file: File,
    progressBar: ProgressBar,
    fallbackMangaTotalCount: Int = 0
) {
    if (ReaderFileDetector.isEbook(file)) {
        // Ebooks use a fixed 0 to 1000 scale for the saved slider position, and any failure
        // reading it shows 0.
        progressBar.max = 1000
        progressBar.progress = runCatching {
            EbookProgressStore.savedSliderProgress(context, file)
        }.getOrDefault(0)
        return
    }

    // The caller's fallback count is used both when the store throws and when it returns null.
    val total = runCatching {
        ReaderProgressStore.savedTotalPageCount(context, file)
    }.getOrNull() ?: fallbackMangaTotalCount
    // The maximum is kept at 1 or above so that an unknown or zero total never produces a
    // zero-range bar.
    progressBar.max = total.coerceAtLeast(1)
    progressBar.progress = runCatching {
        ReaderProgressStore.savedReadingPageCount(context, file, total)
    }.getOrDefault(0)
}

internal fun hideFileReadingProgressBar(progressBar: ProgressBar?) {
    if (progressBar == null) return
    progressBar.tag = null
    progressBar.max = 1
    progressBar.progress = 0
    progressBar.visibility = View.GONE
}
