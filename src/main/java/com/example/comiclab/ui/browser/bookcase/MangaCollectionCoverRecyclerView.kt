/*
 * The horizontal cover strip of a bookcase row. A drag decides once whether it is horizontal or
 * vertical; only a horizontal drag (or a strip still settling) scrolls the strip, and a vertical
 * one is left to the file list around it.
 */
package com.example.comiclab.ui.browser.bookcase

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class MangaCollectionCoverRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {
    var hasActiveTouchGesture: Boolean = false
        private set

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var gestureDirection = BookcaseGestureDirection.UNDECIDED
    private var downX = 0f
    private var downY = 0f

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                hasActiveTouchGesture = true
                gestureDirection = BookcaseGestureDirection.UNDECIDED
                downX = ev.x
                downY = ev.y
            }
            MotionEvent.ACTION_MOVE -> if (gestureDirection == BookcaseGestureDirection.UNDECIDED) {
                val dx = abs(ev.x - downX)
                val dy = abs(ev.y - downY)
                if (dx > touchSlop || dy > touchSlop) {
                    gestureDirection = if (dx > dy) BookcaseGestureDirection.HORIZONTAL else BookcaseGestureDirection.VERTICAL
                    parent?.requestDisallowInterceptTouchEvent(gestureDirection == BookcaseGestureDirection.HORIZONTAL)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> hasActiveTouchGesture = false
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_MOVE &&
            gestureDirection != BookcaseGestureDirection.UNDECIDED &&
            !canBookcaseCoverScrollHorizontally(gestureDirection, scrollState == SCROLL_STATE_SETTLING)
        ) return false
        return super.onTouchEvent(e)
    }
}
