/*
 * The NAS mode of the main screen. The source switch (shown while NAS is on) swaps the local file
 * list for the active share's folder list: folders open, ".." below the root goes up, and an
 * archive offers reading (downloaded into the NAS cache, then the manga preview) or a download to
 * the local download folder (never overwriting, free space checked, with progress and cancel). The
 * NAS cache can be listed, read from, pruned and cleared. Every failure is shown through
 * NasFailureClassifier in one dialog; network and file work runs on the given executor.
 */
package com.example.comiclab.ui.browser

import android.app.AlertDialog
import android.os.Environment
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.comiclab.CommonFunc
import com.example.comiclab.MangaPreviewActivity
import com.example.comiclab.R
import com.example.comiclab.core.nas.NasDirectoryEntry
import com.example.comiclab.core.nas.NasFailureClassifier
import com.example.comiclab.core.nas.NasFailureDetails
import com.example.comiclab.core.nas.NasShareArchiveDownloader
import com.example.comiclab.core.nas.NasShareDirectoryBrowser
import com.example.comiclab.core.nas.NasShareProfile
import com.example.comiclab.core.nas.NasShareStore
import com.example.comiclab.ui.common.showRounded
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds the state of one NAS browsing visit: the share being shown, a password typed for it, the
 * folder last listed and whether the NAS list is on screen. The status and retry views are looked
 * up when the controller is built, so it must be created after the activity's content view is set;
 * bind must then run once to wire the views.
 */
class NasBrowserController(private val activity: AppCompatActivity, private val executor: ExecutorService) {
    private val entries = mutableListOf<NasDirectoryEntry>()
    private val adapter = NasFileListAdapter(activity, entries)
    private val status = activity.findViewById<TextView>(R.id.tvNasBrowserStatus)
    private val retry = activity.findViewById<View>(R.id.btnNasRetry)
    /**
     * Each load takes the next number from here, and a listing result is applied only if no newer
     * load began meanwhile. For example, opening folder A (generation 1) and then folder B
     * (generation 2) before A answers means A's result sees 1 != 2 and is dropped.
     */
    private val loadGeneration = AtomicInteger()
    /**
     * Null until openActiveShare finds the active share; while it is null, retry reopens the share
     * instead of reloading a folder.
     */
    private var profile: NasShareProfile? = null
    /** Password typed for this visit when the share does not remember one. */
    private var sessionPassword: String? = null
    /**
     * Relative path of the folder last listed successfully, where empty is the share root. A
     * failed load leaves it unchanged, so retry and back act on the folder still shown.
     */
    private var currentPath = ""
    /**
     * Read by onResume and onBack, so both do nothing while the local list is shown.
     */
    private var nasMode = false

    fun bind() {
        activity.findViewById<ListView>(R.id.listNasFiles).apply {
            adapter = this@NasBrowserController.adapter
            setOnItemClickListener { _, _, position, _ ->
                val entry = entries.getOrNull(position) ?: return@setOnItemClickListener
                // The ".." row is built as a directory, so it takes this branch and loads the
                // parent folder.
                if (entry.isDirectory) load(entry.relativePath) else showArchiveActions(entry)
            }
        }
        activity.findViewById<View>(R.id.btnSourceNas).setOnClickListener { showNas(true) }
        activity.findViewById<View>(R.id.btnSourceLocal).setOnClickListener { showNas(false) }
        // With no share found yet, retry looks up the active share again, which may have been
        // chosen since; otherwise it reloads the folder last listed.
        retry.setOnClickListener { if (profile == null) openActiveShare() else load(currentPath) }
        activity.findViewById<View>(R.id.btnNasCacheManagement).setOnClickListener { showCacheManagement() }
        // Applies the initial dock visibility without switching into NAS mode, because nasMode is
        // still false here.
        onResume()
    }

    /** NAS may have been turned on or off in the settings meanwhile. */
    fun onResume() {
        val enabled = NasShareStore.isNasEnabled(activity)
        activity.findViewById<View>(R.id.sourceSwitchDock).visibility = if (enabled) View.VISIBLE else View.GONE
        // If NAS was turned off while its list was showing, this switches back to the local list.
        // If NAS is still on, it reopens the share and reloads the current folder.
        if (nasMode) showNas(enabled)
    }

