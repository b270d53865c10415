/*
 * Runs the browser toolbar's sort menu and search launch, reading preferences, anchor and path
 * through provider lambdas so each call sees the host's current values. The sort menu lists every
 * file sort mode and marks the saved one. Tapping a mode stores its name in preferences and then
 * asks the host to reload the directory. Search opens a separate screen rooted at the current
 * path, but only when all-files storage access is granted; otherwise the host's settings callback
 * runs instead.
 */
package com.example.comiclab.ui.browser.toolbar

import android.content.Intent
import android.content.SharedPreferences
import android.os.Environment
import android.view.View
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.example.comiclab.R
import com.example.comiclab.SearchActivity
import com.example.comiclab.ui.browser.DirectorySortOrder
import com.example.comiclab.ui.browser.DirectorySortPolicy

internal class SortAndSearchController(
    private val activity: AppCompatActivity,
    private val prefsProvider: () -> SharedPreferences,
    private val sortAnchorProvider: () -> View,
    private val currentPathProvider: () -> String,
    private val openManageAllFilesAccessSettings: () -> Unit,
    private val reloadCurrentDirectory: () -> Unit
) {
    internal fun showSortDialog() {
        val modes = FileSortMode.values()
        val currentSortMode = currentSortMode()
        activity.showRoundedPopupMenu(
            anchor = sortAnchorProvider(),
            items = modes.map { mode ->
                RoundedPopupMenuItem(
                    label = activity.getString(mode.labelResId),
                    isSelected = mode == currentSortMode,
                    onClick = {
                        prefsProvider().edit().putString(KEY_SORT_MODE, mode.name).apply()
                        reloadCurrentDirectory()
                    }
                )
            },
            widthDp = 208
        )
    }

    internal fun openSearch() {
        // Without all-files access no search screen opens; the host is sent to the access settings
        // and the method returns.
        if (!Environment.isExternalStorageManager()) {
            openManageAllFilesAccessSettings()
            return
        }

        val intent = Intent(activity, SearchActivity::class.java)
        intent.putExtra("search_root_path", currentPathProvider())
        activity.startActivity(intent)
    }

    /**
     * Directory order comes from DirectorySortPolicy, which is separate from the file sort mode
     * kept under KEY_SORT_MODE.
     */
    internal fun currentDirectorySortOrder(): DirectorySortOrder =
        DirectorySortPolicy.savedOrder(prefsProvider())

    private fun currentSortMode(): FileSortMode {
        val saved = prefsProvider().getString(KEY_SORT_MODE, null)
        // A missing or unrecognised saved name gives NAME_ASC.
        return FileSortMode.values().firstOrNull { it.name == saved } ?: FileSortMode.NAME_ASC
    }

    /**
     * The declaration order is the order of rows in the sort menu.
     */
    private enum class FileSortMode(@param:StringRes val labelResId: Int) {
        NAME_ASC(R.string.sort_by_name_asc),
        NAME_DESC(R.string.sort_by_name_desc),
        MODIFIED_DESC(R.string.sort_by_modified_desc),
        MODIFIED_ASC(R.string.sort_by_modified_asc),
        SIZE_DESC(R.string.sort_by_size_desc),
        SIZE_ASC(R.string.sort_by_size_asc)
    }

    private companion object {
        private const val KEY_SORT_MODE = "sort_mode"
    }
}
