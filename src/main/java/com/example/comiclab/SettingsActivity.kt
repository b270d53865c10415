/*
 * The settings screen: a list of sections above a flipper that shows one section at a time. It
 * holds the reader and file-list settings that AppSettings keeps, configuration export and import,
 * the translation service and model package, the update check, the NAS shares and the latest PDF
 * reading diagnostics. The "settings_section" extra picks the section shown first.
 */
package com.example.comiclab

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.example.comiclab.core.diagnostics.PdfReaderDiagnostics
import com.example.comiclab.core.reader.translation.TranslationApi
import com.example.comiclab.core.reader.translation.TranslationModelPackageImportException
import com.example.comiclab.core.reader.translation.TranslationModels
import com.example.comiclab.core.reader.translation.TranslationSettings
import com.example.comiclab.core.reader.translation.TranslationSettingsStore
import com.example.comiclab.core.settings.ComicLabConfigurationImportSummary
import com.example.comiclab.core.settings.ComicLabConfigurationJson
import com.example.comiclab.core.settings.ComicLabConfigurationStore
import com.example.comiclab.core.update.GitHubReleaseApi
import com.example.comiclab.core.update.ReleaseVersionComparator
import com.example.comiclab.ui.common.showRounded
import com.example.comiclab.ui.settings.NasSettingsController
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each section layout becomes one child of the flipper. The section list, the flipper and the
 * title list all share the order of sections, so a position in one is the same position in the
 * others.
 */
class SettingsActivity : AppCompatActivity() {
    /**
     * key is matched against the EXTRA_SECTION value, titleRes fills the left-hand list, and
     * layoutRes is inflated into the flipper.
     */
    private class Section(val key: String, val titleRes: Int, val layoutRes: Int)

