/*
 * Saves one staged, enhanced image as a PNG document that the user chooses. `onCreate` checks that
 * the source extra names a file directly inside the app's "enhancement-exports" cache folder,
 * hands that file to the model, and wires Cancel and Back to raise the model's `cancelled` flag
 * and finish. It then observes the model's state to update the views. Unless the model has already
 * started, it resumes with a target URI saved in instance state, or on a fresh launch opens the
 * create-document picker, whose result starts the export in image mode. `launchImage` is the entry
 * point that supplies the staged path and the suggested file name.
 */
package com.example.comiclab.ui.reader.enhance

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.lifecycle.ViewModelProvider
import com.example.comiclab.R
import com.example.comiclab.ui.common.SystemBars
import java.io.File

class EnhancementExportActivity : AppCompatActivity() {
    /**
     * Activity-scoped, so an export in progress survives rotation.
     */
    private val model: EnhancementExportViewModel by lazy { ViewModelProvider(this)[EnhancementExportViewModel::class.java] }
    /**
     * `checkNotNull` throws on a missing extra; `onCreate` checks for the extra before reading
     * this.
     */
    private val source: File get() = File(checkNotNull(intent.getStringExtra(EXTRA_SOURCE)))

    private val createDocument = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val uri = result.data?.data
        if (result.resultCode == Activity.RESULT_OK && uri != null) {
            runCatching {
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            }
            // Image mode passes no scale, so the model's own default applies.
            model.start(source, uri, book = false)
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enhancement_export)
        SystemBars.fitContentBelowSystemBars(
            this,
            findViewById<View>(R.id.enhancementExportRoot),
            backgroundColorRes = R.color.black
        )
        // Set from the start and cleared only on the done or failed branch.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The `return` is needed because `finish` does not stop the rest of `onCreate` from
        // running.
        if (intent.getStringExtra(EXTRA_SOURCE) == null || !source.isFile) { finish(); return }
        // Only images staged in the app's own export cache may be exported.
        val allowedParent = File(cacheDir, "enhancement-exports").canonicalFile
        // Comparing canonical paths resolves ".." and symlinks. Example:
        // "enhancement-exports/sub/x.png" has the parent "sub" and is rejected, so the file must
        // sit directly in the folder.
        if (source.canonicalFile.parentFile != allowedParent) { finish(); return }
        // Reached only after both checks pass, so the model receives only a validated staged file.
        model.ownImage(source)
        val title = findViewById<TextView>(R.id.tvExportTitle)
        val status = findViewById<TextView>(R.id.tvExportStatus)
        val progress = findViewById<ProgressBar>(R.id.progressExport)
        val cancel = findViewById<Button>(R.id.btnExportCancel)
        title.setText(R.string.reader_enhance_save)
        // The flag is set before finishing, so the model sees the cancel request even as the
        // activity goes away.
        cancel.setOnClickListener { model.cancelled.set(true); finish() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { model.cancelled.set(true); finish() }
        })
        model.state.observe(this) { state ->
            progress.isIndeterminate = state.percent < 0 && !state.failed
            progress.progress = state.percent.coerceAtLeast(0)
            when {
                state.done -> {
                    status.setText(R.string.enhancement_export_done)
                    cancel.setText(R.string.reader_enhance_close)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    Toast.makeText(this, R.string.enhancement_export_done, Toast.LENGTH_SHORT).show()
                    // A successful export closes the screen right after the toast, so the Close
                    // label is seen only briefly.
                    finish()
                }
                state.failed -> {
                    status.setText(if (state.busy) R.string.reader_enhance_busy else R.string.enhancement_export_failed)
                    cancel.setText(R.string.reader_enhance_close)
                    progress.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                // Cancellation closes the screen without showing any message.
                state.cancelled -> finish()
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
        // A started model means this is a recreation during an export; the observer above is
        // already reattached, so nothing is restarted.
        if (model.started) return
        val restored = savedInstanceState?.getString(STATE_TARGET)?.toUri()
        // A saved target with a model that has not started means a fresh model replaced the
        // earlier one, so the export restarts on the same URI without asking again.
        if (restored != null) {
            model.start(source, restored, book = false)
        } else if (savedInstanceState == null) {
            createDocument.launch(
                Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/png"
                    putExtra(Intent.EXTRA_TITLE, intent.getStringExtra(EXTRA_NAME))
                }
            )
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved only when the model has a target, which is what the restart path in `onCreate`
        // reads.
        model.target?.let { outState.putString(STATE_TARGET, it.toString()) }
        super.onSaveInstanceState(outState)
    }

    companion object {
        private const val EXTRA_SOURCE = "enhancement_source"
        private const val EXTRA_NAME = "enhancement_name"
        private const val STATE_TARGET = "enhancement_target"

        /**
         * `staged` must lie directly in the cache's "enhancement-exports" folder, or the activity
         * finishes at once.
         */
        fun launchImage(activity: Activity, staged: File, name: String) {
            activity.startActivity(
                Intent(activity, EnhancementExportActivity::class.java)
                    .putExtra(EXTRA_SOURCE, staged.absolutePath)
                    .putExtra(EXTRA_NAME, name)
            )
        }
    }
}
