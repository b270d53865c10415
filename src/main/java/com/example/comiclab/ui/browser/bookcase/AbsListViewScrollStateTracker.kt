/*
 * Records the latest scroll state of one AbsListView so that other code can read currentState,
 * which starts as idle.
 */
package com.example.comiclab.ui.browser.bookcase

import android.widget.AbsListView

class AbsListViewScrollStateTracker : AbsListView.OnScrollListener {
    var currentState: Int = AbsListView.OnScrollListener.SCROLL_STATE_IDLE
        private set

    private var trackedListView: AbsListView? = null

    fun attach(listView: AbsListView) {
        // Attaching the same list again does nothing; a different list replaces the tracked one
        // and takes this listener.
        if (trackedListView === listView) return

        trackedListView = listView
        listView.setOnScrollListener(this)
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
        currentState = scrollState
    }

    override fun onScroll(
        view: AbsListView,
        firstVisibleItem: Int,
        visibleItemCount: Int,
        totalItemCount: Int
    ) {
    }
}
