/*
 * Runs the copy-or-cut-then-paste workflow of the file browser for both single files and whole
 * folders. beginFileTransfer records a pending transfer in the shared FileTransferController.
 * pastePendingFile checks the source and the current folder, then either asks for a new name or
 * starts the transfer. The start methods claim the controller with startPaste and run the copy or
 * move on the executor, migrating stored reader metadata after a successful cut. The outcome is
 * then posted to the UI thread, where finishPaste, a toolbar refresh, a message and an optional
 * reload run in that order.
 */
package com.example.comiclab.ui.browser.transfer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.EditText
import com.example.comiclab.AppSettings
import com.example.comiclab.MainActivity
import com.example.comiclab.R
import com.example.comiclab.core.store.EbookProgressStore
import com.example.comiclab.core.store.FavoriteComicStore
import com.example.comiclab.core.store.FavoritePathStore
import com.example.comiclab.core.store.ReaderProgressStore
import com.example.comiclab.core.store.ReadingHistoryStore
import com.example.comiclab.core.transfer.DirectoryTransferOperations
import com.example.comiclab.core.transfer.FileOperationProgress
import com.example.comiclab.core.transfer.FileTransferOperations
import com.example.comiclab.ui.browser.FileListScrollState
import com.example.comiclab.ui.common.createRounded
import java.io.File
import java.util.concurrent.ExecutorService

/**
 * All activity-side effects (progress views, messages, toolbar, directory reloads, child-count
 * caches) arrive as callbacks, so this class keeps no UI state of its own beyond the test-only
 * progress views.
 */
