/*
 * Loads directories into a file list and applies each result on the UI thread. Every load claims a
 * new number from the shared generation counter, asks DirectoryBrowserController for the rows, and
 * then replaces the shared fileItems list, the path field and the adapter contents. After that it
 * does one of three things with the list: centres a requested path, restores a saved scroll state,
 * or scrolls to the top. It then records timings for the UI apply and for the first pre-draw of
 * the new rows. At most one pre-draw listener is pending at a time, and it records only if its
 * generation is still current.
 */
package com.example.comiclab.ui.browser.refresh

import android.os.Environment
import android.view.ViewTreeObserver
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.comiclab.R
import com.example.comiclab.core.diagnostics.ComicLabPerformance
import com.example.comiclab.ui.browser.DirectoryBrowserController
import com.example.comiclab.ui.browser.DirectorySortOrder
import com.example.comiclab.ui.browser.FileListAdapter
import com.example.comiclab.ui.browser.FileListScrollState
import com.example.comiclab.ui.browser.dpToPx
import com.example.comiclab.ui.browser.model.FileItem
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal class DirectoryRefreshController(
    private val activity: AppCompatActivity,
    private val listViewOrNull: () -> ListView?,
    private val pathInputProvider: () -> TextView,
    private val fileItems: MutableList<FileItem>,
    private val fileListAdapterProvider: () -> FileListAdapter,
    private val directoryBrowserController: DirectoryBrowserController,
    private val directoryLoadGeneration: AtomicInteger,
    private val sortOrderProvider: () -> DirectorySortOrder,
    private val currentPathProvider: () -> String,
    private val applyResolvedPath: (String) -> Unit,
    private val notifyListChanged: () -> Unit
) {
    /**
     * Throws IllegalStateException when listViewOrNull returns null, so every caller here assumes
     * the view exists; only removePendingFirstPreDrawListener tolerates a missing view.
     */
    private val listView: ListView
        get() = checkNotNull(listViewOrNull())

    /**
     * Holds at most one listener, because every install path removes the previous one first.
     */
    private var pendingFirstPreDrawListener: ViewTreeObserver.OnPreDrawListener? = null

    /**
     * The firstVisibleTop last applied by a scroll-state restore, read only through
     * requestedScrollTopForTest.
     */
    private var requestedScrollTopRecord: Int? = null

    internal val requestedScrollTopForTest: Int?
        get() = requestedScrollTopRecord
    internal fun loadCurrentDirectory(
        pathToCenter: String? = null,
        scrollStateToRestore: FileListScrollState? = null
    ) {
        // A later load increments this counter again, so the pre-draw listener of a superseded
        // load sees a mismatch and records nothing.
        val generation = directoryLoadGeneration.incrementAndGet()
        val hasPermission = Environment.isExternalStorageManager()
        if (hasPermission) {
            removePendingFirstPreDrawListener()
        }
        // Without permission the start time stays null, which makes watchDirectoryFirstPreDraw
        // return without installing a listener.
        val loadStartedAtNanos = if (hasPermission) ComicLabPerformance.nowNanos() else null

        directoryBrowserController.load(
            generation = generation,
            requestedPath = currentPathProvider(),
            hasPermission = hasPermission,
            sortOrder = sortOrderProvider,
            scrollState = scrollStateToRestore,
            isActive = { !activity.isFinishing && !activity.isDestroyed },
            postResult = { activity.runOnUiThread { it() } },
            onResult = { result ->
                when (result) {
                    DirectoryBrowserController.Result.PermissionRequired -> {
                        pathInputProvider().setText(R.string.storage_permission_required)
                        // Clears the rows so the previous directory's entries do not remain under
                        // the permission message.
                        fileItems.clear()
                        notifyListChanged()
                    }
                    is DirectoryBrowserController.Result.Loaded -> {
                        val resolvedPath = result.resolvedPath
                        val items = result.items
                        // The toast is only informational; the loaded rows are still applied
                        // below.
                        if (!result.archiveRecoveryComplete) {
                            Toast.makeText(
                                activity,
                                R.string.archive_recovery_pending,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        val applyStartedAtNanos = ComicLabPerformance.nowNanos()
                        // The resolved path can differ from the requested one, and both the caller
                        // state and the path field take the resolved value.
                        applyResolvedPath(resolvedPath)
                        fileItems.clear()
                        fileItems.addAll(items)
                        pathInputProvider().setText(resolvedPath)
                        notifyListChanged()
                        // pathToCenter takes precedence over any saved scroll state; with neither,
                        // the list goes to the top.
                        if (pathToCenter == null) {
                            result.scrollState?.let {
                                restoreFileListScrollState(it, resolvedPath)
                            } ?: scrollFileListToTop()
                        } else {
                            centerFileItemIfPresent(pathToCenter)
                        }
                        // The detail string carries the row count and String.hashCode of the path,
                        // never the path text itself.
                        ComicLabPerformance.record(
                            event = "directory_ui_apply",
                            startedAtNanos = applyStartedAtNanos,
                            fields = "rows=${items.size} pathHash=${resolvedPath.hashCode()}"
                        )
                        watchDirectoryFirstPreDraw(
                            loadStartedAtNanos = loadStartedAtNanos,
                            generation = generation,
                            resolvedPathHash = resolvedPath.hashCode(),
                            rowCount = items.size
                        )
                    }
                }
            }
        )
    }

    internal fun requestDirectoryChildCount(directory: File) {
        // The counted directory and its count are handed back through the postResult wrapper,
        // and the adapter updates that directory's row against the current list view.
        directoryBrowserController.requestChildCount(
            directory = directory,
            isActive = { !activity.isFinishing && !activity.isDestroyed },
            currentPath = { currentPathProvider() },
            postResult = { activity.runOnUiThread { it() } },
            onCount = { countedDirectory, childCount ->
                fileListAdapterProvider().updateDirectoryChildCount(
                    directory = countedDirectory,
                    childCount = childCount,
                    listView = listView
                )
            }
        )
    }

    internal fun removePendingFirstPreDrawListener() {
        val listener = pendingFirstPreDrawListener ?: return
        // Nulling the field before removal makes repeated calls no-ops.
        pendingFirstPreDrawListener = null
        // Skips removal when the view is gone or its observer is no longer alive, since a dead
        // ViewTreeObserver throws on removal.
        listViewOrNull()?.viewTreeObserver?.takeIf { it.isAlive }?.removeOnPreDrawListener(listener)
    }


    // Records the time from load start to the first draw of this load's rows, if still current.
    private fun watchDirectoryFirstPreDraw(
        loadStartedAtNanos: Long?,
        generation: Int,
        resolvedPathHash: Int,
        rowCount: Int
    ) {
        if (loadStartedAtNanos == null) return
        removePendingFirstPreDrawListener()
        val listener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removes itself on the first callback, so the measurement fires at most once per
                // load.
                removePendingFirstPreDrawListener()
                if (generation == directoryLoadGeneration.get() && !activity.isFinishing && !activity.isDestroyed) {
                    ComicLabPerformance.record(
                        event = "directory_first_pre_draw",
                        startedAtNanos = loadStartedAtNanos,
                        fields = "rows=$rowCount pathHash=$resolvedPathHash"
                    )
                }
                // Returning true lets the pending draw go ahead.
                return true
            }
        }
        pendingFirstPreDrawListener = listener
        listView.viewTreeObserver.addOnPreDrawListener(listener)
    }

    private fun centerFileItemIfPresent(path: String) {
        // Matches by absolute path, and the first match wins; items with a null file never match.
        val index = fileItems.indexOfFirst { it.file?.absolutePath == path }
        if (index < 0) return
        // Posted so it runs after the current message, giving the list a chance to lay out the new
        // rows before their heights are read.
        listView.post { centerListPosition(index) }
    }

    private fun scrollFileListToTop() {
        listView.post {
            listView.setSelectionFromTop(0, 0)
        }
    }

    internal fun captureFileListScrollState(): FileListScrollState? {
        val visiblePosition = listView.firstVisiblePosition
        // Returns null when the first visible position is outside fileItems, for example when the
        // list is empty.
        if (visiblePosition !in fileItems.indices) return null
        val item = fileItems[visiblePosition]
        // firstVisibleTop is the top of child 0, which is negative when that row is partly
        // scrolled off.
        return FileListScrollState(
            directoryPath = File(currentPathProvider()).absolutePath,
            firstVisiblePosition = visiblePosition,
            firstVisibleTop = listView.getChildAt(0)?.top ?: 0,
            anchorPath = item.file?.absolutePath,
            anchorIsParent = item.isParent
        )
    }

    private fun restoreFileListScrollState(
        scrollState: FileListScrollState,
        resolvedPath: String
    ) {
        // Comparing absolute paths normalises relative forms; state saved for another directory
        // falls back to the top.
        if (File(scrollState.directoryPath).absolutePath != File(resolvedPath).absolutePath) {
            scrollFileListToTop()
            return
        }
        listView.post {
            if (fileItems.isEmpty()) return@post
            // Preference order is the parent row, then the anchor path, then the saved position
            // clamped to the list. For example, a saved position of 40 with 10 rows and a missing
            // anchor selects 9.
            val anchorIndex = when {
                scrollState.anchorIsParent -> fileItems.indexOfFirst { it.isParent }
                !scrollState.anchorPath.isNullOrBlank() -> fileItems.indexOfFirst { item ->
                    item.file?.absolutePath == scrollState.anchorPath
                }
                else -> -1
            }
            val selectionPosition = anchorIndex
                .takeIf { it in fileItems.indices }
                ?: scrollState.firstVisiblePosition.coerceIn(0, fileItems.lastIndex)
            listView.setSelectionFromTop(selectionPosition, scrollState.firstVisibleTop)
            // Set inside the post, so it reflects only restores that actually ran on a non-empty
            // list.
            requestedScrollTopRecord = scrollState.firstVisibleTop
        }
    }

    // Scrolls so the row at position sits in the middle of the viewport, clamped to the list bounds.
    private fun centerListPosition(position: Int) {
        val itemCount = fileItems.size
        val viewportHeight = listView.height
        // A height of zero before layout, or an out-of-range position, leaves the scroll
        // untouched.
        if (position !in 0 until itemCount || viewportHeight <= 0) return

        // Child 0's height stands in for every row, with a 75dp fallback, and coercing to at least
        // 1 keeps the later division and modulo away from zero.
        val itemHeight = (listView.getChildAt(0)?.height
            ?: activity.dpToPx(FILE_ITEM_HEIGHT_DP)).coerceAtLeast(1)
        val stride = itemHeight + listView.dividerHeight.coerceAtLeast(0)
        // Example: 20 items with a height of 100 and a divider of 2 give a stride of 102; with a
        // 500px viewport, maxScroll is 2040 − 500 = 1540. For position 10 the target is 1020 − 200
        // = 820, which gives setSelectionFromTop(8, −4).
        val maxScroll = (itemCount * stride - viewportHeight).coerceAtLeast(0)
        val targetScroll = (position * stride - (viewportHeight - itemHeight) / 2)
            .coerceIn(0, maxScroll)
        listView.setSelectionFromTop(
            targetScroll / stride,
            -(targetScroll % stride)
        )
    }

    private companion object {
        /**
         * Row height in dp used only when no child is laid out to measure.
         */
        private const val FILE_ITEM_HEIGHT_DP = 75
    }
}
