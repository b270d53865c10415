/*
 * The launcher screen: a browser of local storage from the storage root. It owns the shared file
 * rows, the current path, the load generation and the executors, builds the ui/browser controllers
 * (folder loads, refresh, sort and search, side panels) and joins them to its views. A tapped comic
 * or ebook opens its preview; a tapped folder opens it, and "..", the back button and system back
 * go up keeping each folder's list position (also across process death). A long-pressed row
 * offers copy and cut, favourite and bookcase marks; paste and exit appear while a transfer is
 * pending (kept across recreation), with a progress dialog fed at most every 120 ms. btnClassify
 * opens the organize menu of ComicOrganizeController. While NAS is on, btnSourceNas shows the
 * active share instead (NasBrowserController); interrupted NAS downloads are cleared at start.
 */
package com.example.comiclab

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.comiclab.core.archive.cache.ArchiveEntryFileCache
import com.example.comiclab.core.archive.cache.PreparedReaderCacheLeaseRegistry
import com.example.comiclab.core.concurrent.LatestTaskDispatcher
import com.example.comiclab.core.nas.NasShareArchiveDownloader
import com.example.comiclab.core.store.FavoriteComicStore
import com.example.comiclab.core.store.FavoritePathStore
import com.example.comiclab.core.store.PrefsGateway
import com.example.comiclab.core.transfer.FileOperationProgress
import com.example.comiclab.ebook.ReaderFileDetector
import com.example.comiclab.ebook.ReaderFileType
import com.example.comiclab.ui.browser.DirectoryBrowserController
import com.example.comiclab.ui.browser.DirectoryChildCountCache
import com.example.comiclab.ui.browser.DirectoryScrollStateCache
import com.example.comiclab.ui.browser.FileListAdapter
import com.example.comiclab.ui.browser.FileListScrollState
import com.example.comiclab.ui.browser.NasBrowserController
import com.example.comiclab.ui.browser.model.FileItem
import com.example.comiclab.ui.browser.organize.ComicOrganizeController
import com.example.comiclab.ui.browser.panels.SidePanelController
import com.example.comiclab.ui.browser.refresh.DirectoryRefreshController
import com.example.comiclab.ui.browser.toolbar.RoundedPopupMenuItem
import com.example.comiclab.ui.browser.toolbar.SortAndSearchController
import com.example.comiclab.ui.browser.toolbar.showRoundedPopupMenu
import com.example.comiclab.ui.browser.transfer.FileTransferController
import com.example.comiclab.ui.browser.transfer.FileTransferMode
import com.example.comiclab.ui.browser.transfer.FileTransferWorkflowController
import com.example.comiclab.ui.browser.transfer.PendingFileTransfer
import com.example.comiclab.ui.common.createRounded
import com.example.comiclab.ui.common.showRounded
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class MainActivity : AppCompatActivity() {
    /**
     * One list instance is handed to DirectoryRefreshController and FileListAdapter, and both row
     * listeners index into it by position. Because it is a val, the instance never changes; only
     * its contents are replaced, so every holder sees the same rows.
     */
    private val fileItems = mutableListOf<FileItem>()
    /**
     * The browser's floor. navigateUp stops here, and system back finishes the activity when this
     * folder is showing. Both compare it through File.absolutePath.
     */
    private val storageRootPath: String = Environment.getExternalStorageDirectory().absolutePath
    /**
     * Every controller reads this lazily through a provider lambda, so a change here is seen on
     * their next read. It is written by openDirectory, navigateUp, restoreBrowserState and
     * DirectoryRefreshController's applyResolvedPath, which stores an absolute path.
     */
    private var currentPath: String = storageRootPath

    /** Shared by DirectoryBrowserController (loadGeneration) and DirectoryRefreshController. */
    private val loadGeneration = AtomicInteger()
    /** Given to ComicOrganizeController. */
    private val classifyGeneration = AtomicInteger()
    /**
     * One worker with an unbounded queue, so folder loads run one after another in submission
     * order. It is only used through the LatestTaskDispatcher built in onCreate, and onDestroy
     * stops it with shutdownNow.
     */
    private val loadExecutor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    /**
     * Two threads for child-count work, separate from the load thread, so counting never holds up
     * a folder load.
     */
    private val childCountExecutor: ExecutorService = Executors.newFixedThreadPool(2)
    /** Long jobs of this screen: the start-up cache sweep, organize and transfer work. */
    private val workExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val childCountCache = DirectoryChildCountCache()
    /**
     * One saved scroll position per folder path. It is written whenever a folder is left and
     * copied into the saved-state bundle. openDirectory reads from it, and it is handed to
     * DirectoryBrowserController.
     */
    private val scrollStateCache = DirectoryScrollStateCache()
    /**
     * Holds the pending copy or cut and the in-progress flag. It is shared by the adapter (dimmed
     * rows), the workflow controller and updateFileTransferToolbar, and it is also written into
     * the saved-state bundle.
     */
    private val transferController = FileTransferController()

    private lateinit var listFiles: BookcaseAwareListView
    private lateinit var etPath: EditText
    private lateinit var fileListAdapter: FileListAdapter
    private lateinit var browserController: DirectoryBrowserController
    private lateinit var refreshController: DirectoryRefreshController
    private lateinit var sortAndSearchController: SortAndSearchController
    private lateinit var sidePanelController: SidePanelController
    private lateinit var nasController: NasBrowserController
    private lateinit var transferWorkflowController: FileTransferWorkflowController
    private lateinit var organizeController: ComicOrganizeController
    /**
     * A plain field that is not saved to the bundle. The storage prompt therefore appears at most
     * once per activity instance, and again after recreation.
     */
    private var permissionPromptShown = false

    /**
     * onCreate only builds and wires everything; the first folder load happens in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        listFiles = findViewById(R.id.listFiles)
        etPath = findViewById(R.id.etPath)
        // This runs before any controller exists, so currentPath and the scroll cache already hold
        // the restored values when the providers are first read.
        savedInstanceState?.let(::restoreBrowserState)
        if (savedInstanceState == null) {
            // Entry caches of archive sessions and stale prepared reader caches from earlier runs
            // are swept once per start; a prepared cache still leased is kept.
            workExecutor.execute {
                ArchiveEntryFileCache.cleanupStaleSessions(cacheDir)
                // listFiles() returns null when the folder is missing or unreadable; the ?. then
                // skips the sweep.
                MangaReaderActivity.preparedCacheRoot(this).listFiles()?.forEach {
                    PreparedReaderCacheLeaseRegistry.process.requestDeleteIfStale(it, PREPARED_CACHE_MAX_AGE_MS)
                }
            }
            // runCatching keeps a failure of this cleanup from escaping onto the shared worker
            // thread. The cleanup is queued behind the sweep above.
            workExecutor.execute { runCatching { NasShareArchiveDownloader.cleanupInterruptedPartialFiles(cacheDir) } }
        }

        // pendingChildPaths is a thread-safe set from ConcurrentHashMap, given only to this
        // controller.
        browserController = DirectoryBrowserController(
            storageRootPath = storageRootPath,
            loadDispatcher = LatestTaskDispatcher(loadExecutor),
            childCountExecutor = childCountExecutor,
            loadGeneration = loadGeneration,
            childCountCache = childCountCache,
            scrollStateCache = scrollStateCache,
            pendingChildPaths = ConcurrentHashMap.newKeySet()
        )
        // Preferences are opened on each call of the provider, not once. reloadCurrentDirectory
        // refers to refreshController, which is still unset here; this is fine because the lambda
        // reads it only when called.
        sortAndSearchController = SortAndSearchController(
            activity = this,
            prefsProvider = { PrefsGateway.open(this, BROWSER_PREFS) },
            sortAnchorProvider = { findViewById(R.id.btnSort) },
            currentPathProvider = { currentPath },
            openManageAllFilesAccessSettings = ::openManageAllFilesAccessSettings,
            reloadCurrentDirectory = { refreshController.loadCurrentDirectory() }
        )
        // This must be built before fileListAdapter. The adapter takes the bound reference
        // refreshController::requestDirectoryChildCount, which reads the field at once. This
        // controller reaches the adapter only through a provider lambda, which is read later.
        refreshController = DirectoryRefreshController(
            activity = this,
            listViewOrNull = { listFiles },
            pathInputProvider = { etPath },
            fileItems = fileItems,
            fileListAdapterProvider = { fileListAdapter },
            directoryBrowserController = browserController,
            directoryLoadGeneration = loadGeneration,
            sortOrderProvider = { sortAndSearchController.currentDirectorySortOrder() },
            currentPathProvider = { currentPath },
            applyResolvedPath = { currentPath = File(it).absolutePath },
            notifyListChanged = { fileListAdapter.notifyDataSetChanged() }
        )
        // onJumpToDirectory opens the folder that holds the given path and centres that path in
        // the list. A path with no parent is ignored.
        sidePanelController = SidePanelController(
            activity = this,
            scrimProvider = { findViewById(R.id.readingHistoryScrim) },
            onOpenMangaPreview = ::openFile,
            onJumpToDirectory = { path ->
                File(path).parentFile?.let { openDirectory(it, pathToCenter = path) }
            },
            onNavigateToDirectory = { path -> openDirectory(File(path)) },
            onListChanged = { fileListAdapter.notifyDataSetChanged() }
        )
        // The adapter shares fileItems and transferController with the activity. Folder taps
        // inside a row go through the same openDirectory as list clicks.
        fileListAdapter = FileListAdapter(
            context = this,
            items = fileItems,
            listView = listFiles,
            transferController = transferController,
            requestDirectoryChildCount = refreshController::requestDirectoryChildCount,
            onOpenDirectory = { openDirectory(it) }
        )
        // Transfer work runs on workExecutor, so a paste waits behind any queued sweep or organize
        // job. After a paste, the current folder is reloaded with the scroll state taken before it
        // started.
        transferWorkflowController = FileTransferWorkflowController(
            activity = this,
            stateController = transferController,
            executor = workExecutor,
            showProgressCallback = ::showFileOperationProgress,
            createProgressReporterCallback = ::createFileOperationProgressReporter,
            dismissProgressCallback = { it.dialog.dismiss() },
            currentPathProvider = { currentPath },
            captureScrollState = ::scrollStateOrTop,
            loadDirectory = { refreshController.loadCurrentDirectory(scrollStateToRestore = it) },
            invalidateChildCount = { childCountCache.invalidate(it.absolutePath) },
            showMessageCallback = ::showMessage,
            updateToolbarCallback = ::updateFileTransferToolbar
        )
        // The organize controller shares workExecutor with transfers, so organize jobs and
        // transfers never run at the same time.
        organizeController = ComicOrganizeController(
            activity = this,
            classifyExecutor = workExecutor,
            classifyGeneration = classifyGeneration,
            currentPathProvider = { currentPath },
            openManageAllFilesAccessSettings = ::openManageAllFilesAccessSettings,
            captureFileListScrollState = ::scrollStateOrTop,
            showMessageText = ::showMessage,
            reloadCurrentDirectory = { refreshController.loadCurrentDirectory() },
            reloadCurrentDirectoryWithScrollState = { refreshController.loadCurrentDirectory(scrollStateToRestore = it) }
        )
        // The pending transfer is restored only after every controller exists.
        // updateFileTransferToolbar at the end of onCreate then shows the paste and exit buttons
        // for it.
        savedInstanceState?.let(::restorePendingTransfer)

        listFiles.adapter = fileListAdapter
        // A position past the end of fileItems, or a row without a file that is not the ".." row,
        // does nothing.
        listFiles.setOnItemClickListener { _, _, position, _ ->
            val item = fileItems.getOrNull(position) ?: return@setOnItemClickListener
            val file = item.file
            when {
                item.isParent -> navigateUp()
                file == null -> Unit
                file.isDirectory -> openDirectory(file)
                else -> openFile(file)
            }
        }
        // Only GO and DONE open a folder. Returning false for other actions leaves them to the
        // default handling.
        etPath.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_GO && actionId != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
            // The trimmed text is opened as typed. The current folder's scroll state is saved
            // first, as with any openDirectory.
            openDirectory(File(etPath.text.toString().trim()))
            true
        }
        findViewById<View>(R.id.btnBack).setOnClickListener { navigateUp() }
        findViewById<View>(R.id.btnSort).setOnClickListener { sortAndSearchController.showSortDialog() }
        findViewById<View>(R.id.btnSearch).setOnClickListener { sortAndSearchController.openSearch() }
        findViewById<View>(R.id.btnReadingHistory).setOnClickListener { sidePanelController.showReadingHistoryPanel() }
        findViewById<View>(R.id.btnFavoritePaths).setOnClickListener { sidePanelController.showFavoritePathsPanel() }
        findViewById<View>(R.id.btnFavoriteComics).setOnClickListener { sidePanelController.showFavoriteComicsPanel() }
        findViewById<View>(R.id.readingHistoryScrim).setOnClickListener { sidePanelController.dismissSidePanels() }
        // bind() wires the NAS views once. onResume and onBackPressed then forward to this
        // controller.
        nasController = NasBrowserController(this, workExecutor).also { it.bind() }
        // Returning false for the ".." row and for rows without a file leaves the long press
        // unconsumed, so no sheet opens.
        listFiles.setOnItemLongClickListener { _, _, position, _ ->
            val item = fileItems.getOrNull(position)
            val file = item?.file
            if (item == null || item.isParent || file == null) return@setOnItemLongClickListener false
            showFileActions(file)
            true
        }
        findViewById<View>(R.id.btnPasteFile).setOnClickListener { transferWorkflowController.pastePendingFile() }
        findViewById<View>(R.id.btnExitFileTransfer).setOnClickListener { transferWorkflowController.exitPendingFileTransfer() }
        findViewById<View>(R.id.btnClassify).setOnClickListener(::showOrganizeMenu)
        findViewById<View>(R.id.btnSettings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        // This sets the initial toolbar state; it must come last because it notifies
        // fileListAdapter.
        updateFileTransferToolbar()
    }

    /**
     * The actions of a long-pressed row: the folder sheet for folders (copy, cut, favourite folder,
     * bookcase marks for it and for its subfolders), else the file sheet (copy, cut, favourite).
     */
    private fun showFileActions(file: File) {
        // This is read once and decides both the layout and which branch below runs, so the bound
        // button ids always exist in the inflated sheet.
        val isDirectory = file.isDirectory
        val view = layoutInflater.inflate(
            if (isDirectory) R.layout.bottom_sheet_directory_actions else R.layout.bottom_sheet_archive_actions, null
        )
        val dialog = AlertDialog.Builder(this).setTitle(file.name).setView(view).createRounded()
        // The sheet closes before the transfer begins, so the toolbar update from the workflow
        // controller is not hidden behind it.
        fun bind(buttonId: Int, mode: FileTransferMode) = view.findViewById<View>(buttonId).setOnClickListener {
            dialog.dismiss()
            transferWorkflowController.beginFileTransfer(file, mode)
        }
        bind(if (isDirectory) R.id.btnCopyDirectory else R.id.btnCopyFile, FileTransferMode.COPY)
        bind(if (isDirectory) R.id.btnCutDirectory else R.id.btnCutFile, FileTransferMode.CUT)
        // Each action closes the sheet, shows its returned text as a toast and refreshes the rows
        // so favourite and bookcase marks redraw.
        fun action(buttonId: Int, run: () -> String) = view.findViewById<View>(buttonId).setOnClickListener {
            dialog.dismiss()
            showMessage(run())
            fileListAdapter.notifyDataSetChanged()
        }
        // A mark's button reads as its undo while the mark is set.
        fun mark(buttonId: Int, marked: Boolean, setLabel: Int, unsetLabel: Int, change: (set: Boolean) -> String) {
            view.findViewById<Button>(buttonId).setText(if (marked) unsetLabel else setLabel)
            // The change gets the opposite of the current mark. For example, a favourite (marked
            // true) passes false, which removes it.
            action(buttonId) { change(!marked) }
        }
        // Files get only the favourite mark and return early. The folder-only buttons below are
        // never looked up in the file layout.
        if (!isDirectory) {
            mark(R.id.btnFavoriteComicAction, FavoriteComicStore.isFavorite(this, file), R.string.favorite_comic_action, R.string.cancel_favorite) { set ->
                if (set) FavoriteComicStore.record(this, file) else FavoriteComicStore.remove(this, file)
                getString(if (set) R.string.favorite_comic_added else R.string.favorite_comic_removed)
            }
            dialog.show()
            return
        }
        // Folder favourites use FavoritePathStore, which is separate from the comic favourites
        // above.
        mark(R.id.btnFavoritePathAction, FavoritePathStore.isFavorite(this, file), R.string.favorite_path_action, R.string.cancel_favorite) { set ->
            if (set) FavoritePathStore.record(this, file) else FavoritePathStore.remove(this, file)
            getString(if (set) R.string.favorite_path_added else R.string.favorite_path_removed)
        }
        // Removal rewrites the stored bookcases without the given folders.
        fun setBookcases(directories: List<File>, set: Boolean) = AppSettings.setBookcaseDirectories(
            this,
            if (set) directories else (AppSettings.bookcaseDirectoryPaths(this) - directories.map { it.absolutePath }.toSet()).map(::File),
            set
        )
        // Membership is tested by absolute path, matching how removal subtracts paths below.
        val isBookcase = file.absolutePath in AppSettings.bookcaseDirectoryPaths(this)
        mark(R.id.btnBookcaseDirectoryAction, isBookcase, R.string.set_as_bookcase, R.string.cancel_bookcase) { set ->
            setBookcases(listOf(file), set)
            getString(if (set) R.string.bookcase_enabled else R.string.bookcase_disabled)
        }
        // The subfolders a bookcase row shows: visible child folders.
        val children = file.listFiles()?.filter { it.isDirectory && !it.name.startsWith(".") }.orEmpty()
        // The count in the message is the number of subfolders passed, including any that were
        // already bookcases.
        action(R.id.btnSetChildDirectoriesAsBookcases) {
            setBookcases(children, true)
            getString(R.string.child_bookcases_added, children.size)
        }
        // Removal keeps every stored bookcase except these subfolders. For example, stored {A, B,
        // C} minus [B] is saved as [A, C].
        action(R.id.btnCancelChildDirectoriesAsBookcases) {
            setBookcases(children, false)
            getString(R.string.child_bookcases_removed, children.size)
        }
        dialog.show()
    }

    /**
     * Each entry only forwards to ComicOrganizeController. The classify entry asks for
     * confirmation first; the others start directly.
     */
    private fun showOrganizeMenu(anchor: View) {
        showRoundedPopupMenu(
            anchor,
            listOf(
                RoundedPopupMenuItem(getString(R.string.classify_comics)) { organizeController.confirmClassifyCurrentDirectory() },
                RoundedPopupMenuItem(getString(R.string.language_menu_find_similar_directories)) { organizeController.startFindSimilarDirectoryNames() },
                RoundedPopupMenuItem(getString(ComicOrganizeController.MENU_TITLE_MERGE_COMICS_NON_RECURSIVE)) { organizeController.startMergeComicsNonRecursive() },
                RoundedPopupMenuItem(getString(ComicOrganizeController.MENU_TITLE_MERGE_FILES_NON_RECURSIVE)) { organizeController.startMergeFilesNonRecursive() }
            ),
            widthDp = ORGANIZE_MENU_WIDTH_DP
        )
    }

    /** Paste and exit show while a copy or cut is pending; both wait while its paste runs. */
    private fun updateFileTransferToolbar() {
        val visibility = if (transferController.pendingTransfer != null) View.VISIBLE else View.GONE
        // While a paste runs, the buttons stay visible but disabled, so the same transfer cannot
        // be pasted or cleared twice.
        val enabled = !transferController.isTransferInProgress
        listOf(R.id.btnPasteFile, R.id.btnExitFileTransfer).forEach { id ->
            findViewById<View>(id).apply { this.visibility = visibility; isEnabled = enabled }
        }
        // Rows of the pending source are dimmed by the adapter.
        fileListAdapter.notifyDataSetChanged()
    }

    private fun showMessage(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /** The file-operation progress dialog (dialog_file_operation_progress) and its views. */
    internal class FileOperationProgressViews(
        val dialog: AlertDialog,
        val progressBar: ProgressBar,
        val statusView: TextView,
        val countView: TextView
    )

    /**
     * The dialog is not cancelable, so back cannot close it while the work runs. The workflow
     * controller closes it through dismissProgressCallback.
     */
    private fun showFileOperationProgress(): FileOperationProgressViews {
        val view = layoutInflater.inflate(R.layout.dialog_file_operation_progress, null)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.file_operation_progress_title)
            .setView(view)
            .setCancelable(false)
            .createRounded()
        val views = FileOperationProgressViews(
            dialog,
            view.findViewById(R.id.progressFileOperation),
            view.findViewById(R.id.tvFileOperationProgressStatus),
            view.findViewById(R.id.tvFileOperationProgressCount)
        )
        // Until the first report arrives, the status shows the generic indeterminate text.
        views.statusView.setText(R.string.file_operation_indeterminate)
        dialog.show()
        return views
    }

    /**
     * The reporter runs on the transfer's worker thread: it posts at most one update per
     * FILE_OPERATION_PROGRESS_INTERVAL_MS to the UI thread, and a new stage at once.
     */
    private fun createFileOperationProgressReporter(views: FileOperationProgressViews): (FileOperationProgress) -> Unit {
        // These two values are captured by the returned lambda, so each transfer gets its own
        // throttle. A null stage makes the first report always pass.
        var lastStage: FileOperationProgress.Stage? = null
        var lastPostedAt = 0L
        return { progress ->
            val now = SystemClock.uptimeMillis()
            // A stage change always posts; otherwise a report posts only after 120 ms have passed.
            // Reports at 0, 50 and 130 ms in one stage post at 0 and 130, and the one at 50 is
            // dropped rather than queued.
            if (progress.stage != lastStage || now - lastPostedAt >= FILE_OPERATION_PROGRESS_INTERVAL_MS) {
                lastStage = progress.stage
                lastPostedAt = now
                // The isShowing check stops a report that arrives after the dialog was dismissed
                // from touching it.
                runOnUiThread { if (views.dialog.isShowing) bindFileOperationProgress(views, progress) }
            }
        }
    }

    private fun bindFileOperationProgress(views: FileOperationProgressViews, progress: FileOperationProgress) {
        val name = progress.itemName
        // The item-specific text is used when the report names an item; otherwise the plain text
        // is used.
        fun status(plain: Int, withName: Int) = if (name == null) getString(plain) else getString(withName, name)
        // Every stage maps to a status line. Publishing a copy has no item-specific text.
        views.statusView.text = when (progress.stage) {
            FileOperationProgress.Stage.SCANNING -> status(R.string.file_operation_scanning, R.string.file_operation_scanning_item)
            FileOperationProgress.Stage.COPYING -> status(R.string.file_operation_copying, R.string.file_operation_copying_item)
            FileOperationProgress.Stage.MOVING -> status(R.string.file_operation_moving, R.string.file_operation_moving_item)
            FileOperationProgress.Stage.PUBLISHING_COPY -> getString(R.string.file_operation_publishing_copy)
            FileOperationProgress.Stage.DELETING -> status(R.string.file_operation_deleting, R.string.file_operation_deleting_item)
        }
        val bar = views.progressBar
        when {
            // Bytes only drive the bar when a total is known. Clamping keeps the bar at or below
            // its max. Multiplying before dividing keeps precision: 3 of 8 bytes gives 3 × 1000 /
            // 8 = 375 of 1000.
            progress.stage == FileOperationProgress.Stage.COPYING && progress.totalBytes > 0 -> {
                bar.isIndeterminate = false
                bar.max = PROGRESS_BAR_MAX
                bar.progress = (progress.copiedBytes.coerceAtMost(progress.totalBytes) * PROGRESS_BAR_MAX / progress.totalBytes).toInt()
                val bytes = getString(R.string.file_operation_copy_progress, CommonFunc.formatFileSize(progress.copiedBytes), CommonFunc.formatFileSize(progress.totalBytes))
                // The item count is added on a second line only when more than one item is being
                // copied.
                views.countView.text = if (progress.totalItems > 1) {
                    bytes + "\n" + getString(R.string.file_operation_item_progress, progress.completedItems, progress.totalItems)
                } else bytes
            }
            // For deletion the bar counts items directly: 4 of 10 deleted sets max 10 and progress
            // 4.
            progress.stage == FileOperationProgress.Stage.DELETING && progress.totalItems > 0 -> {
                bar.isIndeterminate = false
                bar.max = progress.totalItems
                bar.progress = progress.completedItems
                views.countView.text = getString(R.string.file_operation_deleted_items, progress.completedItems, progress.totalItems)
            }
            // Scanning has no known total, so the bar stays indeterminate and only the number
            // found so far is shown.
            progress.stage == FileOperationProgress.Stage.SCANNING -> {
                bar.isIndeterminate = true
                views.countView.text = getString(R.string.file_operation_scanned_items, progress.completedItems)
            }
            else -> {
                bar.isIndeterminate = true
                views.countView.text = ""
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The prompt shows only while all-files access is missing, and only on the first resume of
        // this instance.
        if (!Environment.isExternalStorageManager() && !permissionPromptShown) {
            permissionPromptShown = true
            AlertDialog.Builder(this)
                .setTitle(R.string.storage_permission_title)
                .setMessage(R.string.storage_permission_message)
                .setPositiveButton(R.string.confirm) { _, _ -> openManageAllFilesAccessSettings() }
                .setNegativeButton(R.string.cancel, null)
                .showRounded()
        }
        // Each resume reloads the folder with its current position, so returning from a reader
        // keeps the place. On the first resume the list is empty, so no state is passed.
        refreshController.loadCurrentDirectory(scrollStateToRestore = currentScrollState())
        nasController.onResume()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without the extra is ignored. With it, the folder opens like a tap, after
        // saving the current scroll state.
        intent.getStringExtra(EXTRA_DIRECTORY_PATH)?.let { openDirectory(File(it)) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // NAS browsing handles back first. A true result consumes the press.
        if (nasController.onBack()) return
        // At the storage root the default behaviour finishes the screen; anywhere else back goes
        // up one folder.
        if (File(currentPath).absolutePath == File(storageRootPath).absolutePath) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        } else {
            navigateUp()
        }
    }

    /**
     * There is no state for an empty list, since there is no visible row to anchor it.
     */
    private fun currentScrollState(): FileListScrollState? =
        if (fileItems.isEmpty()) null else refreshController.captureFileListScrollState()

    /** The organize and transfer jobs need a state even for an empty list: its top. */
    private fun scrollStateOrTop(): FileListScrollState =
        currentScrollState() ?: FileListScrollState(currentPath, 0, 0, null, false)

    /**
     * This does nothing for an empty list, so an empty folder keeps any earlier saved state.
     */
    private fun saveCurrentScrollState() {
        currentScrollState()?.let(scrollStateCache::save)
    }

    /**
     * The scroll state is saved before currentPath changes, so it is taken from the list still
     * showing the old folder. A folder never saved gets null and loads without a restored
     * position.
     */
    private fun openDirectory(directory: File, pathToCenter: String? = null) {
        saveCurrentScrollState()
        currentPath = directory.absolutePath
        refreshController.loadCurrentDirectory(
            pathToCenter = pathToCenter,
            scrollStateToRestore = scrollStateCache.get(currentPath)
        )
    }

    private fun navigateUp() {
        // This does nothing at the root, matching onBackPressed, which finishes instead.
        if (File(currentPath).absolutePath == File(storageRootPath).absolutePath) return
        saveCurrentScrollState()
        // The parent lookup supplies the path to load, the child to centre and any saved scroll
        // state for the parent.
        val parent = browserController.parentNavigation(currentPath)
        currentPath = parent.path
        refreshController.loadCurrentDirectory(pathToCenter = parent.pathToCenter, scrollStateToRestore = parent.scrollState)
    }

    private fun openFile(file: File) = openReaderFile(this, file)

    private fun openManageAllFilesAccessSettings() {
        // The package URI opens the all-files access page for this app itself.
        startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The visible folder's position is cached first, so the snapshot below includes it.
        saveCurrentScrollState()
        outState.putString(KEY_CURRENT_PATH, currentPath)
        val states = scrollStateCache.snapshot()
        // The five arrays are parallel: index i of each belongs to the same folder.
        // restoreBrowserState reads them back by that index.
        outState.putStringArray(KEY_SCROLL_PATHS, states.map { it.directoryPath }.toTypedArray())
        outState.putIntArray(KEY_SCROLL_POSITIONS, states.map { it.firstVisiblePosition }.toIntArray())
        outState.putIntArray(KEY_SCROLL_TOPS, states.map { it.firstVisibleTop }.toIntArray())
        // A null anchor is stored as an empty string, and restoreBrowserState turns it back into
        // null.
        outState.putStringArray(KEY_SCROLL_ANCHORS, states.map { it.anchorPath.orEmpty() }.toTypedArray())
        outState.putBooleanArray(KEY_SCROLL_ANCHOR_PARENTS, states.map { it.anchorIsParent }.toBooleanArray())
        // Transfer keys are written only while a transfer is pending. Their absence tells
        // restorePendingTransfer there is nothing to restore.
        transferController.pendingTransfer?.let { transfer ->
            outState.putString(KEY_TRANSFER_SOURCE, transfer.sourcePath)
            outState.putString(KEY_TRANSFER_MODE, transfer.mode.name)
            outState.putBoolean(KEY_TRANSFER_IS_DIRECTORY, transfer.isDirectory)
        }
    }

    /** A pending copy or cut survives recreation while its source still has the recorded kind. */
    private fun restorePendingTransfer(state: Bundle) {
        // A missing source or mode means nothing was pending, and the transfer state is left
        // untouched.
        val sourcePath = state.getString(KEY_TRANSFER_SOURCE) ?: return
        val mode = FileTransferMode.valueOf(state.getString(KEY_TRANSFER_MODE) ?: return)
        val isDirectory = state.getBoolean(KEY_TRANSFER_IS_DIRECTORY)
        val source = File(sourcePath)
        // The source is checked against the kind it had when recorded. A folder replaced by a
        // file, or the reverse, therefore does not count as existing.
        transferController.restore(
            PendingFileTransfer(sourcePath, mode, isDirectory),
            sourceExists = if (isDirectory) source.isDirectory else source.isFile
        )
    }

    private fun restoreBrowserState(state: Bundle) {
        // The current path is restored even when the scroll arrays below are missing; a missing
        // path falls back to the storage root.
        currentPath = state.getString(KEY_CURRENT_PATH) ?: storageRootPath
        // If any array is absent, no scroll states are restored at all.
        val paths = state.getStringArray(KEY_SCROLL_PATHS) ?: return
        val positions = state.getIntArray(KEY_SCROLL_POSITIONS) ?: return
        val tops = state.getIntArray(KEY_SCROLL_TOPS) ?: return
        val anchors = state.getStringArray(KEY_SCROLL_ANCHORS) ?: return
        val anchorParents = state.getBooleanArray(KEY_SCROLL_ANCHOR_PARENTS) ?: return
        scrollStateCache.restore(paths.indices.map { i ->
            FileListScrollState(paths[i], positions[i], tops[i], anchors[i].ifEmpty { null }, anchorParents[i])
        })
    }

    override fun onDestroy() {
        // These guards keep onDestroy from touching a lateinit that onCreate never reached.
        if (::sidePanelController.isInitialized) sidePanelController.dismissSidePanels()
        if (::refreshController.isInitialized) refreshController.removePendingFirstPreDrawListener()
        if (::fileListAdapter.isInitialized) fileListAdapter.close()
        // The load and count threads are interrupted with shutdownNow. workExecutor only gets
        // shutdown, so a queued sweep, organize or transfer job still runs to its end.
        loadExecutor.shutdownNow()
        childCountExecutor.shutdownNow()
        workExecutor.shutdown()
        super.onDestroy()
    }

    companion object {
        /** Folder to show when SearchActivity sends the user back to this screen. */
        internal const val EXTRA_DIRECTORY_PATH = "directory_path"
        private const val BROWSER_PREFS = "browser"
        private const val KEY_CURRENT_PATH = "current_path"
        private const val KEY_SCROLL_PATHS = "scroll_paths"
        private const val KEY_SCROLL_POSITIONS = "scroll_positions"
        private const val KEY_SCROLL_TOPS = "scroll_tops"
        private const val KEY_SCROLL_ANCHORS = "scroll_anchors"
        private const val KEY_SCROLL_ANCHOR_PARENTS = "scroll_anchor_parents"
        private const val KEY_TRANSFER_SOURCE = "transfer_source"
        private const val KEY_TRANSFER_MODE = "transfer_mode"
        private const val KEY_TRANSFER_IS_DIRECTORY = "transfer_is_directory"
        /**
         * Used by createFileOperationProgressReporter as the shortest gap between two posts within
         * one stage.
         */
        private const val FILE_OPERATION_PROGRESS_INTERVAL_MS = 120L
        /**
         * The byte-based copy bar has 1000 steps, so each step is 0.1 %.
         */
        private const val PROGRESS_BAR_MAX = 1000
        private const val ORGANIZE_MENU_WIDTH_DP = 240
        /** A prepared reader cache untouched this long is swept at start (as archive entry caches). */
        private const val PREPARED_CACHE_MAX_AGE_MS = 24L * 60L * 60L * 1000L

        /**
         * Opens a file as the browser does: comics and PDFs in the manga preview, ebooks in the
         * ebook preview; other files do nothing.
         */
        internal fun openReaderFile(context: Context, file: File) {
            // A null type, meaning the detector does not recognise the file, falls through and
            // nothing opens.
            when (ReaderFileDetector.typeOf(file)) {
                ReaderFileType.IMAGE_ARCHIVE, ReaderFileType.PDF -> MangaPreviewActivity.start(context, file)
                ReaderFileType.EPUB, ReaderFileType.MOBI, ReaderFileType.TXT -> EbookPreviewActivity.start(context, file)
                null -> Unit
            }
        }
    }
}