    /** Back goes up one share folder; at the share root it returns to the local files. */
    fun onBack(): Boolean {
        if (!nasMode) return false
        // parentPath steps one level up, so repeated back presses walk up to the root and then
        // leave NAS mode.
        if (currentPath.isEmpty()) showNas(false) else load(NasShareDirectoryBrowser.parentPath(currentPath))
        return true
    }

    private fun showNas(on: Boolean) {
        nasMode = on
        activity.findViewById<View>(R.id.nasBrowserContent).visibility = if (on) View.VISIBLE else View.GONE
        activity.findViewById<View>(R.id.listFiles).visibility = if (on) View.GONE else View.VISIBLE
        activity.findViewById<View>(R.id.linearLayoutPath).visibility = if (on) View.GONE else View.VISIBLE
        if (on) openActiveShare()
    }

    private fun openActiveShare() {
        val active = try {
            // activeShareId is null when no share is chosen, and find is null when the id matches
            // no stored share. Either way the "no active share" state below is shown.
            NasShareStore.activeShareId(activity)?.let { id -> NasShareStore.load(activity).find { it.id == id } }
        } catch (error: IllegalStateException) {
            // showFailure returns Unit, so this returns from openActiveShare after the dialog is
            // shown.
            return showFailure(NasFailureClassifier.classify(error))
        }
        // A different share drops the typed password and starts at its root, so one share's
        // password is never sent to another. Reopening the same share keeps both, so browsing
        // resumes in the same folder.
        if (active != profile) {
            profile = active
            sessionPassword = null
            currentPath = ""
        }
        if (active == null) {
            adapter.replaceItems(emptyList())
            status.setText(R.string.nas_no_active_share_message)
            retry.visibility = View.VISIBLE
            return
        }
        load(currentPath)
    }

