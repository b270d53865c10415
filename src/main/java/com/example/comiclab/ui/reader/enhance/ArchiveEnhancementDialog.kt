/*
 * Exports an enhanced copy of a comic archive to a CBZ document that the user picks, and reports
 * progress in a non-cancellable-by-touch dialog. `show` creates at most one instance per activity
 * and passes the source path and the configured scale as arguments. On first start the dialog
 * opens the system create-document picker, and the picker's result either starts the shared model
 * in book mode or dismisses the dialog. From then on the model's state drives the progress bar,
 * status text, button label and keep-screen-on flag. Saved instance state carries
 * `pickerLaunched`, `done`, `failed` and `target`, so a recreated dialog neither reopens the
 * picker nor loses the outcome.
 */
package com.example.comiclab.ui.reader.enhance

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.example.comiclab.AppSettings
import com.example.comiclab.R
import com.example.comiclab.ui.common.createRounded
import java.io.File

class ArchiveEnhancementDialog : DialogFragment() {
    /**
     * Scoped to this fragment through `ViewModelProvider`, so a running export and its state
     * outlive configuration changes. Lazy, so it is first built once the fragment is attached.
     */
    private val model: EnhancementExportViewModel by lazy { ViewModelProvider(this)[EnhancementExportViewModel::class.java] }
    /**
     * Stops the picker from being launched twice. It is saved and restored, so a recreated dialog
     * does not open a second picker.
     */
    private var pickerLaunched = false
    /**
     * Holds the inflated layout from `onCreateDialog` until `onDestroyView`; the state observer
     * does nothing while it is null.
     */
    private var content: View? = null

    /**
     * Re-read from the arguments on each access; the `!!` throws if the fragment was not built
     * through `show`.
     */
    private val source: File get() = File(requireArguments().getString(ARG_SOURCE)!!)
    private val scale: Int get() = requireArguments().getInt(ARG_SCALE, 2)

    companion object {
        private const val TAG = "archive-enhancement"
        private const val ARG_SOURCE = "source"
        private const val ARG_SCALE = "scale"

        fun show(activity: FragmentActivity, source: File) {
            // An existing fragment under the tag means a dialog is already open, so returning here
            // avoids starting a second export.
            if (activity.supportFragmentManager.findFragmentByTag(TAG) != null) return
            ArchiveEnhancementDialog().apply {
                arguments = bundleOf(
                    ARG_SOURCE to source.absolutePath,
                    ARG_SCALE to AppSettings.getEnhancementScale(activity)
                )
            }.show(activity.supportFragmentManager, TAG)
        }
    }

    /**
     * Registered as a field initializer because launchers must be registered before the fragment
     * is created.
     */
    private val createDocument = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uri = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null) {
            // Taking persistable permission throws when the provider offers none; that failure is
            // ignored, and the export still runs on the temporary grant.
            runCatching {
                requireContext().contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
            model.start(source, uri, book = true, scale = scale)
        } else {
            // A cancelled picker or a missing URI leaves nothing to export, so the dialog closes.
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `== true` comparison turns a null bundle into false.
        pickerLaunched = savedInstanceState?.getBoolean("pickerLaunched") == true
        val target = savedInstanceState?.getString("target")?.toUri()
        // A recreated dialog whose export is no longer running shows its final state;
        // anything that did not finish is reported as failed.
        if (!model.started &&
            (
                target != null ||
                    savedInstanceState?.getBoolean("done") == true ||
                    savedInstanceState?.getBoolean("failed") == true
                )
        ) {
            // Example: recreated with a saved `target` but `done` false gives `percent` -1 and
            // `failed` true, so the observer hides the bar and shows the failure text.
            val done = savedInstanceState?.getBoolean("done") == true
            model.state.value = EnhancementExportState(
                percent = if (done) 100 else -1,
                done = done,
                failed = !done
            )
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        content = layoutInflater.inflate(R.layout.dialog_archive_enhancement, null)
        return AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.enhancement_book_title, scale))
            .setView(content)
            .setNegativeButton(android.R.string.cancel) { _, _ -> model.cancelled.set(true) }
            .createRounded()
            .apply { setCanceledOnTouchOutside(false) }
    }

    override fun onStart() {
        super.onStart()
        // Clearing first keeps observers from piling up when `onStart` runs again after `onStop`.
        model.state.removeObservers(this)
        model.state.observe(this) { state ->
            val view = content ?: return@observe
            val progress = view.findViewById<ProgressBar>(R.id.progressExport)
            val status = view.findViewById<TextView>(R.id.tvExportStatus)
            val finished = state.done || state.failed || state.cancelled
            // Example: `percent` -1 before the picker returns shows a spinner. A failed state with
            // -1 is not indeterminate and is hidden anyway.
            progress.isIndeterminate = state.percent < 0 && !state.failed
            // Maps -1 to 0 so the bar never receives a negative value.
            progress.progress = state.percent.coerceAtLeast(0)
            progress.visibility = if (state.failed) View.GONE else View.VISIBLE
            (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_NEGATIVE)
                ?.setText(if (finished) R.string.reader_enhance_close else android.R.string.cancel)
            // Keeps the screen awake only while the export is still running.
            if (finished) {
                dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            when {
                state.done -> status.setText(R.string.enhancement_export_done)
                state.failed -> status.setText(if (state.busy) R.string.reader_enhance_busy else R.string.enhancement_export_failed)
                state.cancelled -> dismiss()
                state.total > 0 -> status.text = getString(
                    R.string.enhancement_book_progress,
                    state.page,
                    state.total,
                    state.pagePercent,
                    state.percent
                )
                state.percent >= 0 -> status.text = getString(R.string.enhancement_writing, state.percent)
                else -> status.setText(R.string.enhancement_choose_destination)
            }
        }
        // `model.started` also blocks the picker after the export has begun, for example on a
        // later `onStart`.
        if (!model.started && !pickerLaunched) {
            pickerLaunched = true
            createDocument.launch(
                Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    // Falls back to the comic-book MIME type when the platform map has no entry
                    // for "cbz".
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("cbz")
                        ?: "application/vnd.comicbook+zip"
                    // Example: a source named "Vol1.cbr" suggests "Vol1_HD.cbz".
                    putExtra(Intent.EXTRA_TITLE, source.nameWithoutExtension + "_HD.cbz")
                }
            )
        }
    }

    /**
     * Back or other cancellation raises the same flag as the Cancel button before the dialog
     * closes.
     */
    override fun onCancel(dialog: DialogInterface) {
        model.cancelled.set(true)
        super.onCancel(dialog)
    }

    /**
     * Drops the observer and the view reference so no update touches a destroyed view.
     */
    override fun onDestroyView() {
        model.state.removeObservers(this)
        content = null
        super.onDestroyView()
    }

    /**
     * These keys are read back in `onCreate` to rebuild the final state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("pickerLaunched", pickerLaunched)
        outState.putBoolean("done", model.state.value?.done == true)
        outState.putBoolean("failed", model.state.value?.failed == true)
        model.target?.let { outState.putString("target", it.toString()) }
        super.onSaveInstanceState(outState)
    }
}
