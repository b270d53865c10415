/*
 * Helpers that decide when a bookcase cover strip may scroll and whether a list is busy with
 * touch, press or scroll activity in any row.
 */
package com.example.comiclab.ui.browser.bookcase

import android.widget.AbsListView

import androidx.recyclerview.widget.RecyclerView

import com.example.comiclab.BookcaseAwareListView
import com.example.comiclab.R

fun canBookcaseCoverScrollHorizontally(
    direction: BookcaseGestureDirection,
    isSettling: Boolean
): Boolean {
    // A settling cover strip may keep scrolling even when the gesture direction is not horizontal.
    return direction == BookcaseGestureDirection.HORIZONTAL || isSettling
}

fun AbsListView.hasActiveCollectionCoverInteraction(): Boolean {
    if ((this as? BookcaseAwareListView)?.hasActiveTouchGesture == true) {
        return true
    }
    if (isPressed) return true
    // Checks each visible row's cover list for a press, a non-idle scroll state or an active
    // gesture; rows without a cover list are skipped.
    for (index in 0 until childCount) {
        val child = getChildAt(index)
        if (child.isPressed) return true
        val coverList = child.findViewById<RecyclerView>(R.id.collectionCoverList) ?: continue
        if (coverList.isPressed || coverList.scrollState != RecyclerView.SCROLL_STATE_IDLE) return true
        if ((coverList as? MangaCollectionCoverRecyclerView)?.hasActiveTouchGesture == true) return true
        for (coverIndex in 0 until coverList.childCount) {
            if (coverList.getChildAt(coverIndex).isPressed) return true
        }
    }
    return false
}
