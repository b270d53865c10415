/*
 * The local file list. It remembers whether a finger is down on it, so bookcase rows can tell a
 * gesture in progress from an idle list.
 */
package com.example.comiclab

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ListView

class BookcaseAwareListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ListView(context, attrs) {
    var hasActiveTouchGesture: Boolean = false
        private set

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> hasActiveTouchGesture = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> hasActiveTouchGesture = false
        }
        return super.dispatchTouchEvent(ev)
    }
}