    /**
     * This order sets both the flipper child index and the list position of each section. The
     * diagnostics lookup in onCreate depends on it too.
     */
    private val sections = listOf(
        Section("reading", R.string.settings_section_reading, R.layout.settings_section_reading),
        Section("file_browser", R.string.file_browser, R.layout.settings_section_file_browser),
        Section("nas", R.string.source_nas, R.layout.settings_section_nas),
        Section("auto_translation", R.string.settings_section_auto_translation, R.layout.settings_section_translation),
        Section("configuration", R.string.settings_section_configuration, R.layout.settings_section_configuration),
        Section("about", R.string.about, R.layout.settings_section_about),
        Section("diagnostics", R.string.settings_section_diagnostics, R.layout.settings_section_diagnostics),
    )
    /**
     * One background thread for the translation test, the model import, export, the update check
     * and the NAS controller. Their jobs run one after another in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var flipper: ViewFlipper
    private lateinit var diagnosticsView: TextView

    /**
     * Launchers must be registered before the activity starts, so they are created as fields. A
     * null uri means the picker was cancelled and nothing happens.
     */
    private val exportDocument = registerForActivityResult(ActivityResultContracts.CreateDocument()) { uri ->
        if (uri != null) exportConfiguration(uri)
    }
    /**
     * The chosen file is handed to the process-wide coordinator. Its outcome comes back through
     * importListener while this screen is started.
     */
    private val importDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) ProcessConfigurationImportCoordinator.start(this, uri)
    }
    private val importModels = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) importModelPackage(uri)
    }

    /**
     * Added in onStart and removed in onStop, so it only reports to a visible screen.
     */
    private val importListener = object : ConfigurationImportCoordinator.Listener {
        override fun onConfigurationImported(summary: ComicLabConfigurationImportSummary) {
            // The reading controls are read again from AppSettings so that they show whatever the
            // import stored.
            bindReadingSettings()
            toast(getString(R.string.configuration_imported, summary.restoredEntries, summary.skippedEntries))
        }

        override fun onConfigurationImportFailed(error: Throwable) {
            toast(getString(R.string.configuration_import_failed, error.message ?: error.javaClass.simpleName))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setTitle(R.string.settings)
        flipper = findViewById(R.id.settingsSectionFlipper)
        // attachToRoot is true, so each section's root view is added to the flipper in list order.
        sections.forEach { layoutInflater.inflate(it.layoutRes, flipper, true) }
        val list = findViewById<ListView>(R.id.listSettingsSections)
        list.adapter = ArrayAdapter(this, R.layout.item_settings_section, R.id.tvSettingsSectionTitle,
            sections.map { getString(it.titleRes) })
        // The position tapped is used directly as the flipper child, which works because both
        // follow the order of sections.
        list.setOnItemClickListener { _, _, position, _ -> flipper.displayedChild = position }
        // indexOfFirst gives -1 when the extra is missing or names no section. coerceAtLeast then
        // shows child 0, the reading section.
        val requested = sections.indexOfFirst { it.key == intent.getStringExtra(EXTRA_SECTION) }
        flipper.displayedChild = requested.coerceAtLeast(0)

        // This runs before the change listeners below are set, so filling the controls here writes
        // nothing back. Later calls from importListener do fire those listeners, which store the
        // same values again.
        bindReadingSettings()
        // Any other id falls back to top_to_bottom, including -1 when the group is cleared.
        findViewById<RadioGroup>(R.id.radioReadingDirection).setOnCheckedChangeListener { _, id ->
            AppSettings.setReadingDirection(this, when (id) {
                R.id.radioLeftToRight -> "left_to_right"
                R.id.radioRightToLeft -> "right_to_left"
                else -> "top_to_bottom"
            })
        }
        // Any id other than the 2× and 3× buttons stores a scale of 4.
        findViewById<RadioGroup>(R.id.radioEnhancementScale).setOnCheckedChangeListener { _, id ->
            AppSettings.setEnhancementScale(this, when (id) {
                R.id.radioEnhancement2 -> 2
                R.id.radioEnhancement3 -> 3
                else -> 4
            })
        }
        findViewById<Switch>(R.id.switchDoublePageCoverSingle).setOnCheckedChangeListener { _, checked ->
            AppSettings.setDoublePageCoverSingle(this, checked)
        }
        findViewById<Switch>(R.id.switchNextManga).setOnCheckedChangeListener { _, checked ->
            AppSettings.setNextMangaEnabled(this, checked)
        }
        findViewById<Switch>(R.id.switchShowFileReadingProgress).setOnCheckedChangeListener { _, checked ->
            AppSettings.setShowFileReadingProgress(this, checked)
        }
        // Every edit stores the whole current text at once. A null Editable is stored as an empty
        // string.
        findViewById<EditText>(R.id.inputStartMarkerErrorTags).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                AppSettings.setStartMarkerErrorTags(this@SettingsActivity, s?.toString().orEmpty())
            }
        })

        findViewById<Button>(R.id.btnExportConfiguration).setOnClickListener {
            // This is only the suggested file name. The user picks the final place and name.
            exportDocument.launch("comiclab-configuration.json")
        }
        findViewById<Button>(R.id.btnImportConfiguration).setOnClickListener {
            // While an import is running, the button does nothing, so a second picker cannot start
            // another import.
            if (!ProcessConfigurationImportCoordinator.isRunning()) {
                importDocument.launch(arrayOf("application/json", "text/plain"))
            }
        }
        findViewById<Button>(R.id.btnCheckUpdates).setOnClickListener { checkForUpdates(it as Button) }
        // The controller is given the same worker, so NAS jobs queue behind the other background
        // work of this screen.
        NasSettingsController(this, worker).bind()
        bindTranslationSettings()
        // Finds the diagnostics section's root by its position in the list, then takes its first
        // child. The cast assumes that child is the TextView in settings_section_diagnostics.
        diagnosticsView = (flipper.getChildAt(sections.indexOfFirst { it.key == "diagnostics" }) as ViewGroup)
            .getChildAt(0) as TextView
    }

    override fun onStart() {
        super.onStart()
        ProcessConfigurationImportCoordinator.addListener(importListener)
    }

    override fun onResume() {
        super.onResume()
        // Read again on each resume, so returning from the reader shows the newest snapshot. A
        // null snapshot shows as empty text.
        diagnosticsView.text = PdfReaderDiagnostics.snapshot(this).orEmpty()
    }

    override fun onStop() {
        ProcessConfigurationImportCoordinator.removeListener(importListener)
        super.onStop()
    }

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }

    private fun bindReadingSettings() {
        // Unknown stored directions select top_to_bottom, matching what the listener stores for an
        // unknown id.
        findViewById<RadioGroup>(R.id.radioReadingDirection).check(when (AppSettings.getReadingDirection(this)) {
            "left_to_right" -> R.id.radioLeftToRight
            "right_to_left" -> R.id.radioRightToLeft
            else -> R.id.radioTopToBottom
        })
        // Any stored scale other than 2 or 3 selects the 4× button.
        findViewById<RadioGroup>(R.id.radioEnhancementScale).check(when (AppSettings.getEnhancementScale(this)) {
            2 -> R.id.radioEnhancement2
            3 -> R.id.radioEnhancement3
            else -> R.id.radioEnhancement4
        })
        findViewById<Switch>(R.id.switchDoublePageCoverSingle).isChecked = AppSettings.isDoublePageCoverSingle(this)
        findViewById<Switch>(R.id.switchNextManga).isChecked = AppSettings.isNextMangaEnabled(this)
        findViewById<Switch>(R.id.switchShowFileReadingProgress).isChecked = AppSettings.isShowFileReadingProgress(this)
        // setText fires the TextWatcher once the listeners exist, which stores the same text back.
        findViewById<EditText>(R.id.inputStartMarkerErrorTags).setText(AppSettings.getStartMarkerErrorTags(this))
    }

    private fun bindTranslationSettings() {
        // The fields show the saved values. Edits stay only in the fields until Save is pressed.
        val settings = TranslationSettingsStore.load(this)
        findViewById<EditText>(R.id.inputTranslationAddress).setText(settings.address)
        findViewById<EditText>(R.id.inputTranslationModel).setText(settings.model)
        findViewById<EditText>(R.id.inputTranslationKey).setText(settings.key)
        // The stored index selects the target language.
        findViewById<Spinner>(R.id.spinnerTranslationTargetLanguage).setSelection(settings.targetLanguageIndex)
        findViewById<Button>(R.id.btnTranslationSave).setOnClickListener {
            // Trimmed field values are saved as one TranslationSettings.
            TranslationSettingsStore.save(this, enteredTranslationSettings())
            toast(getString(R.string.translation_settings_saved))
        }
        findViewById<Button>(R.id.btnTranslationTest).setOnClickListener { testTranslation(it as Button) }
        findViewById<Button>(R.id.btnTranslationModelsImport).setOnClickListener {
            importModels.launch(arrayOf("application/zip", "application/octet-stream"))
        }
        val enabled = findViewById<Switch>(R.id.switchTranslationEnabled)
        enabled.isChecked = TranslationSettingsStore.isAutomaticTranslationEnabled(this)
        // The switch only turns on when a complete model package is present.
        enabled.setOnCheckedChangeListener { _, checked ->
            // Translation is switched on only over a complete model package.
            if (checked && !TranslationModels.hasCompletePackage(this)) {
                // Resetting the switch fires this listener again with checked false, and that call
                // stores disabled.
                enabled.isChecked = false
                toast(getString(R.string.translation_models_enable_requires_import))
            } else {
                TranslationSettingsStore.setAutomaticTranslationEnabled(this, checked)
            }
        }
        // Runs last so the status reflects the package as it is now.
        showModelsStatus()
    }

    /**
     * Used by both Save and Test, so Test uses the values as typed, saved or not.
     */
    private fun enteredTranslationSettings() = TranslationSettings(
        findViewById<EditText>(R.id.inputTranslationAddress).text.toString().trim(),
        findViewById<EditText>(R.id.inputTranslationModel).text.toString().trim(),
        findViewById<EditText>(R.id.inputTranslationKey).text.toString().trim(),
        findViewById<Spinner>(R.id.spinnerTranslationTargetLanguage).selectedItemPosition,
    )

    private fun showModelsStatus() {
        findViewById<TextView>(R.id.tvTranslationModelsStatus).setText(
            if (TranslationModels.hasCompletePackage(this)) R.string.translation_models_status_ready
            else R.string.translation_models_status_missing
        )
    }

    // Sends one sample text with the entered settings and shows the service's answer.
    private fun testTranslation(button: Button) {
        val settings = enteredTranslationSettings()
        // The index is clamped to the language array. With five languages, a stored index of 7
        // picks the last one and -1 picks the first.
        val language = resources.getStringArray(R.array.translation_languages)
            .let { it[settings.targetLanguageIndex.coerceIn(0, it.lastIndex)] }
        // The button stays disabled until the answer is shown, which prevents a second test from
        // being queued.
        button.isEnabled = false
        worker.execute {
            // A new flag is made for each call, and nothing here sets it. Any failure is turned
            // into the failed text, which includes the error message or, failing that, the error
            // class name.
            val message = runCatching { TranslationApi.translate(settings, listOf("Hello"), language, AtomicBoolean()) }
                .fold({ getString(R.string.translation_test_ok, it.single()) }) { error ->
                    getString(R.string.translation_test_failed, error.message ?: error.javaClass.simpleName)
                }
            runOnUiThread {
                button.isEnabled = true
                toast(message)
            }
        }
    }

    /**
     * Runs the package import on the worker. Progress and the final message are posted to the UI
     * thread.
     */
    private fun importModelPackage(uri: Uri) {
        val button = findViewById<Button>(R.id.btnTranslationModelsImport)
        val status = findViewById<TextView>(R.id.tvTranslationModelsStatus)
        button.isEnabled = false
        status.setText(R.string.translation_models_importing)
        worker.execute {
            val message = try {
                // A null stream makes checkNotNull throw an IllegalStateException. The general
                // catch reports that as import failed.
                checkNotNull(contentResolver.openInputStream(uri)).use { input ->
                    TranslationModels.importPackage(this, input, AtomicBoolean()) { progress ->
                        runOnUiThread { status.text = getString(R.string.translation_models_import_progress, progress) }
                    }
                }
                R.string.translation_models_import_success
            } catch (error: TranslationModelPackageImportException) {
                // Each failure reason maps to its own message. The result of the try block is a
                // string resource id.
                when (error.reason) {
                    TranslationModelPackageImportException.Reason.INVALID_PACKAGE -> R.string.translation_models_import_invalid
                    TranslationModelPackageImportException.Reason.INSUFFICIENT_STORAGE -> R.string.translation_models_storage
                    TranslationModelPackageImportException.Reason.IMPORT_FAILED -> R.string.translation_models_import_failed
                }
            } catch (error: Exception) {
                R.string.translation_models_import_failed
            }
            runOnUiThread {
                button.isEnabled = true
                // Re-reading the package state replaces the progress text with ready or missing.
                showModelsStatus()
                toast(getString(message))
            }
        }
    }

    private fun exportConfiguration(uri: Uri) {
        worker.execute {
            val message = try {
                // The configuration is collected and encoded on the worker, off the UI thread.
                val json = ComicLabConfigurationJson.encode(ComicLabConfigurationStore.export(this))
                // Mode "wt" truncates the existing content, so a shorter export leaves no old
                // bytes behind.
                val output = contentResolver.openOutputStream(uri, "wt")
                    ?: error(getString(R.string.configuration_open_output_failed))
                output.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                getString(R.string.configuration_exported)
            } catch (error: Exception) {
                getString(R.string.configuration_export_failed, error.message ?: error.javaClass.simpleName)
            }
            runOnUiThread { toast(message) }
        }
    }

    /**
     * The button is disabled and relabelled until the lookup finishes on the worker.
     */
    private fun checkForUpdates(button: Button) {
        button.isEnabled = false
        button.setText(R.string.checking_updates)
        worker.execute {
            // A network failure is kept in the Result and handled on the UI thread.
            val tag = runCatching { GitHubReleaseApi.fetchLatestReleaseTag() }
            runOnUiThread {
                // The button is restored before the finishing check, so its state is reset even
                // when no dialog follows.
                button.isEnabled = true
                button.setText(R.string.check_updates)
                if (isFinishing || isDestroyed) return@runOnUiThread
                // On failure, a toast with the error message replaces the dialog.
                val latest = tag.getOrElse { error ->
                    toast(getString(R.string.update_check_failed, error.message ?: error.javaClass.simpleName))
                    return@runOnUiThread
                }
                // The installed version name is compared with the latest release tag.
                val title = when (ReleaseVersionComparator.compare(BuildConfig.VERSION_NAME, latest)) {
                    ReleaseVersionComparator.Result.UPDATE_AVAILABLE -> R.string.update_view_release
                    // If the versions cannot be compared, the tag itself is shown in the failure
                    // toast.
                    ReleaseVersionComparator.Result.UNCOMPARABLE -> {
                        toast(getString(R.string.update_check_failed, latest))
                        return@runOnUiThread
                    }
                    else -> R.string.update_check_title
                }
                // Only an update or a comparable current version reaches the dialog, which shows
                // both versions side by side.
                AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(getString(R.string.update_version_info, BuildConfig.VERSION_NAME, latest))
                    .setPositiveButton(android.R.string.ok, null)
                    .showRounded()
            }
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Its value is matched against Section.key. Unknown values open the first section.
         */
        const val EXTRA_SECTION = "settings_section"
    }
}
