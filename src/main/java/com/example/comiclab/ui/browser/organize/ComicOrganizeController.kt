/*
 * Runs four long jobs over the directory currently shown: sorting comics, writing a report of
 * similar directory names, merging comic archives and merging image folders. Each job runs on the
 * shared executor while a progress dialog that cannot be cancelled stays on screen. Each start
 * method checks for all-files access, refuses to start while any of the four busy flags is set,
 * checks the directory, bumps the shared generation counter, sets its own flag and submits the
 * work. Progress and the final result are posted back to the UI thread and dropped if the
 * generation has moved on or the activity is destroyed. Completion clears the flag, dismisses the
 * dialog, reports the outcome through the host's message callback and may reload the listing.
 */
package com.example.comiclab.ui.browser.organize

import android.app.AlertDialog
import android.os.Environment
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.example.comiclab.AppSettings
import com.example.comiclab.R
import com.example.comiclab.core.organize.ComicArchiveMergeProgress
import com.example.comiclab.core.organize.ComicClassifier
import com.example.comiclab.core.organize.ComicMergeOperations
import com.example.comiclab.core.organize.ComicMergeResult
import com.example.comiclab.core.organize.DirectorySimilarityProgress
import com.example.comiclab.core.organize.DirectorySimilarityReportMessage
import com.example.comiclab.core.organize.DirectorySimilarityScanner
import com.example.comiclab.core.organize.ImageFileMergeOperations
import com.example.comiclab.core.organize.ImageFileMergeProgress
import com.example.comiclab.core.organize.ImageFileMergeResult
import com.example.comiclab.ui.browser.FileListScrollState
import com.example.comiclab.ui.common.createRounded
import com.example.comiclab.ui.common.showRounded

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicInteger

/**
 * The host supplies every lambda, so this class never navigates or reads list state itself. The
 * generation counter is shared with the host, so an increment made anywhere makes every pending
 * callback from this class return early.
 */
