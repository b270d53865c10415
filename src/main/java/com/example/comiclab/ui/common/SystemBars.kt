/*
 * Keeps a screen's content below the status bar and above the navigation bar, painting the space
 * they take with the given colour.
 */
package com.example.comiclab.ui.common

import android.app.Activity
import android.view.View
import android.view.WindowInsets
import androidx.annotation.ColorRes

object SystemBars {
    fun fitContentBelowSystemBars(activity: Activity, content: View, @ColorRes backgroundColorRes: Int) {
        content.setBackgroundColor(activity.getColor(backgroundColorRes))
        val left = content.paddingLeft
        val top = content.paddingTop
        val right = content.paddingRight
        val bottom = content.paddingBottom
        content.setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(WindowInsets.Type.systemBars())
            view.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom)
            insets
        }
        content.requestApplyInsets()
    }
}
