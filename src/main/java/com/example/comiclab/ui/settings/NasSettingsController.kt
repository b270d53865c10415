/*
 * The NAS section of the settings screen. It turns NAS on or off, lists the saved SMB shares with
 * their actions (make active, test the connection, edit, delete), adds a share through the share
 * form and sets the local download folder, all through NasShareStore. Connection tests run on the
 * screen's worker and report through NasFailureClassifier.
 */
package com.example.comiclab.ui.settings

import android.app.Activity
import android.app.AlertDialog
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.example.comiclab.R
import com.example.comiclab.core.nas.NasFailureClassifier
import com.example.comiclab.core.nas.NasShareArchiveDownloader
import com.example.comiclab.core.nas.NasShareConnectionTester
import com.example.comiclab.core.nas.NasSharePasswordRequiredException
import com.example.comiclab.core.nas.NasShareProfile
import com.example.comiclab.core.nas.NasShareStore
import com.example.comiclab.ui.common.showRounded
import java.util.UUID
import java.util.concurrent.ExecutorService

/**
 * Each method reads and writes the store directly, and the list is rebuilt from the store after
 * every change, so no share state is cached here apart from the rows on screen.
 */
class NasSettingsController(private val activity: Activity, private val worker: ExecutorService) {
    /**
     * This is looked up when the object is built, so the activity's content view must already be
     * set by then.
     */
    private val container = activity.findViewById<LinearLayout>(R.id.nasShareListContainer)

    fun bind() {
        activity.findViewById<Switch>(R.id.switchNasEnabled).apply {
            // The switch is set before its listener is attached, so showing the stored value does
            // not write it back to the store.
            isChecked = NasShareStore.isNasEnabled(activity)
            setOnCheckedChangeListener { _, checked -> NasShareStore.setNasEnabled(activity, checked) }
        }
        activity.findViewById<Button>(R.id.btnNasAddShare).setOnClickListener { showShareForm(null) }
        activity.findViewById<Button>(R.id.btnNasDownloadPathChange).setOnClickListener { showDownloadPathForm() }
        refresh()
    }

    /**
     * Each call rebuilds the whole list. The download path label is updated before loading, so it
     * stays current even when the load fails. An IllegalStateException leaves the list empty with
     * a toast; other exceptions are not caught here.
     */
    private fun refresh() {
        activity.findViewById<TextView>(R.id.tvNasDownloadPath).text = NasShareStore.downloadPath(activity)
        container.removeAllViews()
        val shares = try {
            NasShareStore.load(activity)
        } catch (error: IllegalStateException) {
            toast(activity.getString(R.string.nas_share_config_read_failed))
            return
        }
        val activeId = NasShareStore.activeShareId(activity)
        // A row is marked active only when its id equals the stored active id. If no share has
        // that id, no row is marked.
        shares.forEach { container.addView(shareRow(it, it.id == activeId)) }
    }

