/*
 * The reader's page translation screen: a dialog built in code over the reader's
 * PageTranslationViewModel. show() starts the translation of one page into the target language of
 * the settings, shows the model's stages and errors, then the translated page. "Render again"
 * starts the model once more with the chosen font and size; the model keeps the page's analysis,
 * so only the drawing runs again. Closing the dialog cancels a running job.
 */
package com.example.comiclab.ui.reader.translation

import android.graphics.BitmapFactory
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.example.comiclab.R
import com.example.comiclab.core.reader.translation.TranslationSettingsStore
import com.example.comiclab.core.reader.translation.TranslationStyle
import com.example.comiclab.ui.common.createRounded
import java.io.File

/**
 * Each call to show builds a new set of views and a new dialog, but it shares the one
 * PageTranslationViewModel held by the activity's ViewModelProvider, so the model and its state
 * outlive the dialog.
 */
object PageTranslationDialog {
    fun show(activity: AppCompatActivity, archive: File, entry: String): AlertDialog {
        val model = ViewModelProvider(activity)[PageTranslationViewModel::class.java]
        val fonts = activity.resources.getStringArray(R.array.translation_fonts)
        val language = activity.resources.getStringArray(R.array.translation_languages).let {
            // If the settings cannot be loaded, the first language is used. The stored index is
            // clamped to the array: with five languages, a stored index of 7 picks the last one
            // (index 4) and -1 picks the first.
            val index = runCatching { TranslationSettingsStore.load(activity).targetLanguageIndex }.getOrDefault(0)
            it[index.coerceIn(0, it.lastIndex)]
        }
        val status = TextView(activity)
        val image = ImageView(activity).apply { adjustViewBounds = true }
        val font = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, fonts)
        }
        val sizeLabel = TextView(activity)
        // The size runs from 50 % to 100 % of the size that fits the text area.
        val size = SeekBar(activity).apply { max = 50; progress = 50 }
        size.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The label shows the percentage, not the raw progress: progress 20 reads as 70.
                sizeLabel.text = activity.getString(R.string.translation_font_size_value, 50 + progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
        // The progress of 50 was set before the listener was attached, so no change callback ran;
        // the label is written by hand to match 50 + 50.
        sizeLabel.text = activity.getString(R.string.translation_font_size_value, 100)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 20, 40, 0)
            listOf(status, image, font, sizeLabel, size).forEach(::addView)
        }
        // Both buttons get a null listener here, and the positive button's real listener is set
        // only after the dialog is shown, because getButton can return null before that.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.translation_reader_action)
            .setView(ScrollView(activity).apply { addView(content) })
            .setPositiveButton(R.string.translation_render, null)
            .setNegativeButton(R.string.translation_close, null)
            .createRounded()
        // Each call reads the current spinner choice and slider position, so "Render again" uses
        // the latest settings. For example, progress 30 gives a scale of (50 + 30) / 100 = 0.8.
        fun start() = model.start(
            archive,
            entry,
            language,
            TranslationStyle(fonts[font.selectedItemPosition], (50 + size.progress) / 100f),
        )
        val observer = Observer<TranslationUiState> { state ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = !state.busy
            status.text = when {
                // An error outranks every other state, so the busy stage is hidden once an error
                // is set.
                state.error != null -> activity.getString(errorText(state.error))
                state.busy -> stageText(activity, state.stage)
                state.stage == "cancelled" -> activity.getString(R.string.translation_cancelled)
                state.stage == "done" -> {
                    // If the result file cannot be decoded, the previous image stays and the
                    // preview-failed text is shown.
                    val page = state.result?.let { BitmapFactory.decodeFile(it.path) }
                    if (page != null) image.setImageBitmap(page)
                    activity.getString(if (page != null) R.string.translation_done else R.string.translation_preview_failed)
                }
                else -> ""
            }
        }
        dialog.setOnDismissListener {
            // The observer is tied to the activity's lifecycle, which outlives the dialog, so it
            // is removed here; otherwise it would keep updating views that are no longer shown.
            model.state.removeObserver(observer)
            model.cancel()
        }
        start()
        model.state.observe(activity, observer)
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { start() }
        return dialog
    }

    /** A stage such as "ocr|3/12" shows its label and the detail after '|'. */
    private fun stageText(activity: AppCompatActivity, stage: String): String {
        val label = activity.getString(
            when (stage.substringBefore('|')) {
                "models" -> R.string.translation_stage_models
                "extract" -> R.string.translation_stage_extract
                "detect" -> R.string.translation_stage_detect
                "ocr" -> R.string.translation_stage_ocr
                "translate" -> R.string.translation_stage_translate
                "inpaint" -> R.string.translation_stage_inpaint
                else -> R.string.translation_stage_render
            }
        )
        // "ocr|3/12" gives the OCR label followed by " · 3/12". "detect" has no '|', so the empty
        // default is used and only the label is returned. A stage name that is not listed falls
        // back to the render label.
        return stage.substringAfter('|', "").takeIf { it.isNotBlank() }?.let { "$label · $it" } ?: label
    }

    /**
     * Any code that is not listed, including a code added later in the model, maps to the general
     * failure text.
     */
    private fun errorText(code: String): Int = when (code) {
        "busy" -> R.string.reader_enhance_busy
        "translation_disabled" -> R.string.translation_models_disabled
        "models_missing" -> R.string.translation_models_status_missing
        "no_text" -> R.string.translation_no_text
        "overflow" -> R.string.translation_overflow
        "storage" -> R.string.translation_storage
        "limit" -> R.string.translation_limit
        "memory" -> R.string.translation_memory
        else -> R.string.translation_failed
    }
}
