package com.example.comiclab.ui.browser.panels

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.comiclab.R
import com.example.comiclab.core.store.FavoriteComicStore
import com.example.comiclab.core.store.FavoritePathStore
import com.example.comiclab.core.store.ReadingHistoryStore
import com.example.comiclab.ui.browser.dpToPx
import com.example.comiclab.ui.common.InsetDividerItemDecoration
import com.example.comiclab.ui.common.showRounded
import java.io.File

/**
 * Drives three right-edge PopupWindow panels (reading history, favorite paths, favorite comics)
 * over one shared scrim view, and holds at most one open panel at a time; every show method first
 * dismisses whatever panel is open, and navigation itself is left to the callbacks.
 */
internal class SidePanelController(
    private val activity: AppCompatActivity,
    private val scrimProvider: () -> View,
    private val onOpenMangaPreview: (File) -> Unit,
    private val onJumpToDirectory: (String) -> Unit,
    private val onNavigateToDirectory: (String) -> Unit,
    private val onListChanged: () -> Unit
) {
    /**
     * Read through scrimProvider on each access rather than cached, so the controller always
     * animates whichever view the provider currently returns.
     */
    private val readingHistoryScrim: View
        get() = scrimProvider()

    /**
     * Each window/adapter pair is non-null only while its panel is showing; the dismiss paths and
     * the dismiss listeners both reset them to null.
     */
    private var readingHistoryPopupWindow: PopupWindow? = null
    private var readingHistoryAdapter: ReadingHistoryAdapter? = null
    private var favoritePathsPopupWindow: PopupWindow? = null
    private var favoritePathAdapter: FavoritePathAdapter? = null
    private var favoriteComicsPopupWindow: PopupWindow? = null
    private var favoriteComicAdapter: FavoriteComicAdapter? = null

    /**
     * Builds a fresh view, adapter and window on every call from the current ReadingHistoryStore
     * contents, so reopening always shows the stored state.
     */
    internal fun showReadingHistoryPanel() {
        val root = activity.findViewById<View>(R.id.main)
        // Falls back to the display width when the root has not been laid out yet (width 0); e.g.
        // a 1080 px width gives 1080 * 3 / 4 = 810 px.
        val panelWidth = (root.width.takeIf { it > 0 }
            ?: activity.resources.displayMetrics.widthPixels) * 3 / 4
        // A narrow root never yields a panel thinner than dpToPx of 180; e.g. a 200 px root gives
        // 150 px, which is raised to that floor.
        val panelWidthPx = panelWidth.coerceAtLeast(activity.dpToPx(MIN_READING_HISTORY_PANEL_WIDTH_DP))
        val panelView = activity.layoutInflater.inflate(R.layout.panel_reading_history, null)
        val recyclerView = panelView.findViewById<RecyclerView>(R.id.listReadingHistory)
        val emptyView = panelView.findViewById<TextView>(R.id.tvReadingHistoryEmpty)
        val clearButton = panelView.findViewById<ImageButton>(R.id.btnClearReadingHistory)
        // toMutableList gives the adapter its own list, so clearing or removing rows in the panel
        // does not touch the list the store returned.
        val initialItems = ReadingHistoryStore.items(activity).toMutableList()
        // Item clicks dismiss the panel before invoking the callback, so the scrim starts fading
        // and the adapter is closed before navigation begins.
        val adapter = ReadingHistoryAdapter(
            context = activity,
            items = initialItems,
            onClick = { item ->
                dismissReadingHistoryPanel()
                onOpenMangaPreview(item.file)
            },
            onDirectoryClick = { item ->
                dismissReadingHistoryPanel()
                onJumpToDirectory(item.file.absolutePath)
            },
            onVisibilityChanged = { empty ->
                recyclerView.isVisible = !empty
                emptyView.isVisible = empty
            }
        )
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(
            InsetDividerItemDecoration(
                context = activity,
                headerViewTypes = setOf(READING_HISTORY_DATE_HEADER_VIEW_TYPE)
            )
        )
        recyclerView.adapter = adapter
        // Initial visibility is set here from the starting list; later switches between list and
        // empty text arrive through onVisibilityChanged.
        recyclerView.isVisible = initialItems.isNotEmpty()
        emptyView.isVisible = initialItems.isEmpty()

        clearButton.setOnClickListener {
            AlertDialog.Builder(activity)
                .setTitle(R.string.clear_reading_history_title)
                .setMessage(R.string.clear_reading_history_message)
                .setPositiveButton(R.string.yes) { _, _ ->
                    ReadingHistoryStore.clear(activity)
                    // The store is cleared first, then the adapter's rows, and the panel stays
                    // open showing the emptied list.
                    adapter.clearItems()
                }
                .setNegativeButton(R.string.no, null)
                .showRounded()
        }

        // Must run before showReadingHistoryScrim: dismissing an open panel starts a scrim
        // fade-out, which the show call then cancels and reverses.
        dismissSidePanels()
        showReadingHistoryScrim()
        // Stored before the window exists so the dismiss listener below can compare against it.
        readingHistoryAdapter = adapter
        // The final true makes the window focusable, so it receives back presses and dismisses
        // itself on them or on an outside touch.
        val popupWindow = PopupWindow(panelView, panelWidthPx, ViewGroup.LayoutParams.MATCH_PARENT, true).apply {
            isOutsideTouchable = true
            // A non-null background is what lets PopupWindow handle outside touches on older
            // platform versions; transparent keeps the panel layout's own look.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            animationStyle = R.style.Animation_ComicLab_ReadingHistoryPanel
            elevation = activity.dpToPx(READING_HISTORY_PANEL_ELEVATION_DP).toFloat()
            // Runs on every dismissal route, including outside touch and back press, so the
            // adapter is closed even when none of the dismiss methods were called.
            setOnDismissListener {
                adapter.close()
                // The identity check keeps a listener from an older panel from nulling the fields
                // or hiding the scrim of a newer panel that has already replaced it.
                if (readingHistoryAdapter === adapter) {
                    readingHistoryAdapter = null
                    readingHistoryPopupWindow = null
                    hideReadingHistoryScrim()
                }
            }
        }
        // TOP or END with full height pins the panel to the end edge of the root window.
        popupWindow.showAtLocation(root, Gravity.TOP or Gravity.END, 0, 0)
        readingHistoryPopupWindow = popupWindow
    }

    /**
     * Same construction as the reading-history panel, with plain dividers and a single click that
     * navigates to the stored directory.
     */
    internal fun showFavoritePathsPanel() {
        val root = activity.findViewById<View>(R.id.main)
        val panelWidth = (root.width.takeIf { it > 0 }
            ?: activity.resources.displayMetrics.widthPixels) * 3 / 4
        val panelWidthPx = panelWidth.coerceAtLeast(activity.dpToPx(MIN_READING_HISTORY_PANEL_WIDTH_DP))
        val panelView = activity.layoutInflater.inflate(R.layout.panel_favorite_paths, null)
        val recyclerView = panelView.findViewById<RecyclerView>(R.id.listFavoritePaths)
        val emptyView = panelView.findViewById<TextView>(R.id.tvFavoritePathsEmpty)
        val clearButton = panelView.findViewById<ImageButton>(R.id.btnClearFavoritePaths)
        val initialItems = FavoritePathStore.items(activity).toMutableList()
        val adapter = FavoritePathAdapter(
            context = activity,
            items = initialItems,
            onClick = { item ->
                dismissFavoritePathsPanel()
                onNavigateToDirectory(item.directory.absolutePath)
            },
            onVisibilityChanged = { empty ->
                recyclerView.isVisible = !empty
                emptyView.isVisible = empty
            }
        )
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(InsetDividerItemDecoration(activity))
        recyclerView.adapter = adapter
        recyclerView.isVisible = initialItems.isNotEmpty()
        emptyView.isVisible = initialItems.isEmpty()

        clearButton.setOnClickListener {
            AlertDialog.Builder(activity)
                .setTitle(R.string.clear_favorite_paths_title)
                .setMessage(R.string.clear_favorite_paths_message)
                .setPositiveButton(R.string.yes) { _, _ ->
                    FavoritePathStore.clear(activity)
                    adapter.clearItems()
                    // Clearing favorites notifies the caller through onListChanged; the
                    // reading-history clear does not.
                    onListChanged()
                }
                .setNegativeButton(R.string.no, null)
                .showRounded()
        }

        dismissSidePanels()
        showReadingHistoryScrim()
        favoritePathAdapter = adapter
        val popupWindow = PopupWindow(panelView, panelWidthPx, ViewGroup.LayoutParams.MATCH_PARENT, true).apply {
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            animationStyle = R.style.Animation_ComicLab_ReadingHistoryPanel
            elevation = activity.dpToPx(READING_HISTORY_PANEL_ELEVATION_DP).toFloat()
            setOnDismissListener {
                // Beyond the shared cleanup, a user-driven dismissal also calls onListChanged so
                // the caller can refresh after favorites were changed in the panel.
                if (favoritePathAdapter === adapter) {
                    favoritePathAdapter = null
                    favoritePathsPopupWindow = null
                    hideReadingHistoryScrim()
                    onListChanged()
                }
            }
        }
        popupWindow.showAtLocation(root, Gravity.TOP or Gravity.END, 0, 0)
        favoritePathsPopupWindow = popupWindow
    }

    /**
     * Same construction as the reading-history panel, fed from FavoriteComicStore; both clearing
     * and dismissal report through onListChanged.
     */
    internal fun showFavoriteComicsPanel() {
        val root = activity.findViewById<View>(R.id.main)
        val panelWidth = (root.width.takeIf { it > 0 }
            ?: activity.resources.displayMetrics.widthPixels) * 3 / 4
        val panelWidthPx = panelWidth.coerceAtLeast(activity.dpToPx(MIN_READING_HISTORY_PANEL_WIDTH_DP))
        val panelView = activity.layoutInflater.inflate(R.layout.panel_favorite_comics, null)
        val recyclerView = panelView.findViewById<RecyclerView>(R.id.listFavoriteComics)
        val emptyView = panelView.findViewById<TextView>(R.id.tvFavoriteComicsEmpty)
        val clearButton = panelView.findViewById<ImageButton>(R.id.btnClearFavoriteComics)
        val initialItems = FavoriteComicStore.items(activity).toMutableList()
        val adapter = FavoriteComicAdapter(
            context = activity,
            items = initialItems,
            onClick = { item ->
                dismissFavoriteComicsPanel()
                onOpenMangaPreview(item.file)
            },
            onDirectoryClick = { item ->
                dismissFavoriteComicsPanel()
                onJumpToDirectory(item.file.absolutePath)
            },
            onVisibilityChanged = { empty ->
                recyclerView.isVisible = !empty
                emptyView.isVisible = empty
            }
        )
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.addItemDecoration(InsetDividerItemDecoration(activity))
        recyclerView.adapter = adapter
        recyclerView.isVisible = initialItems.isNotEmpty()
        emptyView.isVisible = initialItems.isEmpty()

        clearButton.setOnClickListener {
            AlertDialog.Builder(activity)
                .setTitle(R.string.clear_favorite_comics_title)
                .setMessage(R.string.clear_favorite_comics_message)
                .setPositiveButton(R.string.yes) { _, _ ->
                    FavoriteComicStore.clear(activity)
                    adapter.clearItems()
                    onListChanged()
                }
                .setNegativeButton(R.string.no, null)
                .showRounded()
        }

        dismissSidePanels()
        showReadingHistoryScrim()
        favoriteComicAdapter = adapter
        val popupWindow = PopupWindow(panelView, panelWidthPx, ViewGroup.LayoutParams.MATCH_PARENT, true).apply {
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            animationStyle = R.style.Animation_ComicLab_ReadingHistoryPanel
            elevation = activity.dpToPx(READING_HISTORY_PANEL_ELEVATION_DP).toFloat()
            setOnDismissListener {
                // Closed unconditionally, before the identity check, because this adapter belongs
                // to this window whether or not it is still the current one.
                adapter.close()
                if (favoriteComicAdapter === adapter) {
                    favoriteComicAdapter = null
                    favoriteComicsPopupWindow = null
                    hideReadingHistoryScrim()
                    onListChanged()
                }
            }
        }
        popupWindow.showAtLocation(root, Gravity.TOP or Gravity.END, 0, 0)
        favoriteComicsPopupWindow = popupWindow
    }

    /**
     * Safe to call with nothing open: each step skips its null fields, and repeated scrim hides
     * are absorbed by the fading guard.
     */
    internal fun dismissSidePanels() {
        dismissReadingHistoryPanel()
        dismissFavoriteComicsPanel()
        dismissFavoritePathsPanel()
    }

    /**
     * Order matters: dismiss() may fire the window's listener, which still sees matching fields;
     * the fields are then nulled here whether or not it did.
     */
    private fun dismissReadingHistoryPanel() {
        readingHistoryPopupWindow?.dismiss()
        readingHistoryPopupWindow = null
        readingHistoryAdapter?.close()
        readingHistoryAdapter = null
        hideReadingHistoryScrim()
    }

    /**
     * Resets the window and adapter fields and starts the scrim fade-out.
     */
    private fun dismissFavoritePathsPanel() {
        favoritePathsPopupWindow?.dismiss()
        favoritePathsPopupWindow = null
        favoritePathAdapter = null
        hideReadingHistoryScrim()
    }

    /**
     * Mirrors dismissReadingHistoryPanel, closing the adapter before dropping it.
     */
    private fun dismissFavoriteComicsPanel() {
        favoriteComicsPopupWindow?.dismiss()
        favoriteComicsPopupWindow = null
        favoriteComicAdapter?.close()
        favoriteComicAdapter = null
        hideReadingHistoryScrim()
    }

    /**
     * Set while a scrim fade-out is running so that repeated hide calls during one dismissal start
     * only one animation.
     */
    private var isReadingHistoryScrimFadingOut = false

    /**
     * Cancels any pending fade-out and animates alpha up to 1 over 180 ms.
     */
    private fun showReadingHistoryScrim() {
        with(readingHistoryScrim) {
            animate().cancel()
            // Reset by hand because ViewPropertyAnimator skips withEndAction when an animation is
            // cancelled, so the flag would otherwise stay true.
            isReadingHistoryScrimFadingOut = false
            // Only a hidden scrim restarts from alpha 0; one caught mid-fade (e.g. at 0.4) rises
            // from its current alpha, which avoids a flicker.
            if (!isVisible) {
                alpha = 0f
                isVisible = true
            }
            animate()
                .alpha(1f)
                .setDuration(READING_HISTORY_PANEL_ENTER_ANIMATION_MS)
                .start()
        }
    }

    private fun hideReadingHistoryScrim() {
        // Returns early when the scrim is already hidden or is already fading out.
        if (!readingHistoryScrim.isVisible || isReadingHistoryScrimFadingOut) return
        isReadingHistoryScrimFadingOut = true
        readingHistoryScrim.animate().cancel()
        readingHistoryScrim.animate()
            .alpha(0f)
            .setDuration(READING_HISTORY_PANEL_EXIT_ANIMATION_MS)
            .withEndAction {
                // Visibility drops only after the 150 ms fade completes; if show cancels the fade
                // first, this action never runs and the scrim stays visible.
                readingHistoryScrim.isVisible = false
                isReadingHistoryScrimFadingOut = false
            }
            .start()
    }

    /**
     * All three panels share these width, elevation and timing values despite their names.
     */
    companion object {
        private const val MIN_READING_HISTORY_PANEL_WIDTH_DP = 180
        private const val READING_HISTORY_PANEL_ELEVATION_DP = 8
        private const val READING_HISTORY_PANEL_ENTER_ANIMATION_MS = 180L
        private const val READING_HISTORY_PANEL_EXIT_ANIMATION_MS = 150L
        /**
         * Header view type given to InsetDividerItemDecoration, only for the reading-history list.
         */
        private const val READING_HISTORY_DATE_HEADER_VIEW_TYPE = 0
    }
}