    private fun shareRow(profile: NasShareProfile, active: Boolean): View {
        // The row is inflated against the container for its layout parameters but not attached;
        // refresh adds it.
        val row = activity.layoutInflater.inflate(R.layout.item_nas_share, container, false)
        row.findViewById<TextView>(R.id.tvNasShareName).text = profile.name
        // INVISIBLE, unlike GONE, keeps the badge's space in inactive rows.
        row.findViewById<View>(R.id.ivNasShareActiveBadge).visibility = if (active) View.VISIBLE else View.INVISIBLE
        row.findViewById<Button>(R.id.btnNasShareEnable).apply {
            setText(if (active) R.string.nas_share_enabled_button else R.string.nas_share_enable_button)
            isEnabled = !active
            setOnClickListener {
                // The list is refreshed whether or not the change succeeded, so the marked row
                // always matches the store.
                runCatching { NasShareStore.setActiveShare(activity, profile.id) }
                    .onFailure { toast(activity.getString(R.string.nas_share_enable_failed)) }
                refresh()
            }
        }
        val status = row.findViewById<TextView>(R.id.tvNasShareTestStatus)
        row.findViewById<Button>(R.id.btnNasShareTest).setOnClickListener { testConnection(profile, status) }
        row.findViewById<Button>(R.id.btnNasShareEdit).setOnClickListener { showShareForm(profile) }
        row.findViewById<Button>(R.id.btnNasShareDelete).setOnClickListener {
            AlertDialog.Builder(activity)
                .setTitle(R.string.nas_share_delete_title)
                .setMessage(activity.getString(R.string.nas_share_delete_message, profile.name))
                .setPositiveButton(R.string.nas_share_delete_title) { _, _ ->
                    val deleted = runCatching { NasShareStore.delete(activity, profile.id) }.isSuccess
                    // The list is refreshed even after a failed delete, so the screen shows what
                    // the store holds.
                    toast(activity.getString(if (deleted) R.string.nas_share_deleted else R.string.nas_share_delete_failed))
                    refresh()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .showRounded()
        }
        return row
    }

    private fun testConnection(profile: NasShareProfile, status: TextView) {
        // A failure to read the remembered password is treated the same as having none.
        val password = runCatching { NasShareStore.rememberedPassword(profile) }.getOrNull()
        // A share with a username but no remembered password is not tested at all. A share with a
        // blank username is tested anonymously with an empty password.
        if (password == null && profile.username.isNotBlank()) {
            status.setText(R.string.nas_test_password_required)
            return
        }
        status.setText(R.string.nas_test_in_progress)
        // The connection test runs on the worker, and the result is posted back to the main thread
        // because views may only be changed there. Any exception becomes a classified failure
        // message in this row's status.
        worker.execute {
            val result = runCatching { NasShareConnectionTester.test(profile, password.orEmpty()) }
            activity.runOnUiThread {
                status.text = result.fold({ activity.getString(R.string.nas_test_success) }) { error ->
                    activity.getString(
                        R.string.nas_test_failure,
                        NasFailureClassifier.format(activity, NasFailureClassifier.classify(error))
                    )
                }
            }
        }
    }

    /**
     * With null, a new share is created with a fresh UUID. With an existing share, its id is kept,
     * so the save targets that entry. The password field is never filled in; it only shows a hint
     * when a password is remembered.
     */
    private fun showShareForm(existing: NasShareProfile?) {
        val form = activity.layoutInflater.inflate(R.layout.dialog_nas_share, null)
        val host = form.findViewById<EditText>(R.id.inputNasHost)
        val shareFolder = form.findViewById<EditText>(R.id.inputNasShareFolder)
        val username = form.findViewById<EditText>(R.id.inputNasUsername)
        val password = form.findViewById<EditText>(R.id.inputNasPassword)
        val remember = form.findViewById<CheckBox>(R.id.checkRememberNasPassword)
        val status = form.findViewById<TextView>(R.id.tvNasFormStatus)
        if (existing != null) {
            host.setText(existing.host)
            shareFolder.setText(existing.shareName)
            username.setText(existing.username)
            remember.isChecked = existing.rememberPassword
            if (existing.rememberPassword) password.setHint(R.string.nas_password_keep_hint)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.nas_add_share_title)
            .setView(form)
            .setPositiveButton(R.string.nas_save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .showRounded()
        // This replaces the null listener set above, so the dialog stays open when a message is
        // shown and closes only after a successful save.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val hostText = host.text.toString().trim()
            val shareText = shareFolder.text.toString().trim()
            // A null message means the save worked. The host is checked before the share folder,
            // so only the first missing field is reported.
            val message = when {
                hostText.isEmpty() -> activity.getString(R.string.nas_host_required)
                shareText.isEmpty() -> activity.getString(R.string.nas_share_required)
                else -> try {
                    val profile = NasShareProfile(
                        id = existing?.id ?: UUID.randomUUID().toString(),
                        name = "$hostText/$shareText",
                        host = hostText,
                        shareName = shareText,
                        username = username.text.toString().trim(),
                        rememberPassword = remember.isChecked
                    )
                    // The typed password is passed even when it is blank; the store decides
                    // whether that is allowed.
                    NasShareStore.save(activity, profile, password.text.toString(), remember.isChecked)
                    null
                } catch (error: NasSharePasswordRequiredException) {
                    activity.getString(R.string.nas_changed_credentials_password_required)
                } catch (error: Exception) {
                    // If the exception has no message, its class name is shown instead.
                    activity.getString(R.string.nas_share_save_failed, error.message ?: error.javaClass.simpleName)
                }
            }
            if (message != null) {
                status.text = message
                status.visibility = View.VISIBLE
                return@setOnClickListener
            }
            toast(activity.getString(R.string.nas_share_saved))
            dialog.dismiss()
            refresh()
        }
    }

    private fun showDownloadPathForm() {
        val form = activity.layoutInflater.inflate(R.layout.dialog_nas_download_path, null)
        val input = form.findViewById<EditText>(R.id.inputNasDownloadPath)
        val error = form.findViewById<TextView>(R.id.tvNasDownloadPathError)
        input.setText(NasShareStore.downloadPath(activity))
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.nas_download_path_dialog_title)
            .setView(form)
            .setPositiveButton(R.string.nas_save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .showRounded()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val path = input.text.toString().trim()
            // The path is valid only if the downloader can resolve it under the external storage
            // root; any exception counts as invalid and keeps the dialog open.
            val valid = runCatching {
                NasShareArchiveDownloader.resolveLocalDownloadDirectory(Environment.getExternalStorageDirectory(), path)
            }.isSuccess
            if (!valid) {
                error.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // Once the path is valid, the dialog closes whether or not the store accepted it, and
            // the toast reports which happened.
            val saved = runCatching { NasShareStore.setDownloadPath(activity, path) }.isSuccess
            toast(activity.getString(if (saved) R.string.nas_download_path_saved else R.string.nas_download_path_save_failed))
            dialog.dismiss()
            // Refreshing updates the path label from the store, so it shows the stored value even
            // if the save failed.
            refresh()
        }
    }

    private fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