    /** Runs [action] with the remembered, typed or (for a guest login) empty password. */
    private fun withPassword(profile: NasShareProfile, action: (String) -> Unit) {
        // Sources are tried in order: the password typed this visit, then the stored one (a
        // failing lookup counts as none), then an empty string only when the username is blank.
        val known = sessionPassword
            ?: runCatching { NasShareStore.rememberedPassword(profile) }.getOrNull()
            ?: "".takeIf { profile.username.isBlank() }
        // When a password is known, action runs at once on the calling thread, before withPassword
        // returns.
        if (known != null) return action(known)
        val input = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        // Cancelling the prompt never calls action, so the load or download simply does not start.
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.nas_directory_password_required, profile.name))
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                sessionPassword = input.text.toString()
                action(input.text.toString())
            }
            .setNegativeButton(android.R.string.cancel, null)
            .showRounded()
    }

    private fun load(path: String) {
        val profile = profile ?: return
        withPassword(profile) { password ->
            val generation = loadGeneration.incrementAndGet()
            status.setText(R.string.nas_loading_directory)
            retry.visibility = View.GONE
            executor.execute {
                val result = runCatching { NasShareDirectoryBrowser.list(profile, password, path) }
                activity.runOnUiThread {
                    if (generation != loadGeneration.get() || activity.isDestroyed) return@runOnUiThread
                    result.onSuccess { listed ->
                        currentPath = path
                        // The ".." row is built as a directory with isParent set, and it is added
                        // only below the root.
                        val parent = NasDirectoryEntry("..", NasShareDirectoryBrowser.parentPath(path), true, 0L, 0L, isParent = true)
                        adapter.replaceItems(if (path.isEmpty()) listed else listOf(parent) + listed)
                        // The status joins the share name and the path, with backslashes turned
                        // into slashes. For share "Comics" and path "a\b" it reads "Comics/a/b".
                        // At the root the empty path is filtered out, leaving "Comics".
                        status.text = if (listed.isEmpty()) activity.getString(R.string.nas_empty_directory)
                            else listOf(profile.name, path.replace('\\', '/')).filter { it.isNotEmpty() }.joinToString("/")
                    }.onFailure { error ->
                        sessionPassword = null
                        retry.visibility = View.VISIBLE
                        showFailure(NasFailureClassifier.classify(error))
                    }
                }
            }
        }
    }

    private fun showFailure(details: NasFailureDetails) {
        val message = NasFailureClassifier.format(activity, details)
        // Also written to the status line, so the message stays visible after the dialog is
        // closed.
        status.text = message
        AlertDialog.Builder(activity)
            .setTitle(R.string.nas_failure_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .showRounded()
    }

    private fun showArchiveActions(entry: NasDirectoryEntry) {
        val sheet = activity.layoutInflater.inflate(R.layout.bottom_sheet_nas_archive_actions, null)
        sheet.findViewById<TextView>(R.id.tvNasArchiveActionTitle).text = entry.name
        val dialog = AlertDialog.Builder(activity).setView(sheet).showRounded()
        // Applied after the dialog is shown, which anchors the action sheet to the bottom of the
        // screen.
        dialog.window?.setGravity(Gravity.BOTTOM)
        sheet.findViewById<View>(R.id.btnReadNasArchive).setOnClickListener {
            dialog.dismiss()
            readArchive(entry)
        }
        sheet.findViewById<View>(R.id.btnDownloadNasArchiveToLocal).setOnClickListener {
            dialog.dismiss()
            downloadToLocal(entry)
        }
    }

    private fun readArchive(entry: NasDirectoryEntry) {
        val profile = profile ?: return
        withPassword(profile) { password ->
            val cacheRoot = NasShareArchiveDownloader.cacheDirectory(activity.cacheDir)
            // Reading always downloads into the NAS cache, replacing any earlier copy, with
            // cleanupRoot set to that cache. On success the downloaded file opens in the preview.
            runDownload(entry, localDownload = false, work = { cancelled, onProgress ->
                val target = NasShareArchiveDownloader.cacheFile(cacheRoot, profile, entry)
                NasShareArchiveDownloader.download(profile, password, entry, target, cancelled,
                    cleanupRoot = cacheRoot, replaceExisting = true, onProgress = onProgress)
            }) { MangaPreviewActivity.start(activity, it) }
        }
    }

    private fun downloadToLocal(entry: NasDirectoryEntry) {
        val profile = profile ?: return
        // The local folder is resolved before any password prompt, so a bad download path fails
        // without asking for a password.
        val directory = try {
            NasShareArchiveDownloader.resolveLocalDownloadDirectory(
                Environment.getExternalStorageDirectory(), NasShareStore.downloadPath(activity))
        } catch (error: Exception) {
            return showFailure(NasFailureClassifier.localPathFailure(error))
        }
        withPassword(profile) { password ->
            runDownload(entry, localDownload = true, work = { cancelled, onProgress ->
                NasShareArchiveDownloader.checkAvailableSpace(directory, entry.sizeBytes)
                val destination = NasShareArchiveDownloader.nonConflictingDestination(directory, entry.name)
                NasShareArchiveDownloader.download(profile, password, entry, destination, cancelled,
                    cleanupRoot = null, replaceExisting = false, onProgress = onProgress)
            }) { toast(activity.getString(R.string.nas_download_to_local_success, it.absolutePath)) }
        }
    }

    /** Shows the progress dialog (with cancel) while [work] runs on the executor. */
    private fun runDownload(
        entry: NasDirectoryEntry,
        localDownload: Boolean,
        work: (AtomicBoolean, (Long, Long) -> Unit) -> File,
        onDone: (File) -> Unit
    ) {
        // Set by the dialog's cancel button and passed to work, which is given this flag to stop
        // the download.
        val cancelled = AtomicBoolean()
        val view = activity.layoutInflater.inflate(R.layout.dialog_file_operation_progress, null)
        // A maximum of 1000 gives per-mille steps. For example, 3 MB done of 12 MB gives 3 * 1000
        // / 12 = 250.
        val bar = view.findViewById<ProgressBar>(R.id.progressFileOperation).apply { max = 1000 }
        val count = view.findViewById<TextView>(R.id.tvFileOperationProgressCount)
        view.findViewById<TextView>(R.id.tvFileOperationProgressStatus).text =
            activity.getString(R.string.nas_download_progress_status, entry.name)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.nas_download_title)
            .setView(view)
            .setCancelable(false)
            .setNegativeButton(R.string.nas_download_cancel) { _, _ -> cancelled.set(true) }
            .showRounded()
        // Updates are throttled to one per PROGRESS_INTERVAL_MS, but the callback where done
        // equals total is always posted, so the bar ends full.
        var lastShown = 0L
        executor.execute {
            val result = runCatching {
                work(cancelled) { done, total ->
                    val now = SystemClock.uptimeMillis()
                    if (done == total || now - lastShown >= PROGRESS_INTERVAL_MS) {
                        lastShown = now
                        activity.runOnUiThread {
                            bar.progress = (done * 1000 / total).toInt()
                            count.text = activity.getString(R.string.nas_download_progress_count,
                                CommonFunc.formatFileSize(done), CommonFunc.formatFileSize(total))
                        }
                    }
                }
            }
            activity.runOnUiThread {
                // Dismissed before the destroyed check, so the dialog is closed in every case.
                dialog.dismiss()
                if (activity.isDestroyed) return@runOnUiThread
                // A cancel or a lack of space only shows a toast. Every other error goes through
                // the classifier, which is told whether the target was the local download folder.
                result.onSuccess(onDone).onFailure { error ->
                    when (error) {
                        is NasShareArchiveDownloader.DownloadCancelledException ->
                            toast(activity.getString(R.string.nas_download_cancelled))
                        is NasShareArchiveDownloader.InsufficientStorageException ->
                            toast(activity.getString(R.string.nas_download_insufficient_space,
                                CommonFunc.formatFileSize(error.requiredBytes),
                                CommonFunc.formatFileSize(error.availableBytes)))
                        else -> showFailure(NasFailureClassifier.classify(error, localDownload))
                    }
                }
            }
        }
    }

    private fun showCacheManagement() {
        executor.execute {
            // If listing the cache fails, it is treated as an empty cache.
            val archives = runCatching { NasShareArchiveDownloader.cachedArchives(activity.cacheDir) }.getOrDefault(emptyList())
            activity.runOnUiThread {
                val builder = AlertDialog.Builder(activity).setNegativeButton(android.R.string.cancel, null)
                if (archives.isEmpty()) {
                    builder.setTitle(R.string.nas_cache_title).setMessage(R.string.nas_cache_empty_message)
                } else {
                    // The title gives the archive count and the summed size of all cached
                    // archives.
                    builder.setTitle(activity.getString(R.string.nas_cache_summary,
                            archives.size, CommonFunc.formatFileSize(archives.sumOf { it.sizeBytes })))
                        .setItems(archives.map { "${it.name}  ${CommonFunc.formatFileSize(it.sizeBytes)}" }.toTypedArray()) { _, which ->
                            showCachedArchiveActions(archives[which])
                        }
                        .setPositiveButton(R.string.nas_cache_clear) { _, _ -> clearCache() }
                }
                builder.showRounded()
            }
        }
    }

    private fun showCachedArchiveActions(archive: NasShareArchiveDownloader.CachedArchive) {
        AlertDialog.Builder(activity)
            .setTitle(archive.name)
            .setItems(arrayOf(activity.getString(R.string.nas_cache_archive_read_action),
                activity.getString(R.string.nas_cache_archive_delete_action))) { _, which ->
                if (which == 0) MangaPreviewActivity.start(activity, archive.file) else executor.execute {
                    // Runs on the executor; the bytes it returns are shown in the success toast,
                    // and any exception shows the error toast instead.
                    val freed = runCatching { NasShareArchiveDownloader.deleteCachedArchive(activity.cacheDir, archive) }
                    activity.runOnUiThread {
                        toast(freed.fold({ activity.getString(R.string.nas_cache_delete_success, CommonFunc.formatFileSize(it)) },
                            { activity.getString(R.string.nas_cache_delete_error) }))
                    }
                }
            }
            .showRounded()
    }

    private fun clearCache() {
        executor.execute {
            val result = runCatching { NasShareArchiveDownloader.clearCache(activity.cacheDir) }
            activity.runOnUiThread {
                toast(result.fold({
                    // When clearing stops partway, the toast reports how many files and bytes
                    // remain instead of the bytes freed.
                    if (it.completed) activity.getString(R.string.nas_cache_clear_success, CommonFunc.formatFileSize(it.bytesFreed))
                    else activity.getString(R.string.nas_cache_clear_partial, it.filesRemaining, CommonFunc.formatFileSize(it.bytesRemaining))
                }, { activity.getString(R.string.nas_cache_clear_failed) }))
            }
        }
    }

    private fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    private companion object {
        /**
         * At 120 ms apart, the progress view gets at most about eight updates a second.
         */
        const val PROGRESS_INTERVAL_MS = 120L
    }
}
