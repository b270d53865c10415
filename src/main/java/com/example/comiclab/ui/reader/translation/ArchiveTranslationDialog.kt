/*
 * Lets the user save a translated CBZ copy of an archive and follows the export's progress. The
 * companion show() checks the saved translation settings, then opens the dialog with the archive
 * path as an argument. The positive button opens the system create-document picker. Its result
 * takes write permission on the chosen URI, resolves the target language name and calls
 * model.start. From then on, the dialog only renders model.state, whose stage string has the form
 * "name|detail". The pickerLaunched, started and done flags are saved so the buttons and status
 * text survive recreation.
 */
package com.example.comiclab.ui.reader.translation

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
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.example.comiclab.R
import com.example.comiclab.SettingsActivity
import com.example.comiclab.core.reader.translation.TranslationPolicy
import com.example.comiclab.core.reader.translation.TranslationSettings
import com.example.comiclab.core.reader.translation.TranslationSettingsStore
import com.example.comiclab.ui.common.createRounded
import java.io.File

class ArchiveTranslationDialog : DialogFragment() {
    /**
     * Read from the arguments on every access; the "source" entry is set by show(), and the !!
     * throws when it is missing.
     */
    private val source: File
        get() = File(requireArguments().getString("source")!!)
    /**
     * ViewModelProvider(this) scopes the view model to this fragment, so a running export outlives
     * configuration changes.
     */
    private val model by lazy {
        ViewModelProvider(this)[ArchiveTranslationExportViewModel::class.java]
    }
    /**
     * Kept so the state observer in onStart can reach the progress bar and status text; cleared in
     * onDestroyView.
     */
    private var content: View? = null
    /**
     * Stops a second picker launch and keeps the positive button hidden once the picker has been
     * opened.
     */
    private var pickerLaunched = false
    /**
     * Registered while the fragment is being constructed, because the Activity Result API rejects
     * registration after the fragment is created.
     */
    private val createDocument = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uri = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null) {
            runCatching {
                // A failure to persist the permission is ignored, and the export still uses the
                // URI granted for this result.
                requireContext().contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
            val language = resources.getStringArray(R.array.translation_languages).let {
                // A settings load failure falls back to index 0, and an out-of-range index is
                // clamped: index 7 with five languages picks the last entry, index 4.
                val index = runCatching {
                    TranslationSettingsStore.load(requireContext()).targetLanguageIndex
                }.getOrDefault(0)
                it[index.coerceIn(0, it.lastIndex)]
            }
            model.start(source, uri, language)
        } else {
            // A cancelled picker, or a result without a URI, closes the dialog without starting
            // anything.
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pickerLaunched = savedInstanceState?.getBoolean("pickerLaunched") == true
        // The export was running before the fragment was recreated but the view model lost it:
        // show it as finished or failed depending on the saved outcome.
        if (!model.started && savedInstanceState?.getBoolean("started") == true) {
            val done = savedInstanceState.getBoolean("done")
            // A restored finished export shows 100 percent, and a restored failed export shows an
            // unknown (-1) percent.
            model.state.value = ArchiveTranslationExportState(
                done = done,
                failed = !done,
                percent = if (done) 100 else -1
            )
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.dialog_archive_enhancement, null).also {
            content = it
            // The progress bar stays hidden until an export has started.
            it.findViewById<ProgressBar>(R.id.progressExport).visibility = View.GONE
            it.findViewById<TextView>(R.id.tvExportStatus)
                .setText(R.string.archive_translation_notice)
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.archive_translation_title)
            .setView(view)
            .setNegativeButton(android.R.string.cancel) { _, _ -> model.cancelled.set(true) }
            .setPositiveButton(R.string.archive_translation_choose_destination, null)
            .createRounded()
        // Only the Cancel button or back can close the dialog, which in turn sets the cancel flag.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // getButton returns a button only after the dialog has been shown, so this wiring has to
        // wait for onStart.
        val dialog = dialog as? AlertDialog ?: return
        val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positive.setOnClickListener {
            if (pickerLaunched || model.started) return@setOnClickListener
            pickerLaunched = true
            positive.isEnabled = false
            positive.visibility = View.GONE
            content?.findViewById<TextView>(R.id.tvExportStatus)?.setText(
                R.string.archive_translation_waiting_for_picker
            )
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("cbz")
            createDocument.launch(
                Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    // Used when MimeTypeMap has no type for the cbz extension.
                    type = mime ?: "application/vnd.comicbook+zip"
                    // For example, a source "Vol1.cbz" suggests the name "Vol1_translated.cbz".
                    putExtra(Intent.EXTRA_TITLE, "${source.nameWithoutExtension}_translated.cbz")
                }
            )
        }
        positive.visibility = if (model.started || pickerLaunched) View.GONE else View.VISIBLE
        // onStart runs on every start of the fragment, so observers from earlier starts are
        // removed first to avoid duplicate updates.
        model.state.removeObservers(this)
        model.state.observe(this) { state ->
            val view = content ?: return@observe
            val progress = view.findViewById<ProgressBar>(R.id.progressExport)
            val status = view.findViewById<TextView>(R.id.tvExportStatus)
            val started = model.started
            // A stage such as "models|downloading" has the prefix "models", so the bar spins
            // without a known percent.
            val indeterminate = state.stage.substringBefore('|') == "models"
            progress.isIndeterminate = started && (indeterminate || state.percent < 0)
            progress.visibility = if (started && !state.failed) View.VISIBLE else View.GONE
            // A negative percent would be invalid for the bar, so it is shown as 0.
            progress.progress = state.percent.coerceAtLeast(0)
            val finished = state.done || state.failed || state.cancelled
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility =
                if (started || pickerLaunched) View.GONE else View.VISIBLE
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(
                if (finished) R.string.translation_close else android.R.string.cancel
            )
            // The screen stays on only while an export is running and unfinished.
            if (started && !finished) dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            // Order matters: done, failed and cancelled take priority over any progress text, and
            // cancelled closes the dialog.
            when {
                state.done -> status.text = getString(
                    R.string.archive_translation_done,
                    state.translatedPages,
                    state.keptOriginalPages
                )
                state.failed -> status.text = getString(
                    if (state.busy) R.string.reader_enhance_busy
                    else R.string.archive_translation_failed
                )
                state.cancelled -> dismiss()
                !started && pickerLaunched -> status.text = getString(R.string.archive_translation_waiting_for_picker)
                !started -> status.text = getString(R.string.archive_translation_notice)
                // For "models|step 2", "step 2" goes on a second line; a bare "models" adds
                // nothing.
                indeterminate -> status.text = getString(R.string.archive_translation_models_progress) +
                    state.stage.substringAfter('|', "").takeIf { it.isNotBlank() }
                        ?.let { "\n$it" }.orEmpty()
                state.stage == "save" -> status.text = getString(
                    R.string.archive_translation_saving,
                    state.percent
                )
                // For stage "ocr|bubble 3" at page 0 of 12, the detail is the OCR label followed
                // by " · bubble 3", and the page is clamped to 1.
                state.total > 0 -> {
                    val stage = stageLabel(state.stage.substringBefore('|'))
                    val detail = state.stage.substringAfter('|', "")
                        .takeIf { it.isNotBlank() }?.let { "$stage · $it" } ?: stage
                    status.text = getString(
                        R.string.archive_translation_book_progress,
                        state.page.coerceIn(1, state.total),
                        state.total,
                        detail,
                        state.percent
                    )
                }
                else -> status.text = getString(R.string.archive_translation_notice)
            }
        }
    }

    /**
     * Any unknown stage name falls back to the render label.
     */
    private fun stageLabel(stage: String): String = getString(
        when (stage) {
            "detect" -> R.string.translation_stage_detect
            "ocr" -> R.string.translation_stage_ocr
            "translate" -> R.string.translation_stage_translate
            "inpaint" -> R.string.translation_stage_inpaint
            "render" -> R.string.translation_stage_render
            "extract" -> R.string.translation_stage_extract
            "write" -> R.string.archive_translation_page_written
            "kept" -> R.string.archive_translation_page_kept
            else -> R.string.translation_stage_render
        }
    )

    override fun onCancel(dialog: DialogInterface) {
        // A back press marks the export as cancelled before the dialog closes.
        model.cancelled.set(true)
        super.onCancel(dialog)
    }

    override fun onDestroyView() {
        // The observer is tied to the fragment, not to its view, so it is removed here along with
        // the held view.
        model.state.removeObservers(this)
        content = null
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("pickerLaunched", pickerLaunched)
        // onCreate reads back started and done to rebuild the state when the view model has lost
        // the export.
        outState.putBoolean("started", model.started)
        outState.putBoolean("done", model.state.value?.done == true)
        outState.putBoolean("failed", model.state.value?.failed == true)
        model.target?.let { outState.putString("target", it.toString()) }
        super.onSaveInstanceState(outState)
    }

    companion object {
        fun show(activity: FragmentActivity, source: File) {
            // An existing dialog with this tag blocks a second one.
            if (activity.supportFragmentManager.findFragmentByTag("archive-translation") != null) return
            val settings: TranslationSettings? = runCatching { TranslationSettingsStore.load(activity) }
                .getOrNull()
            // The settings count as ready only when address, model and key are non-blank and
            // TranslationPolicy.endpoint accepts the address without throwing.
            val settingsReady = settings != null &&
                settings.address.isNotBlank() && settings.model.isNotBlank() && settings.key.isNotBlank() &&
                runCatching { TranslationPolicy.endpoint(settings.address) }.isSuccess
            if (!settingsReady) {
                Toast.makeText(activity, R.string.translation_config_required, Toast.LENGTH_LONG).show()
                // Otherwise the settings screen opens at its auto_translation section.
                activity.startActivity(
                    Intent(activity, SettingsActivity::class.java)
                        .putExtra(SettingsActivity.EXTRA_SECTION, "auto_translation")
                )
                return
            }
            ArchiveTranslationDialog().apply {
                arguments = Bundle().apply { putString("source", source.absolutePath) }
            }.show(activity.supportFragmentManager, "archive-translation")
        }
    }
}
