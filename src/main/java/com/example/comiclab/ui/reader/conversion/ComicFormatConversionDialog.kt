/*
 * Shows a dialog that the user cannot cancel by tapping outside it, and that converts a comic file
 * into another archive format. On first start it takes a busy slot on the view model and opens the
 * system create-document picker. The chosen URI starts the conversion in the view model, and its
 * state LiveData then drives the progress bar, the status text and the button. The picker flag and
 * the target URI are saved in the instance state, so a recreated dialog neither reopens the picker
 * nor loses a started conversion. The busy slot is released whenever the picker is dismissed or
 * fails, or the dialog closes before running.
 */
package com.example.comiclab.ui.reader.conversion

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.example.comiclab.R
import com.example.comiclab.core.archive.ComicConversionTarget
import com.example.comiclab.ui.common.createRounded
import java.io.File

class ComicFormatConversionDialog : DialogFragment() {
    /**
     * Lazy, so the view model is created on first use after the fragment is attached; it is scoped
     * to this fragment, so it outlives configuration changes together with the conversion.
     */
    private val model by lazy { ViewModelProvider(this)[ComicFormatConversionViewModel::class.java] }
    private var pickerLaunched = false
    private var content: View? = null
    /**
     * Read from the arguments on every access; a missing path becomes an empty path, which fails
     * the isFile check in onCreate.
     */
    private val source: File get() = File(requireArguments().getString(EXTRA_SOURCE).orEmpty())
    /**
     * An unknown or missing enum name yields null instead of throwing, and onCreate treats that as
     * failure.
     */
    private val target: ComicConversionTarget?
        get() = requireArguments().getString(EXTRA_TARGET)?.let {
            runCatching { ComicConversionTarget.valueOf(it) }.getOrNull()
        }
    /**
     * Registered at construction, as the activity result API requires it before the fragment is
     * created.
     */
    private val createDocument = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        val format = target
        if (result.resultCode == Activity.RESULT_OK && uri != null && format != null) {
            // A failure to persist the write grant is ignored, and the conversion starts anyway.
            runCatching { requireContext().contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
            model.start(source, uri, format)
        } else {
            // The picker was cancelled or returned no URI, so the slot taken in onStart is freed
            // before closing.
            model.releaseBusySlot()
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
        pickerLaunched = savedInstanceState?.getBoolean(STATE_PICKER_LAUNCHED) ?: false
        val restoredTargetUri = savedInstanceState?.getString(STATE_TARGET_URI)?.toUri()
        val format = target
        // Bad arguments mark the state failed, so onStart skips the picker and the observer shows
        // the failure text.
        if (!source.isFile || format == null) {
            model.state.value = ComicFormatConversionState(failed = true)
            return
        }
        // After process death the model is new and not started, so a saved target URI resumes the
        // conversion without asking again.
        if (!model.started && restoredTargetUri != null) model.start(source, restoredTargetUri, format)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.dialog_comic_format_conversion, null).also { content = it }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.comic_conversion_title)
            .setView(view)
            .setNegativeButton(android.R.string.cancel, null)
            .createRounded()
            .also { it.setCancelable(false); it.setCanceledOnTouchOutside(false) }
    }

    override fun onStart() {
        super.onStart()
        val alertDialog = dialog as? AlertDialog ?: return
        // Replacing the listener here keeps the button from auto-dismissing the dialog; while
        // running it only requests cancellation and disables itself until a terminal state
        // arrives.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener {
            if (model.isRunning) {
                model.cancelled.set(true)
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = false
                content?.findViewById<TextView>(R.id.tvConversionStatus)?.setText(R.string.comic_conversion_cancelling)
            } else {
                model.releaseBusySlot()
                dismiss()
            }
        }
        // onStart can run many times, so earlier observers are removed to avoid duplicates.
        model.state.removeObservers(this)
        model.state.observe(this) { state ->
            val root = content ?: return@observe
            val progress = root.findViewById<ProgressBar>(R.id.progressConversion)
            val status = root.findViewById<TextView>(R.id.tvConversionStatus)
            val terminal = state.done || state.failed || state.cancelled
            // For example, percent -1 before the first page gives a spinning bar at 0, while a
            // failure hides the bar.
            progress.isIndeterminate = state.percent < 0 && !state.failed
            progress.progress = state.percent.coerceAtLeast(0)
            progress.isVisible = !state.failed
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.run {
                setText(if (terminal) R.string.reader_enhance_close else android.R.string.cancel)
                if (terminal) isEnabled = true
            }
            // The screen stays on only while work is pending.
            if (terminal) alertDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else alertDialog.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            status.text = when {
                state.done -> getString(R.string.comic_conversion_done)
                state.failed -> getString(if (state.busy) R.string.comic_conversion_busy else R.string.comic_conversion_failed)
                // Cancellation closes the dialog at once and skips the status update.
                state.cancelled -> { dismiss(); return@observe }
                state.saving -> getString(R.string.comic_conversion_saving, state.percent)
                state.total > 0 -> getString(R.string.comic_conversion_progress, state.page, state.total, state.percent)
                else -> getString(R.string.comic_conversion_choose_destination)
            }
        }
        // Opens the picker only once, never after a start, a restored launch or a failure; the
        // slot is acquired last, so it is taken only when the other checks pass, and nothing opens
        // if it is refused.
        if (!model.started && !pickerLaunched && !model.state.value!!.failed && model.acquireBusySlot()) {
            launchDestinationPicker()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        // Sets the cancel flag so a running conversion stops, and frees the slot.
        model.cancelled.set(true)
        model.releaseBusySlot()
        super.onCancel(dialog)
    }

    override fun onDestroyView() {
        model.state.removeObservers(this)
        // Dropping the view makes any late observer call return early.
        content = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_PICKER_LAUNCHED, pickerLaunched)
        // This is the URI passed to start; saving it lets onCreate resume after recreation.
        model.target?.let { outState.putString(STATE_TARGET_URI, it.toString()) }
        super.onSaveInstanceState(outState)
    }

    private fun launchDestinationPicker() {
        val format = target ?: return
        // Set before launching, so a recreation while the picker is open does not launch it again.
        pickerLaunched = true
        runCatching {
            createDocument.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = format.mimeType
                // For example, source book.cbr with a target whose extension is cbz suggests
                // book.cbz.
                putExtra(Intent.EXTRA_TITLE, "${source.nameWithoutExtension}.${format.extension}")
            })
        }.onFailure {
            model.releaseBusySlot()
            model.state.value = ComicFormatConversionState(failed = true)
        }
    }

    // A conversion is running once started and until it is done, failed or cancelled.
    private val ComicFormatConversionViewModel.isRunning: Boolean
        get() = started && state.value?.let { !it.done && !it.failed && !it.cancelled } == true

    companion object {
        private const val DIALOG_TAG = "comic-format-conversion"
        private const val EXTRA_SOURCE = "comic_conversion_source"
        private const val EXTRA_TARGET = "comic_conversion_target"
        private const val STATE_PICKER_LAUNCHED = "comic_conversion_picker_launched"
        private const val STATE_TARGET_URI = "comic_conversion_target_uri"

        fun show(activity: FragmentActivity, source: File, target: ComicConversionTarget) {
            // Only one such dialog is shown at a time; a second call while one exists does
            // nothing.
            if (activity.supportFragmentManager.findFragmentByTag(DIALOG_TAG) != null) return
            ComicFormatConversionDialog().apply {
                // Stored as strings in the arguments so they survive recreation; the target goes
                // by enum name and is decoded by the target getter.
                arguments = bundleOf(EXTRA_SOURCE to source.absolutePath, EXTRA_TARGET to target.name)
            }.show(activity.supportFragmentManager, DIALOG_TAG)
        }
    }
}
