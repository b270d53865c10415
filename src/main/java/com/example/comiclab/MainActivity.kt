/*
 * The launcher screen: a browser of local storage from the storage root. It owns the shared file
 * rows, the current path, the load generation and the executors, builds the ui/browser controllers
 * (folder loads, refresh, sort and search, side panels) and joins them to its views. A tapped comic
 * or ebook opens its preview; a tapped folder opens it, and "..", the back button and system back
 * go up keeping each folder's list position (also across process death).
 */
package com.example.comiclab

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.comiclab.core.archive.cache.ArchiveEntryFileCache
import com.example.comiclab.core.concurrent.LatestTaskDispatcher
import com.example.comiclab.core.store.PrefsGateway
import com.example.comiclab.ebook.ReaderFileDetector
import com.example.comiclab.ebook.ReaderFileType
import com.example.comiclab.ui.browser.DirectoryBrowserController
import com.example.comiclab.ui.browser.DirectoryChildCountCache
import com.example.comiclab.ui.browser.DirectoryScrollStateCache
import com.example.comiclab.ui.browser.FileListAdapter
import com.example.comiclab.ui.browser.FileListScrollState
import com.example.comiclab.ui.browser.model.FileItem
import com.example.comiclab.ui.browser.organize.ComicOrganizeController
import com.example.comiclab.ui.browser.panels.SidePanelController
import com.example.comiclab.ui.browser.refresh.DirectoryRefreshController
import com.example.comiclab.ui.browser.toolbar.RoundedPopupMenuItem
import com.example.comiclab.ui.browser.toolbar.SortAndSearchController
import com.example.comiclab.ui.browser.toolbar.showRoundedPopupMenu
import com.example.comiclab.ui.browser.transfer.FileTransferController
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
    private val fileItems = mutableListOf<FileItem>()
    private val storageRootPath: String = Environment.getExternalStorageDirectory().absolutePath
    private var currentPath: String = storageRootPath

    /** Shared by DirectoryBrowserController (loadGeneration) and DirectoryRefreshController. */
    private val loadGeneration = AtomicInteger()
    /** The organize jobs' own generation, apart from the folder loads'. */
    private val classifyGeneration = AtomicInteger()
    private val loadExecutor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    private val childCountExecutor: ExecutorService = Executors.newFixedThreadPool(2)
    /** Long jobs of this screen: the start-up cache sweep, organize and transfer work. */
    private val workExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val childCountCache = DirectoryChildCountCache()
    private val scrollStateCache = DirectoryScrollStateCache()
    private val transferController = FileTransferController()

    private lateinit var listFiles: BookcaseAwareListView
    private lateinit var etPath: EditText
    private lateinit var fileListAdapter: FileListAdapter
    private lateinit var browserController: DirectoryBrowserController
    private lateinit var refreshController: DirectoryRefreshController
    private lateinit var sortAndSearchController: SortAndSearchController
    private lateinit var sidePanelController: SidePanelController
    private lateinit var organizeController: ComicOrganizeController
    private var permissionPromptShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        listFiles = findViewById(R.id.listFiles)
        etPath = findViewById(R.id.etPath)
        savedInstanceState?.let(::restoreBrowserState)
        if (savedInstanceState == null) {
            // Entry caches of archive sessions from earlier runs are swept once per start.
            workExecutor.execute { ArchiveEntryFileCache.cleanupStaleSessions(cacheDir) }
        }

        browserController = DirectoryBrowserController(
            storageRootPath = storageRootPath,
            loadDispatcher = LatestTaskDispatcher(loadExecutor),
            childCountExecutor = childCountExecutor,
            loadGeneration = loadGeneration,
            childCountCache = childCountCache,
            scrollStateCache = scrollStateCache,
            pendingChildPaths = ConcurrentHashMap.newKeySet()
        )
        sortAndSearchController = SortAndSearchController(
            activity = this,
            prefsProvider = { PrefsGateway.open(this, BROWSER_PREFS) },
            sortAnchorProvider = { findViewById(R.id.btnSort) },
            currentPathProvider = { currentPath },
            openManageAllFilesAccessSettings = ::openManageAllFilesAccessSettings,
            reloadCurrentDirectory = { refreshController.loadCurrentDirectory() }
        )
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
        fileListAdapter = FileListAdapter(
            context = this,
            items = fileItems,
            listView = listFiles,
            transferController = transferController,
            requestDirectoryChildCount = refreshController::requestDirectoryChildCount,
            onOpenDirectory = { openDirectory(it) }
        )
        organizeController = ComicOrganizeController(
            activity = this,
            classifyExecutor = workExecutor,
            classifyGeneration = classifyGeneration,
            currentPathProvider = { currentPath },
            openManageAllFilesAccessSettings = ::openManageAllFilesAccessSettings,
            captureFileListScrollState = ::scrollStateOrTop,
            showMessageText = { Toast.makeText(this, it, Toast.LENGTH_LONG).show() },
            reloadCurrentDirectory = { refreshController.loadCurrentDirectory() },
            reloadCurrentDirectoryWithScrollState = { refreshController.loadCurrentDirectory(scrollStateToRestore = it) }
        )
        // FileTransferWorkflowController (copy/cut/paste with MainActivity.FileOperationProgressViews)
        // is built here with the transfer area's progress views, on the same transferController.

        listFiles.adapter = fileListAdapter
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
        etPath.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_GO && actionId != EditorInfo.IME_ACTION_DONE) return@setOnEditorActionListener false
            openDirectory(File(etPath.text.toString().trim()))
            true
        }
        findViewById<View>(R.id.btnBack).setOnClickListener { navigateUp() }
        findViewById<View>(R.id.btnSort).setOnClickListener { sortAndSearchController.showSortDialog() }
        findViewById<View>(R.id.btnSearch).setOnClickListener { sortAndSearchController.openSearch() }
        findViewById<View>(R.id.btnReadingHistory).setOnClickListener { sidePanelController.showReadingHistoryPanel() }
        findViewById<View>(R.id.btnFavoritePaths).setOnClickListener { sidePanelController.showFavoritePathsPanel() }
        findViewById<View>(R.id.btnFavoriteComics).setOnClickListener { sidePanelController.showFavoriteComicsPanel() }
        findViewById<View>(R.id.btnClassify).setOnClickListener { showOrganizeMenu(it) }
        findViewById<View>(R.id.readingHistoryScrim).setOnClickListener { sidePanelController.dismissSidePanels() }
    }

    override fun onResume() {
        super.onResume()
        if (!Environment.isExternalStorageManager() && !permissionPromptShown) {
            permissionPromptShown = true
            AlertDialog.Builder(this)
                .setTitle(R.string.storage_permission_title)
                .setMessage(R.string.storage_permission_message)
                .setPositiveButton(R.string.confirm) { _, _ -> openManageAllFilesAccessSettings() }
                .setNegativeButton(R.string.cancel, null)
                .showRounded()
        }
        refreshController.loadCurrentDirectory(scrollStateToRestore = currentScrollState())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra(EXTRA_DIRECTORY_PATH)?.let { openDirectory(File(it)) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (File(currentPath).absolutePath == File(storageRootPath).absolutePath) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        } else {
            navigateUp()
        }
    }

    private fun currentScrollState(): FileListScrollState? =
        if (fileItems.isEmpty()) null else refreshController.captureFileListScrollState()

    /** The organize jobs need a state even for an empty list: the top of the current folder. */
    private fun scrollStateOrTop(): FileListScrollState =
        currentScrollState() ?: FileListScrollState(File(currentPath).absolutePath, 0, 0, null, false)

    private fun showOrganizeMenu(anchor: View) {
        showRoundedPopupMenu(
            anchor = anchor,
            items = listOf(
                RoundedPopupMenuItem(getString(R.string.classify_comics)) { organizeController.confirmClassifyCurrentDirectory() },
                RoundedPopupMenuItem(getString(R.string.language_menu_find_similar_directories)) { organizeController.startFindSimilarDirectoryNames() },
                RoundedPopupMenuItem(getString(ComicOrganizeController.MENU_TITLE_MERGE_COMICS_NON_RECURSIVE)) { organizeController.startMergeComicsNonRecursive() },
                RoundedPopupMenuItem(getString(ComicOrganizeController.MENU_TITLE_MERGE_FILES_NON_RECURSIVE)) { organizeController.startMergeFilesNonRecursive() }
            ),
            widthDp = 260
        )
    }

    private fun saveCurrentScrollState() {
        currentScrollState()?.let(scrollStateCache::save)
    }

    private fun openDirectory(directory: File, pathToCenter: String? = null) {
        saveCurrentScrollState()
        currentPath = directory.absolutePath
        refreshController.loadCurrentDirectory(
            pathToCenter = pathToCenter,
            scrollStateToRestore = scrollStateCache.get(currentPath)
        )
    }

    private fun navigateUp() {
        if (File(currentPath).absolutePath == File(storageRootPath).absolutePath) return
        saveCurrentScrollState()
        val parent = browserController.parentNavigation(currentPath)
        currentPath = parent.path
        refreshController.loadCurrentDirectory(pathToCenter = parent.pathToCenter, scrollStateToRestore = parent.scrollState)
    }

    private fun openFile(file: File) = openReaderFile(this, file)

    private fun openManageAllFilesAccessSettings() {
        startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveCurrentScrollState()
        outState.putString(KEY_CURRENT_PATH, currentPath)
        val states = scrollStateCache.snapshot()
        outState.putStringArray(KEY_SCROLL_PATHS, states.map { it.directoryPath }.toTypedArray())
        outState.putIntArray(KEY_SCROLL_POSITIONS, states.map { it.firstVisiblePosition }.toIntArray())
        outState.putIntArray(KEY_SCROLL_TOPS, states.map { it.firstVisibleTop }.toIntArray())
        outState.putStringArray(KEY_SCROLL_ANCHORS, states.map { it.anchorPath.orEmpty() }.toTypedArray())
        outState.putBooleanArray(KEY_SCROLL_ANCHOR_PARENTS, states.map { it.anchorIsParent }.toBooleanArray())
    }

    private fun restoreBrowserState(state: Bundle) {
        currentPath = state.getString(KEY_CURRENT_PATH) ?: storageRootPath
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
        if (::sidePanelController.isInitialized) sidePanelController.dismissSidePanels()
        if (::refreshController.isInitialized) refreshController.removePendingFirstPreDrawListener()
        if (::fileListAdapter.isInitialized) fileListAdapter.close()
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

        /**
         * Opens a file as the browser does: comics and PDFs in the manga preview, ebooks in the
         * ebook preview; other files do nothing.
         */
        internal fun openReaderFile(context: Context, file: File) {
            when (ReaderFileDetector.typeOf(file)) {
                ReaderFileType.IMAGE_ARCHIVE, ReaderFileType.PDF -> MangaPreviewActivity.start(context, file)
                ReaderFileType.EPUB, ReaderFileType.MOBI, ReaderFileType.TXT -> EbookPreviewActivity.start(context, file)
                null -> Unit
            }
        }
    }
}
