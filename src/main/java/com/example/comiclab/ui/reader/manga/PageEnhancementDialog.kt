/*
 * Shows one archive page in a full-screen dialog, upscales it on a shared background worker, and
 * lets the user compare the original with the result and export the result. show() builds the
 * views and starts the worker job. The job extracts the page into a private cache folder, posts
 * the original for display, then runs PageSuperResolution and posts progress and the finished file
 * back through the main-thread handler. Dismissing the dialog sets the shared cancel flag, and the
 * cache folder is deleted only after the dialog, the worker, the image view and any export have
 * all released it.
 */
package com.example.comiclab.ui.reader.manga

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.PointF
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.example.comiclab.AppSettings
import com.example.comiclab.ComicArchive
import com.example.comiclab.R
import com.example.comiclab.core.reader.enhance.EnhancementRuntime
import com.example.comiclab.core.reader.enhance.PageSuperResolution
import com.example.comiclab.ui.reader.enhance.EnhancementExportActivity
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor is private, so an instance exists only through open(), which has already claimed
 * the shared busy flag.
 */
class PageEnhancementDialog private constructor(
    private val activity: Activity,
    private val archive: File,
    private val entry: String,
    private val pageNumber: Int,
    private val onClosed: () -> Unit
) {
    /**
     * Read once, so the title, the enhancer and the zoom limits in display() all use the same
     * multiplier.
     */
    private val scale = AppSettings.getEnhancementScale(activity)
    private val app = activity.applicationContext

    /**
     * Worker and IO callbacks touch views and the plain var fields only through posts to this
     * handler, so that state is only changed on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Shared with the worker and with PageSuperResolution.enhance; once set it is never cleared,
     * because each dialog runs a single job.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * A random folder name per dialog, so the files of two dialogs never collide and cleanup can
     * delete the whole folder.
     */
    private val directory =
        File(app.cacheDir, "page-enhancement/${UUID.randomUUID()}")

    private val dialog = Dialog(activity)

    private lateinit var image: ReaderSubsamplingImageView
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar
    private lateinit var originalButton: Button
    private lateinit var resultButton: Button
    private lateinit var closeButton: Button
    private lateinit var saveButton: Button

    private var source: File? = null
    private var result: File? = null
    private var orientation = 0
    private var showingResult = false
    private var switching = false
    /**
     * Each display() call takes a new number, and image callbacks from an older call compare
     * against it and return early.
     */
    private var displayGeneration = 0
    /**
     * Starts at -1, so the first callback always counts as a change, even at 0 percent.
     */
    private var lastProgress = -1
    private var lastGpu: Boolean? = null
    /**
     * These five flags gate cleanupIfReleased(); each is set by a different path: dismissal,
     * worker end, image close, export end, and cleanup itself.
     */
    private var dismissed = false
    private var workerFinished = false
    private var imageClosed = false
    private var exporting = false
    private var cleaned = false

    private fun show() {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_page_enhancement)
        image = dialog.findViewById(R.id.imageEnhancement)
        status = dialog.findViewById(R.id.tvEnhancementStatus)
        progress = dialog.findViewById(R.id.progressEnhancement)
        originalButton = dialog.findViewById(R.id.btnEnhancementOriginal)
        resultButton = dialog.findViewById(R.id.btnEnhancementResult)
        closeButton = dialog.findViewById(R.id.btnEnhancementClose)
        saveButton = dialog.findViewById(R.id.btnEnhancementSave)

        dialog.findViewById<TextView>(R.id.tvEnhancementTitle).text =
            activity.getString(R.string.reader_enhance_title, pageNumber, scale)
        status.setText(R.string.reader_enhance_preparing)
        progress.isIndeterminate = true

        originalButton.setOnClickListener { display(false) }
        resultButton.setOnClickListener { display(true) }
        closeButton.setOnClickListener { close() }
        saveButton.setOnClickListener { saveImage() }
        // Dismissal may happen while the worker or an export is still running. The listener
        // therefore only sets the flags, and cleanup waits until every holder of the folder has
        // finished.
        dialog.setOnDismissListener {
            dismissed = true
            cancelled.set(true)
            // imageClosed is set only on success, so a failed close leaves the folder in place.
            image.closeReaderImage { result ->
                imageClosed = result.isSuccess
                cleanupIfReleased()
            }
            onClosed()
            cleanupIfReleased()
        }
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        dialog.window?.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundDrawableResource(android.R.color.black)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // The job runs one attempt and reports back only through main.post. Every post checks
        // dismissed, because the dialog may close at any point in between.
        EnhancementRuntime.worker.execute {
            try {
                try {
                    // The folder name is fresh, so mkdirs() must create it; a false return means
                    // it could not be made.
                    check(directory.mkdirs()) { "Could not create enhancement cache" }
                    val original = File(
                        directory,
                        "original.${entry.substringAfterLast('.', "img")}"
                    )
                    check(
                        ComicArchive.extractImageEntryToFile(archive, entry, original)
                    ) { "Could not extract original page" }
                    // Checked once after the extraction; later cancellation is handled inside
                    // enhance(), which receives the same flag.
                    if (cancelled.get()) throw CancellationException()

                    // Maps the EXIF orientation tag to degrees for the image view. A missing tag,
                    // an unsupported value or a read error all give 0.
                    val rotation = runCatching {
                        when (
                            ExifInterface(original.absolutePath).getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL
                            )
                        ) {
                            ExifInterface.ORIENTATION_ROTATE_90 -> 90
                            ExifInterface.ORIENTATION_ROTATE_180 -> 180
                            ExifInterface.ORIENTATION_ROTATE_270 -> 270
                            else -> 0
                        }
                    }.getOrDefault(0)

                    // The original is shown while the upscale is still running, so the user can
                    // look at it during a long run.
                    main.post {
                        if (!dismissed) {
                            source = original
                            orientation = rotation
                            display(enhanced = false)
                        }
                    }

                    val enhanced = PageSuperResolution(
                        context = app,
                        scale = scale
                    ).enhance(
                        source = original,
                        directory = directory,
                        cancelled = cancelled
                    ) { percent, usingGpu ->
                        if (percent != lastProgress || lastGpu != usingGpu) {
                            // These run on the worker thread. They skip a post when neither the
                            // percent nor the backend has changed, so repeated callbacks do not
                            // flood the main queue.
                            lastProgress = percent
                            lastGpu = usingGpu
                            main.post {
                                if (!dismissed) {
                                    progress.isIndeterminate = false
                                    progress.progress = percent
                                    status.text = activity.getString(
                                        R.string.reader_enhance_progress,
                                        percent,
                                        if (usingGpu) "GPU" else "CPU"
                                    )
                                }
                            }
                        }
                    }
                    // Runs only if enhance() returned normally. The result is then shown
                    // automatically and the save button is enabled.
                    main.post {
                        if (!dismissed) {
                            result = enhanced
                            saveButton.isEnabled = true
                            status.setText(R.string.reader_enhance_done)
                            closeButton.setText(R.string.reader_enhance_close)
                            display(enhanced = true)
                        }
                    }
                } catch (_: CancellationException) {
                } catch (failure: Exception) {
                    // A CancellationException is caught above and ends quietly. Any other
                    // exception is logged, and the failure message appears only if the dialog is
                    // still open.
                    Log.e("PageEnhancement", "Single-page enhancement failed", failure)
                    main.post { if (!dismissed) showFailure() }
                } catch (failure: LinkageError) {
                    // A LinkageError such as UnsatisfiedLinkError is caught here because it is an
                    // Error, not an Exception, so the Exception branch would miss a native library
                    // that failed to load.
                    Log.e("PageEnhancement", "Native enhancement unavailable", failure)
                    main.post { if (!dismissed) showFailure() }
                } catch (failure: OutOfMemoryError) {
                    // A large page at a high scale can exhaust memory. The error is caught so the
                    // app keeps running and shows the failure text.
                    Log.e("PageEnhancement", "Enhancement memory exhausted", failure)
                    main.post { if (!dismissed) showFailure() }
                }
            } finally {
                // Runs after success, failure or cancellation. The busy flag is released here, so
                // a new dialog can open only after this job has really stopped.
                main.post {
                    workerFinished = true
                    EnhancementRuntime.busy.set(false)
                    cleanupIfReleased()
                }
            }
        }
    }

    /**
     * The progress bar is hidden, and the close button text is switched, as at the end of a
     * successful run.
     */
    private fun showFailure() {
        progress.isIndeterminate = false
        progress.visibility = View.GONE
        status.setText(R.string.reader_enhance_failed)
        closeButton.setText(R.string.reader_enhance_close)
    }

    private fun display(enhanced: Boolean) {
        val file = if (enhanced) result else source
        if (file == null) return
        // Quick switches overlap. If the user taps Original then Result, the calls get numbers 1
        // and 2, and the callbacks of call 1 find 2 != 1 and do nothing.
        val generation = ++displayGeneration

        val previousCenter = image.center
        // scale times sWidth is the on-screen width of the whole page. Dividing it by the new
        // sWidth keeps that width: an original 1000 px wide at scale 0.8 is 800 wide, so a 2000 px
        // result gets scale 0.4.
        val previousScale = image.scale * image.sWidth
        // The center is stored as a fraction of the page size. For example, (500, 700) on a
        // 1000x1400 page becomes (0.5, 0.5), which maps to (1000, 1400) on a 2000x2800 result, so
        // the same spot stays in view.
        val normalizedCenter = previousCenter?.takeIf {
            image.isReady && image.sWidth > 0 && image.sHeight > 0
        }?.let { PointF(it.x / image.sWidth, it.y / image.sHeight) }

        // Both buttons stay disabled until onReady or onImageLoadError, so a second switch cannot
        // start mid-load from a click.
        switching = true
        originalButton.isEnabled = false
        resultButton.isEnabled = false
        showingResult = enhanced
        // The old image is cleared before the new one is set. A failed clear shows the failure and
        // keeps switching true, which leaves both buttons disabled.
        image.clearReaderImage { clearResult ->
            if (dismissed || generation != displayGeneration) return@clearReaderImage
            clearResult.onFailure {
                showFailure()
                return@clearReaderImage
            }
            image.setOnImageEventListener(object :
                SubsamplingScaleImageView.DefaultOnImageEventListener() {
            override fun onReady() {
                if (dismissed || generation != displayGeneration) return
                normalizedCenter?.let { center ->
                    image.setScaleAndCenter(
                        previousScale / image.sWidth,
                        PointF(
                            center.x * image.sWidth,
                            center.y * image.sHeight
                        )
                    )
                }
                switching = false
                refreshComparisonButtons()
            }

            override fun onImageLoadError(error: Exception) {
                if (dismissed || generation != displayGeneration) return
                switching = false
                showFailure()
                refreshComparisonButtons()
            }
            })
            // With scale 2 the original may zoom to 12 and the result to 6, so both reach the same
            // on-screen magnification when the result is twice as large.
            image.maxScale = if (enhanced) 6f else 6f * scale
            image.orientation = orientation
            image.setReaderImage(
                ImageSource.uri(Uri.fromFile(file)).tilingEnabled()
            )
        }
    }

    private fun refreshComparisonButtons() {
        // Only the button for the view not currently shown can be clicked. The selected state
        // marks which view is on screen.
        originalButton.isEnabled = !switching && source != null && showingResult
        resultButton.isEnabled = !switching && result != null && !showingResult
        originalButton.isSelected = !showingResult
        resultButton.isSelected = showingResult
    }

    /**
     * Callable from outside. It sets the cancel flag before dismissing, so the worker sees it as
     * early as possible.
     */
    fun close() {
        cancelled.set(true)
        dialog.dismiss()
    }

    private fun saveImage() {
        // Does nothing before a result exists, or while an export is still in flight.
        val file = result ?: return
        if (exporting) return
        exporting = true
        saveButton.isEnabled = false
        EnhancementRuntime.io.execute {
            var staged: File? = null
            try {
                // A separate folder from the dialog's own, so the exported copy outlives
                // cleanupIfReleased().
                val directory = File(app.cacheDir, "enhancement-exports")
                check(directory.mkdirs() || directory.isDirectory)
                val exported = File(directory, "${UUID.randomUUID()}.png")
                // Remembered before the copy, so a partly written file can be deleted in the catch
                // block.
                staged = exported
                file.copyTo(exported)
                main.post {
                    exporting = false
                    // The export screen starts only if both the dialog and the activity are still
                    // alive. Otherwise the copy is deleted at once.
                    if (!dismissed && !activity.isFinishing && !activity.isDestroyed) {
                        try {
                            EnhancementExportActivity.launchImage(
                                activity,
                                exported,
                                "${archive.nameWithoutExtension}_${pageNumber}_HD.png"
                            )
                            saveButton.isEnabled = true
                        } catch (_: Exception) {
                            exported.delete()
                            saveButton.isEnabled = true
                            Toast.makeText(
                                activity,
                                R.string.enhancement_export_failed,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        exported.delete()
                    }
                    // Called after exporting is cleared, because cleanup waits for exports; an
                    // export that outlives the dialog then triggers the deletion.
                    cleanupIfReleased()
                }
            } catch (_: Exception) {
                // Copy failures end here. A failed copy leaves the save button usable for another
                // try.
                staged?.delete()
                main.post {
                    exporting = false
                    if (!dismissed) {
                        saveButton.isEnabled = true
                        Toast.makeText(
                            activity,
                            R.string.enhancement_export_failed,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    cleanupIfReleased()
                }
            }
        }
    }

    private fun cleanupIfReleased() {
        // Runs only after dismissal, worker end, successful image close and no active export, and
        // only once. Every one of those paths calls it, so whichever happens last triggers the
        // delete.
        if (!dismissed || !workerFinished || !imageClosed || exporting || cleaned) return
        cleaned = true
        // The recursive delete runs on its own thread, off the main thread.
        Thread({ directory.deleteRecursively() }, "page-enhancement-cleanup").start()
    }

    companion object {
        fun open(
            activity: Activity,
            archive: File,
            entry: String,
            pageNumber: Int,
            onClosed: () -> Unit
        ): PageEnhancementDialog? {
            // PDF archives are rejected before the busy flag is claimed, so this exit never holds
            // it.
            if (archive.extension.equals("pdf", true)) {
                Toast.makeText(
                    activity,
                    R.string.reader_enhance_pdf_unsupported,
                    Toast.LENGTH_LONG
                ).show()
                return null
            }
            // Only one enhancement runs app-wide. The flag set here is cleared by the worker's
            // final post in show().
            if (!EnhancementRuntime.busy.compareAndSet(false, true)) {
                Toast.makeText(activity, R.string.reader_enhance_busy, Toast.LENGTH_SHORT)
                    .show()
                return null
            }
            return PageEnhancementDialog(
                activity = activity,
                archive = archive,
                entry = entry,
                pageNumber = pageNumber,
                onClosed = onClosed
            ).also { it.show() }
        }
    }
}
