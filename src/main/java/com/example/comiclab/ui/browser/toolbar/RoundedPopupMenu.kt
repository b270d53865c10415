/*
 * Builds and shows a drop-down menu of single-line text rows under an anchor view, on a rounded
 * panel background. A vertical LinearLayout gets one fixed-height TextView per item, and selected
 * items are drawn in the accent colour and bold. Each row's listener dismisses the popup and then
 * runs its item's action. The popup is created after the rows, so the listeners read it through a
 * shared variable. The window is right-aligned with the anchor and sits a few dp below it.
 */
package com.example.comiclab.ui.browser.toolbar

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.comiclab.R
import com.example.comiclab.ui.browser.dpToPx

/**
 * All sizes here are in dp and are converted with dpToPx at the moment they are used.
 */
private const val ROUNDED_MENU_PADDING_HORIZONTAL_DP = 6
private const val ROUNDED_MENU_PADDING_VERTICAL_DP = 6
private const val ROUNDED_MENU_ITEM_HEIGHT_DP = 44
private const val ROUNDED_MENU_ITEM_PADDING_HORIZONTAL_DP = 14
private const val ROUNDED_MENU_VERTICAL_OFFSET_DP = 8
private const val ROUNDED_MENU_ELEVATION_DP = 8

internal fun AppCompatActivity.showRoundedPopupMenu(
    anchor: View,
    items: List<RoundedPopupMenuItem>,
    widthDp: Int
) {
    // An empty list shows nothing rather than an empty panel.
    if (items.isEmpty()) return
    val content = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.bg_file_picker_popup_panel)
        setPadding(
            dpToPx(ROUNDED_MENU_PADDING_HORIZONTAL_DP),
            dpToPx(ROUNDED_MENU_PADDING_VERTICAL_DP),
            dpToPx(ROUNDED_MENU_PADDING_HORIZONTAL_DP),
            dpToPx(ROUNDED_MENU_PADDING_VERTICAL_DP)
        )
    }
    // Declared before the rows so their click listeners can capture it; it is assigned once the
    // window is built below.
    var popup: PopupWindow? = null
    items.forEach { item ->
        content.addView(
            TextView(this@showRoundedPopupMenu).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(ROUNDED_MENU_ITEM_HEIGHT_DP)
                )
                background = this@showRoundedPopupMenu.getDrawable(R.drawable.bg_file_picker_popup_item)
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER_VERTICAL
                includeFontPadding = false
                maxLines = 1
                setPadding(dpToPx(ROUNDED_MENU_ITEM_PADDING_HORIZONTAL_DP), 0, dpToPx(ROUNDED_MENU_ITEM_PADDING_HORIZONTAL_DP), 0)
                text = item.label
                textSize = 14f
                setTextColor(
                    this@showRoundedPopupMenu.getColor(
                        if (item.isSelected) R.color.comiclab_accent else R.color.comiclab_text_primary
                    )
                )
                if (item.isSelected) {
                    setTypeface(typeface, Typeface.BOLD)
                }
                setOnClickListener {
                    // Dismissing first closes the menu before the item's action runs.
                    popup?.dismiss()
                    item.onClick()
                }
            }
        )
    }
    // The same pixel width sizes the window and computes its horizontal offset, so both must come
    // from this value.
    val width = dpToPx(widthDp)
    // Passing true as focusable, together with outside touches, lets a tap outside the popup close
    // it.
    popup = PopupWindow(content, width, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
        isOutsideTouchable = true
        // A transparent window background lets the panel's own rounded drawable show at the
        // corners.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        elevation = dpToPx(ROUNDED_MENU_ELEVATION_DP).toFloat()
        // An x offset of anchor.width - width lines up the right edges, e.g. a 144px anchor and a
        // 624px popup give -480, which shifts the popup left.
        showAsDropDown(
            anchor,
            anchor.width - width,
            dpToPx(ROUNDED_MENU_VERTICAL_OFFSET_DP)
        )
    }
}