internal class FileTransferWorkflowController(
    private val activity: Activity,
    private val stateController: FileTransferController,
    private val executor: ExecutorService,
    private val showProgressCallback: () -> MainActivity.FileOperationProgressViews,
    private val createProgressReporterCallback: (MainActivity.FileOperationProgressViews) -> (FileOperationProgress) -> Unit,
    private val dismissProgressCallback: (MainActivity.FileOperationProgressViews) -> Unit,
    private val currentPathProvider: () -> String,
    private val captureScrollState: () -> FileListScrollState,
    private val loadDirectory: (FileListScrollState?) -> Unit,
    private val invalidateChildCount: (File) -> Unit,
    private val showMessageCallback: (String) -> Unit,
    private val updateToolbarCallback: () -> Unit
) {
    /**
     * These read through to the controller on every access, so each guard below sees the current
     * state rather than a cached copy.
     */
    private val pendingTransfer: PendingFileTransfer? get() = stateController.pendingTransfer
    private val isTransferInProgress: Boolean get() = stateController.isTransferInProgress
    private val currentPath: String get() = currentPathProvider()
    private val applicationContext: Context get() = activity.applicationContext
    private val layoutInflater: LayoutInflater get() = activity.layoutInflater
    private val isDestroyed: Boolean get() = activity.isDestroyed
    private val isFinishing: Boolean get() = activity.isFinishing
    /**
     * Set only by showFileOperationProgressForTest; handleDirectoryTransferFailureForTest fails
     * via checkNotNull if it is still null.
     */
    private var progressViewsForTest: MainActivity.FileOperationProgressViews? = null

    /**
     * Calls the overload without format arguments when none are given, so plain strings are never
     * run through formatting.
     */
    private fun getString(resourceId: Int, vararg formatArgs: Any): String =
        if (formatArgs.isEmpty()) activity.getString(resourceId) else activity.getString(resourceId, *formatArgs)

    private fun showMessage(message: String) = showMessageCallback(message)
    private fun updateFileTransferToolbar() = updateToolbarCallback()
    private fun captureFileListScrollState(): FileListScrollState = captureScrollState()
    private fun invalidateDirectoryChildCount(directory: File) = invalidateChildCount(directory)
    private fun loadCurrentDirectory(scrollStateToRestore: FileListScrollState? = null) = loadDirectory(scrollStateToRestore)

    /**
     * Activity.runOnUiThread runs the action at once when called on the UI thread, otherwise it
     * posts the action to the main thread's queue.
     */
    private fun runOnUiThread(action: () -> Unit) {
        activity.runOnUiThread { action() }
    }

    internal fun showFileOperationProgressForTest() { progressViewsForTest = showFileOperationProgress() }
    /**
     * Passes a null scroll state, so result branches that reload the list do so without restoring
     * a position.
     */
    internal fun handleDirectoryTransferFailureForTest(transfer: PendingFileTransfer, result: DirectoryTransferOperations.Result, destinationDirectory: File) {
        val views = checkNotNull(progressViewsForTest)
        handleDirectoryTransferResult(transfer, result, destinationDirectory, null, views)
    }

    /**
     * Ignored while another transfer is pending or running. Whether the source is a folder is
     * recorded now, and paste later insists the path still has that same kind.
     */
    fun beginFileTransfer(file: File, mode: FileTransferMode) {
        if (pendingTransfer != null || isTransferInProgress) return
        if (!file.isFile && !file.isDirectory) return showMessage(getString(R.string.file_transfer_source_missing))
        val transfer = PendingFileTransfer(file.absolutePath, mode, file.isDirectory)
        if (stateController.begin(transfer)) updateFileTransferToolbar()
    }

    /**
     * Does nothing without a pending transfer. Every rejection here only shows a message and
     * leaves the pending transfer in place, so the user can move to another folder and paste
     * again.
     */
    fun pastePendingFile() {
        if (isTransferInProgress) return
        val transfer = pendingTransfer ?: return
        val source = File(transfer.sourcePath)
        val destinationDirectory = File(currentPath)
        // A path that was a file when marked but is now a folder, or the reverse, counts as
        // missing.
        val sourceValid = if (transfer.isDirectory) source.isDirectory else source.isFile
        if (!sourceValid) return showMessage(getString(R.string.file_transfer_source_missing))
        if (!destinationDirectory.isDirectory) return showMessage(getString(R.string.file_transfer_failed))
        if (transfer.isDirectory) {
            // Pasting a folder into itself or into one of its own descendants is refused before
            // any dialog or copying.
            if (DirectoryTransferOperations.isDestinationInsideSource(source, destinationDirectory)) return showMessage(getString(R.string.folder_paste_into_source))
            val target = File(destinationDirectory, source.name)
            if (target.exists()) showPasteDirectoryNameDialog(transfer, destinationDirectory) else startDirectoryTransfer(transfer, destinationDirectory, source.name)
        } else {
            val target = File(destinationDirectory, source.name)
            // Pasting a file back into its own folder makes the target resolve to the source
            // itself, so that case always goes through the rename dialog instead of copying onto
            // itself.
            if (target.exists() || target.absoluteFile == source.absoluteFile) showPasteFileNameDialog(transfer, destinationDirectory)
            else startFileTransfer(transfer, destinationDirectory, source.name)
        }
    }

    /**
     * Guarded again because this dialog can also be reached from a finished transfer or from a
     * start method, after the pending state may have changed.
     */
    private fun showPasteDirectoryNameDialog(transfer: PendingFileTransfer, destinationDirectory: File) {
        if (pendingTransfer != transfer || isTransferInProgress) return
        val source = File(transfer.sourcePath)
        if (!transfer.isDirectory || !source.isDirectory) return showMessage(getString(R.string.file_transfer_source_missing))
        val input = EditText(activity).apply { isSingleLine = true; setText(DirectoryTransferOperations.suggestedName(source.name, destinationDirectory)); setSelection(text.length) }
        val dialog = AlertDialog.Builder(activity).setTitle(R.string.paste_folder_conflict_title).setMessage(R.string.paste_folder_conflict_message).setView(input).setPositiveButton(R.string.confirm, null).setNegativeButton(android.R.string.cancel, null).createRounded()
        // The button's listener is replaced after show() because getButton returns null before the
        // dialog is shown. Replacing the default listener keeps the dialog open when validation
        // fails.
        dialog.show(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The name is trimmed before validation, so " a " is checked and used as "a".
            val candidate = input.text?.toString().orEmpty().trim()
            // Each validation error sets a field error and returns, leaving the dialog open for
            // another try.
            DirectoryTransferOperations.directoryNameError(candidate)?.let { error -> input.error = getString(when (error) {
                DirectoryTransferOperations.CreateDirectoryResult.EMPTY_NAME -> R.string.rename_directory_name_empty
                DirectoryTransferOperations.CreateDirectoryResult.HIDDEN_NAME -> R.string.directory_name_hidden
                else -> R.string.rename_directory_name_invalid
            }); return@setOnClickListener }
            // A clash is checked again at click time, and startDirectoryTransfer checks once more
            // before copying.
            if (File(destinationDirectory, candidate).exists()) { input.error = getString(R.string.paste_folder_name_exists); return@setOnClickListener }
            dialog.dismiss(); startDirectoryTransfer(transfer, destinationDirectory, candidate)
        }
    }

    private fun showPasteFileNameDialog(transfer: PendingFileTransfer, destinationDirectory: File) {
        if (pendingTransfer != transfer || isTransferInProgress) return
        val source = File(transfer.sourcePath)
        if (transfer.isDirectory || !source.isFile) return showMessage(getString(R.string.file_transfer_source_missing))
        val input = EditText(activity).apply { isSingleLine = true; setText(FileTransferOperations.suggestedName(source.name, destinationDirectory)); setSelection(text.length) }
        val dialog = AlertDialog.Builder(activity).setTitle(R.string.paste_file_conflict_title).setMessage(R.string.paste_file_conflict_message).setView(input).setPositiveButton(R.string.confirm, null).setNegativeButton(android.R.string.cancel, null).createRounded()
        dialog.show(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The raw text is handed to targetFileName. A null result means the name is unusable,
            // and the error message then separates blank input from other invalid input.
            val targetName = FileTransferOperations.targetFileName(source.name, input.text?.toString().orEmpty())
            if (targetName == null) { input.error = getString(if (input.text.isNullOrBlank()) R.string.rename_file_name_empty else R.string.rename_file_name_invalid); return@setOnClickListener }
            if (File(destinationDirectory, targetName).exists()) { input.error = getString(R.string.paste_file_name_exists); return@setOnClickListener }
            dialog.dismiss(); startFileTransfer(transfer, destinationDirectory, targetName)
        }
    }

    private fun showFileOperationProgress(): MainActivity.FileOperationProgressViews = showProgressCallback()

    private fun createFileOperationProgressReporter(progressViews: MainActivity.FileOperationProgressViews): (FileOperationProgress) -> Unit =
        createProgressReporterCallback(progressViews)

    private fun dismissFileOperationProgress(progressViews: MainActivity.FileOperationProgressViews) =
        dismissProgressCallback(progressViews)

    /**
     * A target that appeared after the dialog closed sends the user back to the rename dialog
     * instead of overwriting it.
     */
    fun startFileTransfer(transfer: PendingFileTransfer, destinationDirectory: File, targetName: String) {
        if (pendingTransfer != transfer || isTransferInProgress) return
        val source = File(transfer.sourcePath)
        val target = File(destinationDirectory, targetName)
        if (target.exists()) return showPasteFileNameDialog(transfer, destinationDirectory)
        // Captured before the transfer so the reload after it can restore the user's scroll
        // position.
        val listScrollStateToRestore = captureFileListScrollState()
        // Favorite and history membership is looked up on the calling thread before the move, and
        // only entries found here are migrated later.
        val moveFavorite = transfer.mode == FileTransferMode.CUT && FavoriteComicStore.isFavorite(activity, source)
        val moveHistory = transfer.mode == FileTransferMode.CUT && ReadingHistoryStore.items(activity).any { it.file.absolutePath == source.absolutePath }
        // If the controller refuses to start the paste, no progress UI is shown and nothing runs.
        if (stateController.startPaste(transfer)) {
            updateFileTransferToolbar(); val progressViews = showFileOperationProgress(); val progressReporter = createFileOperationProgressReporter(progressViews)
            executor.execute {
                // prepareMove runs before the bytes move, against the original source. Its
                // returned action is called with the target only after a successful cut, and
                // runCatching keeps a failure there from stopping the later metadata and UI steps.
                val prepareProgressMove = if (transfer.mode == FileTransferMode.CUT) EbookProgressStore.prepareMove(applicationContext, source) else null
                val result = FileTransferOperations.transfer(source, target, move = transfer.mode == FileTransferMode.CUT, onProgress = progressReporter)
                if (result == FileTransferOperations.Result.SUCCESS && transfer.mode == FileTransferMode.CUT) runCatching { prepareProgressMove?.invoke(target) }
                // Stored favorites, history and reader progress follow the file only on a
                // successful cut. A copy, or a cut that kept the source, leaves them pointing at
                // the source.
                if (result == FileTransferOperations.Result.SUCCESS && transfer.mode == FileTransferMode.CUT) {
                    FileTransferMetadataUpdatePolicy.applyFileCut(
                        updateFavorites = { if (moveFavorite) { FavoriteComicStore.remove(applicationContext, source); FavoriteComicStore.record(applicationContext, target) } },
                        updateReadingHistory = { if (moveHistory) { ReadingHistoryStore.remove(applicationContext, source); ReadingHistoryStore.record(applicationContext, target) } },
                        updateReaderProgress = { ReaderProgressStore.moveFile(applicationContext, source, target) }
                    )
                }
                // The destination's cached child count is cleared whenever something may have been
                // written there. The source's parent is cleared only after a successful cut, the
                // one case where the source left it. For example, a cut ending in COPY_INCOMPLETE
                // clears only the destination.
                if (result == FileTransferOperations.Result.SUCCESS || result == FileTransferOperations.Result.COPIED_SOURCE_RETAINED || result == FileTransferOperations.Result.COPY_INCOMPLETE) {
                    invalidateDirectoryChildCount(destinationDirectory)
                    if (result == FileTransferOperations.Result.SUCCESS && transfer.mode == FileTransferMode.CUT) invalidateDirectoryChildCount(source.parentFile)
                }
                runOnUiThread {
                    // The progress views are dismissed before the lifecycle check, so they are
                    // removed even when the activity is finishing. The later steps touch the
                    // activity's UI and are skipped in that case.
                    dismissFileOperationProgress(progressViews)
                    if (isDestroyed || isFinishing) return@runOnUiThread
                    // The controller is updated before the outcome is handled, so any dialog
                    // reopened below runs its guards against the finished state.
                    stateController.finishPaste(transfer, result); updateFileTransferToolbar()
                    when (result) {
                        FileTransferOperations.Result.SUCCESS -> {
                            showMessage(getString(if (transfer.mode == FileTransferMode.COPY) R.string.file_copy_success else R.string.file_cut_success))
                            loadCurrentDirectory(listScrollStateToRestore)
                        }
                        // The target can appear between the earlier existence check and the copy,
                        // and in that case the user is asked for another name.
                        FileTransferOperations.Result.TARGET_EXISTS -> showPasteFileNameDialog(transfer, destinationDirectory)
                        FileTransferOperations.Result.SOURCE_NOT_FILE -> showMessage(getString(R.string.file_transfer_source_missing))
                        FileTransferOperations.Result.COPIED_SOURCE_RETAINED -> {
                            showMessage(getString(R.string.file_transfer_copied_source_retained))
                            loadCurrentDirectory(listScrollStateToRestore)
                        }
                        FileTransferOperations.Result.COPY_INCOMPLETE -> {
                            showMessage(getString(R.string.file_transfer_copy_incomplete))
                            loadCurrentDirectory(listScrollStateToRestore)
                        }
                        FileTransferOperations.Result.DESTINATION_NOT_DIRECTORY,
                        FileTransferOperations.Result.FAILED -> showMessage(getString(R.string.file_transfer_failed))
                    }
                }
            }
        }
    }

    /**
     * Mirrors startFileTransfer for folders. The inside-source check is repeated because a name
     * from the dialog reaches here without passing through pastePendingFile again.
     */
    private fun startDirectoryTransfer(transfer: PendingFileTransfer, destinationDirectory: File, targetName: String) {
        if (pendingTransfer != transfer || isTransferInProgress) return
        val source = File(transfer.sourcePath)
        val target = File(destinationDirectory, targetName)
        if (DirectoryTransferOperations.isDestinationInsideSource(source, destinationDirectory)) return showMessage(getString(R.string.folder_paste_into_source))
        if (target.exists()) return showPasteDirectoryNameDialog(transfer, destinationDirectory)
        val listScrollStateToRestore = captureFileListScrollState()
        if (stateController.startPaste(transfer)) {
            updateFileTransferToolbar(); val progressViews = showFileOperationProgress(); val progressReporter = createFileOperationProgressReporter(progressViews)
            executor.execute {
                val prepareProgressMove = if (transfer.mode == FileTransferMode.CUT) EbookProgressStore.prepareMove(applicationContext, source) else null
                // The folder transfer takes the destination folder and the new name separately
                // instead of a ready-made target file.
                val result = DirectoryTransferOperations.transfer(source, destinationDirectory, targetName, move = transfer.mode == FileTransferMode.CUT, onProgress = progressReporter)
                if (result == DirectoryTransferOperations.Result.SUCCESS && transfer.mode == FileTransferMode.CUT) runCatching { prepareProgressMove?.invoke(target) }
                if (result == DirectoryTransferOperations.Result.SUCCESS && transfer.mode == FileTransferMode.CUT) {
                    // Unlike the file path, a successful folder cut migrates every store without a
                    // prior membership check. Paths, favorites, history, bookcase settings and
                    // reader progress are each moved from source to target.
                    FileTransferMetadataUpdatePolicy.applyDirectoryCut(
                        updateFavoritePaths = { FavoritePathStore.moveDirectory(applicationContext, source, target) },
                        updateFavoriteComics = { FavoriteComicStore.moveDirectory(applicationContext, source, target) },
                        updateReadingHistory = { ReadingHistoryStore.moveDirectory(applicationContext, source, target) },
                        updateBookcasePaths = { AppSettings.renameBookcaseDirectory(applicationContext, source, target) },
                        updateReaderProgress = { ReaderProgressStore.moveDirectory(applicationContext, source, target) }
                    )
                }
                if (result == DirectoryTransferOperations.Result.SUCCESS || result == DirectoryTransferOperations.Result.COPIED_SOURCE_RETAINED || result == DirectoryTransferOperations.Result.COPY_INCOMPLETE) {
                    invalidateDirectoryChildCount(destinationDirectory)
                    if (result == DirectoryTransferOperations.Result.SUCCESS && transfer.mode == FileTransferMode.CUT) invalidateDirectoryChildCount(source.parentFile)
                }
                // The result is handled on the UI thread because handleDirectoryTransferResult
                // updates views and may open a dialog.
                runOnUiThread { handleDirectoryTransferResult(transfer, result, destinationDirectory, listScrollStateToRestore, progressViews) }
            }
        }
    }


    /**
     * Shared by the background folder path and the test hook. It dismisses progress, then updates
     * the controller and toolbar, and maps the result to a message, a reload with restored scroll,
     * or a rename prompt.
     */
    private fun handleDirectoryTransferResult(
        transfer: PendingFileTransfer,
        result: DirectoryTransferOperations.Result,
        destinationDirectory: File,
        listScrollStateToRestore: FileListScrollState?,
        progressViews: MainActivity.FileOperationProgressViews
    ) {
        dismissFileOperationProgress(progressViews)
        if (isDestroyed || isFinishing) return
        stateController.finishPaste(transfer, result); updateFileTransferToolbar()
        when (result) {
            DirectoryTransferOperations.Result.SUCCESS -> { showMessage(getString(if (transfer.mode == FileTransferMode.COPY) R.string.folder_copy_success else R.string.folder_cut_success)); loadCurrentDirectory(listScrollStateToRestore) }
            DirectoryTransferOperations.Result.TARGET_EXISTS -> showPasteDirectoryNameDialog(transfer, destinationDirectory)
            DirectoryTransferOperations.Result.SOURCE_NOT_DIRECTORY -> showMessage(getString(R.string.file_transfer_source_missing))
            // The folder transfer itself can still report a destination inside the source, even
            // though both earlier checks passed.
            DirectoryTransferOperations.Result.DESTINATION_INSIDE_SOURCE -> showMessage(getString(R.string.folder_paste_into_source))
            DirectoryTransferOperations.Result.COPIED_SOURCE_RETAINED -> { showMessage(getString(R.string.file_transfer_copied_source_retained)); loadCurrentDirectory(listScrollStateToRestore) }
            DirectoryTransferOperations.Result.COPY_INCOMPLETE -> { showMessage(getString(R.string.file_transfer_copy_incomplete)); loadCurrentDirectory(listScrollStateToRestore) }
            // A rejected target name, a missing destination folder and a general failure all show
            // the same generic failure message.
            DirectoryTransferOperations.Result.DESTINATION_NOT_DIRECTORY,
            DirectoryTransferOperations.Result.INVALID_TARGET_NAME,
            DirectoryTransferOperations.Result.FAILED -> showMessage(getString(R.string.file_transfer_failed))
        }
    }

    fun exitPendingFileTransfer() {
        // The toolbar is refreshed only when the controller reports that it actually left the
        // pending state.
        if (stateController.exit()) updateFileTransferToolbar()
    }

    private companion object {
        const val PROGRESS_UI_UPDATE_INTERVAL_MS = 120L
    }
}