internal class ComicOrganizeController(
    private val activity: AppCompatActivity,
    private val classifyExecutor: ExecutorService,
    private val classifyGeneration: AtomicInteger,
    private val currentPathProvider: () -> String,
    private val openManageAllFilesAccessSettings: () -> Unit,
    private val captureFileListScrollState: () -> FileListScrollState,
    private val showMessageText: (String) -> Unit,
    private val reloadCurrentDirectory: () -> Unit,
    private val reloadCurrentDirectoryWithScrollState: (FileListScrollState) -> Unit
) {

    @Volatile
    internal var isClassifyingComics = false
        private set

    /**
     * Set while the similarity scanner runs; it blocks the other three jobs from starting.
     */
    @Volatile
    internal var isBuildingDirectorySimilarityReport = false
        private set

    /**
     * Set while archives are merged; it blocks the other three jobs from starting.
     */
    @Volatile
    internal var isMergingComics = false
        private set

    /**
     * Set while image folders are merged; it blocks the other three jobs from starting.
     */
    @Volatile
    internal var isMergingFiles = false
        private set

    /**
     * This is the only job that asks for confirmation before it starts; the other three begin as
     * soon as their checks pass.
     */
    internal fun confirmClassifyCurrentDirectory() {
        // Without all-files access the user is sent to the settings screen and nothing starts. The
        // user has to trigger the action again after granting access.
        if (!Environment.isExternalStorageManager()) {
            openManageAllFilesAccessSettings()
            return
        }
        // Only one of the four jobs may run at a time, because they share one executor and one
        // generation counter and each one reuses the same progress layout.
        if (isClassifyingComics) {
            showMessage(R.string.classify_comics_running)
            return
        }
        if (isBuildingDirectorySimilarityReport) {
            showMessage(MESSAGE_FINDING_SIMILAR_DIRECTORY_NAMES)
            return
        }
        if (isMergingComics) {
            showMessage(MESSAGE_MERGING_COMICS)
            return
        }
        if (isMergingFiles) {
            showMessage(MESSAGE_MERGING_FILES)
            return
        }

        // The path is read when the method is called. A path that is missing or that points to a
        // plain file fails isDirectory and is rejected before any dialog appears.
        val root = File(currentPathProvider())
        if (!root.isDirectory) {
            showMessage(R.string.message_invalid_directory)
            return
        }

        // The root captured here is what gets sorted, even if the user navigates away while the
        // dialog is open. The null listener on "no" just closes the dialog.
        AlertDialog.Builder(activity)
            .setTitle(R.string.classify_comics_confirm_title)
            .setMessage(R.string.classify_comics_confirm_message)
            .setPositiveButton(R.string.yes) { _, _ ->
                startClassifyComics(root)
            }
            .setNegativeButton(R.string.no, null)
            .showRounded()
    }

    /**
     * Sets up the progress dialog and flag, then runs ComicClassifier on the executor. The result
     * is applied on the UI thread.
     */
    private fun startClassifyComics(root: File) {
        // Incrementing the counter makes callbacks from any earlier job stale. The new value is
        // captured in the closures below and compared against the live counter each time a
        // callback runs.
        val generation = classifyGeneration.incrementAndGet()
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_classify_progress, null)
        val statusView = dialogView.findViewById<TextView>(R.id.tvClassifyProgressStatus)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progressClassifyComics)
        val countView = dialogView.findViewById<TextView>(R.id.tvClassifyProgressCount)
        // The dialog cannot be cancelled, so only the completion block or a failed submission can
        // dismiss it.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.classify_comics)
            .setView(dialogView)
            .setCancelable(false)
            .createRounded()

        // The flag is set before submission, so a second tap while the dialog is opening is
        // refused by the guards above.
        isClassifyingComics = true
        dialog.show()
        // The error tags are read once on the calling thread and handed to the worker as a fixed
        // value.
        val errorTags = AppSettings.getStartMarkerErrorTags(activity)

        // This outer runCatching only catches a failure of execute itself, for example when the
        // executor rejects the task. Exceptions thrown inside the task are caught by the inner
        // runCatching instead.
        runCatching {
            classifyExecutor.execute {
                // An exception from classify becomes a failed Result. That Result is handled on
                // the UI thread, so the exception does not end the worker thread.
                val result = runCatching {
                    ComicClassifier.classify(
                        root = root,
                        errorTags = errorTags,
                        onProgress = { progress ->
                            activity.runOnUiThread {
                                // Updates from a superseded operation or a destroyed activity are dropped.
                                if (generation != classifyGeneration.get() || activity.isDestroyed) {
                                    return@runOnUiThread
                                }
                                // The views were created on the UI thread, so they are only
                                // touched inside this posted block and never from the worker.
                                updateClassifyProgress(
                                    progress = progress,
                                    progressBar = progressBar,
                                    tvStatus = statusView,
                                    tvCount = countView
                                )
                            }
                        }
                    )
                }
                // The completion block uses the same generation and activity checks as the
                // progress updates.
                activity.runOnUiThread {
                    if (generation != classifyGeneration.get() || activity.isDestroyed) {
                        return@runOnUiThread
                    }
                    // The flag is cleared before the result is shown, so the user can start
                    // another job straight away.
                    isClassifyingComics = false
                    dialog.dismiss()
                    result.onSuccess { classifyResult ->
                        handleClassifyResult(classifyResult)
                    }.onFailure {
                        showMessage(R.string.classify_comics_failed)
                    }
                    // Unlike the other three jobs, this reloads on both success and failure. It
                    // reloads whatever directory is now current and does not restore the scroll
                    // position.
                    reloadCurrentDirectory()
                }
            }
        }.onFailure {
            isClassifyingComics = false
            dialog.dismiss()
            showMessage(R.string.classify_comics_failed)
        }
    }

    /**
     * Builds the similarity report for the current directory without asking for confirmation. The
     * guards run in a different order from the other methods, but the effect is the same: any
     * running job blocks a new one.
     */
    internal fun startFindSimilarDirectoryNames() {
        if (!Environment.isExternalStorageManager()) {
            openManageAllFilesAccessSettings()
            return
        }
        if (isClassifyingComics) {
            showMessage(R.string.classify_comics_running)
            return
        }
        if (isMergingComics) {
            showMessage(MESSAGE_MERGING_COMICS)
            return
        }
        if (isMergingFiles) {
            showMessage(MESSAGE_MERGING_FILES)
            return
        }
        if (isBuildingDirectorySimilarityReport) {
            showMessage(MESSAGE_FINDING_SIMILAR_DIRECTORY_NAMES)
            return
        }

        val root = File(currentPathProvider())
        if (!root.isDirectory) {
            showMessage(R.string.message_invalid_directory)
            return
        }

        // Same generation bump as in startClassifyComics; from here on, earlier callbacks are
        // dropped.
        val generation = classifyGeneration.incrementAndGet()
        // The absolute path and the scroll position are captured now. On success, the listing is
        // reloaded at the same position only if the user is still in this directory.
        val operationRoot = root.absolutePath
        val operationScrollState = captureFileListScrollState()
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_classify_progress, null)
        val statusView = dialogView.findViewById<TextView>(R.id.tvClassifyProgressStatus)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progressClassifyComics)
        val countView = dialogView.findViewById<TextView>(R.id.tvClassifyProgressCount)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(MENU_TITLE_FIND_SIMILAR_DIRECTORY_NAMES)
            .setView(dialogView)
            .setCancelable(false)
            .createRounded()

        // The bar stays indeterminate with a blank count until the scanner reports a positive
        // total.
        isBuildingDirectorySimilarityReport = true
        progressBar.isIndeterminate = true
        statusView.setText(MESSAGE_SCANNING_DIRECTORIES)
        countView.text = ""
        dialog.show()

        runCatching {
            classifyExecutor.execute {
                val result = runCatching {
                    // Passing formatDirectorySimilarityReportMessage lets the scanner get the
                    // report's text from this app's string resources instead of holding fixed
                    // text.
                    DirectorySimilarityScanner.createReport(
                        root = root,
                        messageFormatter = ::formatDirectorySimilarityReportMessage,
                        onProgress = { progress ->
                            activity.runOnUiThread {
                                if (generation != classifyGeneration.get() || activity.isDestroyed) {
                                    return@runOnUiThread
                                }
                                updateDirectorySimilarityProgress(
                                    progress = progress,
                                    progressBar = progressBar,
                                    tvStatus = statusView,
                                    tvCount = countView
                                )
                            }
                        }
                    )
                }

                activity.runOnUiThread {
                    if (generation != classifyGeneration.get() || activity.isDestroyed) {
                        return@runOnUiThread
                    }
                    isBuildingDirectorySimilarityReport = false
                    dialog.dismiss()
                    // The success message names the report file and gives the number of pairs
                    // found.
                    result.onSuccess { report ->
                        showMessage(
                            getString(
                                R.string.language_report_created,
                                report.outputFile.name,
                                report.pairCount
                            )
                        )
                        // Paths are compared by absolute path. If the user went into a subfolder
                        // during the scan, the strings differ and no reload happens, so their new
                        // view is left alone.
                        if (File(currentPathProvider()).absolutePath == operationRoot) {
                            reloadCurrentDirectoryWithScrollState(operationScrollState)
                        }
                    }.onFailure {
                        // A scanner exception only shows a message; the listing is not reloaded.
                        showMessage(MESSAGE_DIRECTORY_SIMILARITY_REPORT_FAILED)
                    }
                }
            }
        }.onFailure {
            isBuildingDirectorySimilarityReport = false
            dialog.dismiss()
            showMessage(MESSAGE_DIRECTORY_SIMILARITY_REPORT_FAILED)
        }
    }

    /**
     * Merges comic archives under the current directory using ComicMergeOperations, with the same
     * guard, dialog, generation and reload pattern as the similarity scan.
     */
    internal fun startMergeComicsNonRecursive() {
        if (!Environment.isExternalStorageManager()) {
            openManageAllFilesAccessSettings()
            return
        }
        if (isClassifyingComics) {
            showMessage(R.string.classify_comics_running)
            return
        }
        if (isBuildingDirectorySimilarityReport) {
            showMessage(MESSAGE_FINDING_SIMILAR_DIRECTORY_NAMES)
            return
        }
        if (isMergingComics) {
            showMessage(MESSAGE_MERGING_COMICS)
            return
        }
        if (isMergingFiles) {
            showMessage(MESSAGE_MERGING_FILES)
            return
        }

        val root = File(currentPathProvider())
        if (!root.isDirectory) {
            showMessage(R.string.message_invalid_directory)
            return
        }

        // Bumping the counter here also drops any late callbacks from the earlier jobs.
        val generation = classifyGeneration.incrementAndGet()
        val operationRoot = root.absolutePath
        val operationScrollState = captureFileListScrollState()
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_classify_progress, null)
        val statusView = dialogView.findViewById<TextView>(R.id.tvClassifyProgressStatus)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progressClassifyComics)
        val countView = dialogView.findViewById<TextView>(R.id.tvClassifyProgressCount)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(MENU_TITLE_MERGE_COMICS_NON_RECURSIVE)
            .setView(dialogView)
            .setCancelable(false)
            .createRounded()

        // The dialog opens indeterminate on the archive-scanning text until the first progress
        // update arrives.
        isMergingComics = true
        progressBar.isIndeterminate = true
        statusView.setText(MESSAGE_SCANNING_COMIC_ARCHIVES)
        countView.text = ""
        dialog.show()

        runCatching {
            classifyExecutor.execute {
                val result = runCatching {
                    // The current directory is passed as the root directory. Progress from the
                    // merge goes through updateComicArchiveMergeProgress.
                    ComicMergeOperations.merge(
                        rootDirectory = root,
                        onProgress = { progress ->
                            activity.runOnUiThread {
                                if (generation != classifyGeneration.get() || activity.isDestroyed) {
                                    return@runOnUiThread
                                }
                                updateComicArchiveMergeProgress(
                                    progress = progress,
                                    progressBar = progressBar,
                                    tvStatus = statusView,
                                    tvCount = countView
                                )
                            }
                        }
                    )
                }

                activity.runOnUiThread {
                    if (generation != classifyGeneration.get() || activity.isDestroyed) {
                        return@runOnUiThread
                    }
                    isMergingComics = false
                    dialog.dismiss()
                    // handleComicMergeResult returns false for a Failed result, so a reported
                    // failure shows its message without a reload.
                    result.onSuccess { mergeResult ->
                        val completed = handleComicMergeResult(mergeResult)
                        // The reload happens only after a completed merge and only while the
                        // listing still shows the same directory.
                        if (completed && File(currentPathProvider()).absolutePath == operationRoot) {
                            reloadCurrentDirectoryWithScrollState(operationScrollState)
                        }
                    }.onFailure {
                        // This branch covers exceptions thrown by merge, which are separate from a
                        // Failed result it returns normally.
                        showMessage(MESSAGE_MERGE_COMICS_FAILED)
                    }
                }
            }
        }.onFailure {
            isMergingComics = false
            dialog.dismiss()
            showMessage(MESSAGE_MERGE_COMICS_FAILED)
        }
    }

    /**
     * Merges image folders under the current directory using ImageFileMergeOperations. It follows
     * the same pattern as the comic merge but has its own flag, texts and result handling.
     */
    internal fun startMergeFilesNonRecursive() {
        if (!Environment.isExternalStorageManager()) {
            openManageAllFilesAccessSettings()
            return
        }
        if (isClassifyingComics) {
            showMessage(R.string.classify_comics_running)
            return
        }
        if (isBuildingDirectorySimilarityReport) {
            showMessage(MESSAGE_FINDING_SIMILAR_DIRECTORY_NAMES)
            return
        }
        if (isMergingComics) {
            showMessage(MESSAGE_MERGING_COMICS)
            return
        }
        if (isMergingFiles) {
            showMessage(MESSAGE_MERGING_FILES)
            return
        }

        val root = File(currentPathProvider())
        if (!root.isDirectory) {
            showMessage(R.string.message_invalid_directory)
            return
        }

        // The generation, root path and scroll state are captured together so the completion block
        // can check them against the live state.
        val generation = classifyGeneration.incrementAndGet()
        val operationRoot = root.absolutePath
        val operationScrollState = captureFileListScrollState()
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_classify_progress, null)
        val statusView = dialogView.findViewById<TextView>(R.id.tvClassifyProgressStatus)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progressClassifyComics)
        val countView = dialogView.findViewById<TextView>(R.id.tvClassifyProgressCount)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(MENU_TITLE_MERGE_FILES_NON_RECURSIVE)
            .setView(dialogView)
            .setCancelable(false)
            .createRounded()

        // Set before submission so the guards in all four start methods refuse to start another
        // job while this one runs.
        isMergingFiles = true
        progressBar.isIndeterminate = true
        statusView.setText(MESSAGE_SCANNING_IMAGE_DIRECTORIES)
        countView.text = ""
        dialog.show()

        runCatching {
            classifyExecutor.execute {
                val result = runCatching {
                    ImageFileMergeOperations.merge(
                        rootDirectory = root,
                        onProgress = { progress ->
                            activity.runOnUiThread {
                                if (generation != classifyGeneration.get() || activity.isDestroyed) {
                                    return@runOnUiThread
                                }
                                updateImageFileMergeProgress(
                                    progress = progress,
                                    progressBar = progressBar,
                                    tvStatus = statusView,
                                    tvCount = countView
                                )
                            }
                        }
                    )
                }

                activity.runOnUiThread {
                    if (generation != classifyGeneration.get() || activity.isDestroyed) {
                        return@runOnUiThread
                    }
                    isMergingFiles = false
                    dialog.dismiss()
                    result.onSuccess { mergeResult ->
                        val completed = handleFileMergeResult(mergeResult)
                        if (completed && File(currentPathProvider()).absolutePath == operationRoot) {
                            reloadCurrentDirectoryWithScrollState(operationScrollState)
                        }
                    }.onFailure {
                        showMessage(MESSAGE_MERGE_FILES_FAILED)
                    }
                }
            }
        }.onFailure {
            isMergingFiles = false
            dialog.dismiss()
            showMessage(MESSAGE_MERGE_FILES_FAILED)
        }
    }

    /**
     * Moves the shared progress views between two states according to the classifier's stage.
     */
    private fun updateClassifyProgress(
        progress: ComicClassifier.Progress,
        progressBar: ProgressBar,
        tvStatus: TextView,
        tvCount: TextView
    ) {
        when (progress.stage) {
            ComicClassifier.Stage.SCANNING -> {
                // While scanning the total is not known yet, so the bar spins and the count text
                // is cleared.
                progressBar.isIndeterminate = true
                tvStatus.text = getString(R.string.classify_comics_scanning)
                tvCount.text = ""
            }

            ComicClassifier.Stage.COPYING -> {
                progressBar.isIndeterminate = false
                // coerceAtLeast(1) keeps the bar's max above zero. For example, total 0 with
                // completed 0 gives max 1 and progress 0. Total 10 with completed 12 puts the bar
                // at 10.
                progressBar.max = progress.total.coerceAtLeast(1)
                progressBar.progress = progress.completed.coerceIn(
                    0,
                    progress.total.coerceAtLeast(1)
                )
                // A blank current file name falls back to the plain title instead of a copying
                // line with an empty name.
                tvStatus.text = if (progress.currentFileName.isBlank()) {
                    getString(R.string.classify_comics)
                } else {
                    getString(
                        R.string.classify_comics_copying,
                        progress.currentFileName
                    )
                }
                // The count text shows the raw numbers without the clamp, so it can read 12/10
                // while the bar sits at 10.
                tvCount.text = getString(
                    R.string.classify_comics_progress_count,
                    progress.completed,
                    progress.total
                )
            }
        }
    }

    /**
     * Turns the classifier's result into one message. If there is no output directory or the total
     * is zero or below, a "no files" message is shown and no counts are reported.
     */
    private fun handleClassifyResult(result: ComicClassifier.Result) {
        val outputDirectory = result.outputDirectory
        if (outputDirectory == null || result.totalCount <= 0) {
            showMessage(getString(R.string.classify_comics_no_files))
            return
        }

        // The message shows the copied, total and failed counts in that order, followed by the
        // name of the output directory.
        showMessage(
            getString(
                R.string.classify_comics_complete,
                result.copiedCount,
                result.totalCount,
                result.failedCount,
                outputDirectory.name
            )
        )
    }

    /**
     * The status line follows the merge stage. While entries are merged, the source archive's name
     * is shown, or an empty string if none is reported.
     */
    private fun updateComicArchiveMergeProgress(
        progress: ComicArchiveMergeProgress,
        progressBar: ProgressBar,
        tvStatus: TextView,
        tvCount: TextView
    ) {
        tvStatus.text = when (progress.stage) {
            ComicArchiveMergeProgress.Stage.SCANNING_ARCHIVES ->
                getString(MESSAGE_SCANNING_COMIC_ARCHIVES)

            ComicArchiveMergeProgress.Stage.READING_ARCHIVES ->
                getString(MESSAGE_READING_COMIC_ARCHIVES)

            ComicArchiveMergeProgress.Stage.MERGING_ARCHIVE_ENTRIES ->
                getString(
                    R.string.language_merging_source,
                    progress.sourceArchiveName.orEmpty()
                )
        }

        // A total of zero or less means the size of the work is not known yet, so the bar spins.
        // Otherwise, with total 40 and completed 41, the bar is pinned at 40 while the text shows
        // 41/40.
        if (progress.total <= 0) {
            progressBar.isIndeterminate = true
            tvCount.text = ""
        } else {
            progressBar.isIndeterminate = false
            progressBar.max = progress.total
            progressBar.progress = progress.completed.coerceIn(0, progress.total)
            tvCount.text = getString(
                R.string.classify_comics_progress_count,
                progress.completed,
                progress.total
            )
        }
    }

    /**
     * Shows the outcome of the archive merge and returns true only for a Completed result. The
     * caller uses that value to decide whether to reload.
     */
    private fun handleComicMergeResult(result: ComicMergeResult): Boolean {
        when (result) {
            is ComicMergeResult.Failed -> {
                showMessage(MESSAGE_MERGE_COMICS_FAILED)
                return false
            }

            is ComicMergeResult.Completed -> {
                val outputDirectory = result.outputDirectory
                // The summary is chosen in this order: no archives found, then an output directory
                // with counts, then completed with no output directory.
                val summary = when {
                    result.archiveCount <= 0 ->
                        getString(MESSAGE_MERGE_COMICS_NO_ARCHIVES)

                    outputDirectory != null -> getString(
                        R.string.language_comics_merge_result,
                        result.copiedCount,
                        result.totalImageCount,
                        result.failedCount,
                        outputDirectory.name
                    )

                    else -> getString(R.string.language_comics_merge_no_output)
                }

                // A short message is enough when every archive was readable and held images.
                // Otherwise the summary moves into a dialog that lists the problem archives.
                if (
                    result.unreadableArchives.isEmpty() &&
                    result.archivesWithoutImages.isEmpty()
                ) {
                    showMessage(summary)
                } else {
                    showComicMergeDetails(summary, result)
                }
                // Returns true even when no archives were found, so the caller may still reload.
                return true
            }
        }
    }

    /**
     * Builds a dialog message: the summary, then one block per non-empty problem list. Each block
     * has a heading that includes its count, followed by one entry per line.
     */
    private fun showComicMergeDetails(
        summary: String,
        result: ComicMergeResult.Completed
    ) {
        val message = buildString {
            append(summary)

            if (result.unreadableArchives.isNotEmpty()) {
                // The blank line keeps each block visually separate from the text above it.
                append("\n\n")
                append(
                    getString(
                        R.string.language_comics_merge_unreadable,
                        result.unreadableArchives.size
                    )
                )
                append('\n')
                // Each entry goes on its own line using its string form. For example, two
                // unreadable archives produce the heading and then two lines.
                append(result.unreadableArchives.joinToString("\n"))
            }

            if (result.archivesWithoutImages.isNotEmpty()) {
                append("\n\n")
                append(
                    getString(
                        R.string.language_comics_merge_empty_archives,
                        result.archivesWithoutImages.size
                    )
                )
                append('\n')
                append(result.archivesWithoutImages.joinToString("\n"))
            }
        }

        // An OK button with a null listener, which simply closes the dialog. The summary has
        // already been built, so closing it discards nothing.
        AlertDialog.Builder(activity)
            .setTitle(R.string.language_comics_merge_result_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .showRounded()
    }

    /**
     * Works like updateComicArchiveMergeProgress, but uses the image-merge stages and the name of
     * the source directory.
     */
    private fun updateImageFileMergeProgress(
        progress: ImageFileMergeProgress,
        progressBar: ProgressBar,
        tvStatus: TextView,
        tvCount: TextView
    ) {
        tvStatus.text = when (progress.stage) {
            ImageFileMergeProgress.Stage.SCANNING_DIRECTORIES ->
                getString(MESSAGE_SCANNING_IMAGE_DIRECTORIES)

            ImageFileMergeProgress.Stage.READING_DIRECTORIES ->
                getString(MESSAGE_READING_IMAGE_DIRECTORIES)

            ImageFileMergeProgress.Stage.COPYING_IMAGES ->
                getString(
                    R.string.language_merging_source,
                    progress.sourceDirectoryName.orEmpty()
                )
        }

        // Same rule as the archive merge: a total of zero or less spins the bar, and a positive
        // total clamps the bar but not the count text.
        if (progress.total <= 0) {
            progressBar.isIndeterminate = true
            tvCount.text = ""
        } else {
            progressBar.isIndeterminate = false
            progressBar.max = progress.total
            progressBar.progress = progress.completed.coerceIn(0, progress.total)
            tvCount.text = getString(
                R.string.classify_comics_progress_count,
                progress.completed,
                progress.total
            )
        }
    }

    /**
     * Shows the outcome of the image merge and returns true for every Completed result, so the
     * caller decides whether to reload.
     */
    private fun handleFileMergeResult(result: ImageFileMergeResult): Boolean {
        when (result) {
            is ImageFileMergeResult.Failed -> {
                showMessage(MESSAGE_MERGE_FILES_FAILED)
                return false
            }

            is ImageFileMergeResult.Completed -> {
                val outputDirectory = result.outputDirectory
                when {
                    // Finding no folders is checked first, so a run with no folders always shows
                    // that message, whatever the image count or output directory.
                    result.folderCount <= 0 -> {
                        showMessage(MESSAGE_MERGE_FILES_NO_FOLDERS)
                    }

                    // A null output directory is shown as "no images" even when images were
                    // counted, because the result message needs the directory's name.
                    result.totalImageCount <= 0 || outputDirectory == null -> {
                        showMessage(MESSAGE_MERGE_FILES_NO_IMAGES)
                    }

                    else -> {
                        showMessage(
                            getString(
                                R.string.language_files_merge_result,
                                result.copiedCount,
                                result.totalImageCount,
                                result.failedCount,
                                outputDirectory.name
                            )
                        )
                    }
                }
                return true
            }
        }
    }

    /**
     * Passes the stage's resource id straight to setText. The count rules match the other progress
     * updaters.
     */
    private fun updateDirectorySimilarityProgress(
        progress: DirectorySimilarityProgress,
        progressBar: ProgressBar,
        tvStatus: TextView,
        tvCount: TextView
    ) {
        tvStatus.setText(
            when (progress.stage) {
                DirectorySimilarityProgress.Stage.SCANNING_DIRECTORIES ->
                    MESSAGE_SCANNING_DIRECTORIES

                DirectorySimilarityProgress.Stage.COMPARING_DIRECTORY_NAMES ->
                    MESSAGE_COMPARING_DIRECTORY_NAMES
            }
        )

        if (progress.total <= 0) {
            progressBar.isIndeterminate = true
            tvCount.text = ""
        } else {
            progressBar.isIndeterminate = false
            progressBar.max = progress.total
            progressBar.progress = progress.completed.coerceIn(0, progress.total)
            tvCount.text = getString(
                R.string.classify_comics_progress_count,
                progress.completed,
                progress.total
            )
        }
    }

    /**
     * Used by the scanner to get each line of report text. Each message key maps to a string
     * resource, which is then formatted with the scanner's arguments.
     */
    private fun formatDirectorySimilarityReportMessage(
        message: DirectorySimilarityReportMessage,
        arguments: Array<Any>
    ): String {
        // The when is an expression over every key, so it must give a resource for each key.
        val messageId = when (message) {
            DirectorySimilarityReportMessage.TITLE ->
                R.string.language_report_title

            DirectorySimilarityReportMessage.GENERATED_AT ->
                R.string.language_report_generated_at

            DirectorySimilarityReportMessage.ROOT_DIRECTORY ->
                R.string.language_report_root

            DirectorySimilarityReportMessage.SIMILARITY_RULE ->
                R.string.language_report_rule

            DirectorySimilarityReportMessage.DIRECTORY_COUNT ->
                R.string.language_report_folder_count

            DirectorySimilarityReportMessage.PAIR_COUNT ->
                R.string.language_report_pair_count

            DirectorySimilarityReportMessage.NO_PAIRS ->
                R.string.language_report_no_pairs

            DirectorySimilarityReportMessage.PAIR_SIMILARITY ->
                R.string.language_report_pair_similarity

            DirectorySimilarityReportMessage.NAME_A ->
                R.string.language_report_name_a

            DirectorySimilarityReportMessage.PATH_A ->
                R.string.language_report_path_a

            DirectorySimilarityReportMessage.NAME_B ->
                R.string.language_report_name_b

            DirectorySimilarityReportMessage.PATH_B ->
                R.string.language_report_path_b
        }

        // The spread passes the array's elements to the format string as separate arguments in
        // order. An empty array formats the resource with no arguments.
        return getString(messageId, *arguments)
    }

    /**
     * Calls activity.getString without arguments, which returns the resource as written and
     * applies no formatting.
     */
    private fun getString(messageId: Int): String {
        return activity.getString(messageId)
    }

    /**
     * The formatting overload: the arguments are passed through unchanged to activity.getString.
     */
    private fun getString(
        messageId: Int,
        vararg arguments: Any
    ): String {
        return activity.getString(messageId, *arguments)
    }

    /**
     * Resolves the resource id through the activity's resources, then reports it through the
     * host's message callback.
     */
    private fun showMessage(messageId: Int) {
        showMessage(getString(messageId))
    }

    /**
     * Every message from this class goes through the host's callback, so this class never decides
     * how messages are displayed.
     */
    private fun showMessage(message: String) {
        showMessageText(message)
    }

    /**
     * String resource ids for the organize jobs. The internal ones are visible across the module,
     * while the private ones are used only inside this class.
     */
    companion object {
        internal val MENU_TITLE_MERGE_COMICS_NON_RECURSIVE =
            R.string.language_menu_merge_comics
        internal val MENU_TITLE_MERGE_FILES_NON_RECURSIVE =
            R.string.language_menu_merge_files
        internal val MESSAGE_MERGING_COMICS =
            R.string.language_merging_comics
        internal val MESSAGE_MERGING_FILES =
            R.string.language_merging_files
        internal val MESSAGE_FINDING_SIMILAR_DIRECTORY_NAMES =
            R.string.language_finding_similar_directories

        private val MENU_TITLE_FIND_SIMILAR_DIRECTORY_NAMES =
            R.string.language_menu_find_similar_directories
        private val MESSAGE_SCANNING_DIRECTORIES =
            R.string.language_scanning_directories
        private val MESSAGE_COMPARING_DIRECTORY_NAMES =
            R.string.language_comparing_directory_names
        private val MESSAGE_SCANNING_COMIC_ARCHIVES =
            R.string.language_scanning_comic_archives
        private val MESSAGE_READING_COMIC_ARCHIVES =
            R.string.language_reading_comic_archives
        private val MESSAGE_SCANNING_IMAGE_DIRECTORIES =
            R.string.language_scanning_image_directories
        private val MESSAGE_READING_IMAGE_DIRECTORIES =
            R.string.language_reading_image_directories
        private val MESSAGE_DIRECTORY_SIMILARITY_REPORT_FAILED =
            R.string.language_similarity_report_failed
        private val MESSAGE_MERGE_COMICS_FAILED =
            R.string.language_merge_comics_failed
        private val MESSAGE_MERGE_COMICS_NO_ARCHIVES =
            R.string.language_merge_comics_no_archives
        private val MESSAGE_MERGE_FILES_FAILED =
            R.string.language_merge_files_failed
        private val MESSAGE_MERGE_FILES_NO_FOLDERS =
            R.string.language_merge_files_no_folders
        private val MESSAGE_MERGE_FILES_NO_IMAGES =
            R.string.language_merge_files_no_images
    }
}
