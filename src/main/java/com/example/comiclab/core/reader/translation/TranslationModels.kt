/*
 * Installs, checks and reports on a set of translation model files kept under the app's no-backup
 * directory. The expected names, sizes and SHA-256 hashes come from a bundled JSON manifest. An
 * import streams a zip into a staging directory and checks every entry against the manifest. It
 * then swaps the staging directory in by renaming the live directory to a backup and the staging
 * directory to the live name. Readers and importers first call recoverDirectorySwap, so a swap cut
 * off by process death is settled before the directory is used. Long loops poll a shared
 * AtomicBoolean and the thread's interrupt flag through checkCancelled.
 */
package com.example.comiclab.core.reader.translation

import android.content.Context
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipInputStream
import org.json.JSONException
import org.json.JSONObject

object TranslationModels {
    private const val MODEL_DIRECTORY = "translation-models"
    private const val BACKUP_DIRECTORY = "translation-models.previous"
    private const val STAGING_DIRECTORY = "translation-models.importing"
    /**
     * Free space demanded beyond the summed model sizes before an import begins: 16 × 1024 × 1024
     * = 16,777,216 bytes.
     */
    private const val STORAGE_RESERVE_BYTES = 16L * 1024 * 1024

    @Throws(
        IOException::class,
        NoSuchAlgorithmException::class,
        JSONException::class,
    )
    /**
     * The user setting is checked before any file is hashed; the result is the fully verified
     * directory from verifyInstalled.
     */
    fun ensure(
        context: Context,
        cancelled: AtomicBoolean,
        progress: (String) -> Unit,
    ): File {
        if (!TranslationSettingsStore.isAutomaticTranslationEnabled(context)) {
            throw IllegalStateException("Automatic translation is disabled")
        }
        return verifyInstalled(context, cancelled, progress)
    }

    @Throws(
        IOException::class,
        NoSuchAlgorithmException::class,
        JSONException::class,
    )
    /**
     * Every manifest file is hashed in full, so cost grows with total model size. Progress is
     * reported before each file as "index/total name", for example "2/3 name" for the second of
     * three.
     */
    fun verifyInstalled(
        context: Context,
        cancelled: AtomicBoolean,
        progress: (String) -> Unit,
    ): File {
        val directory = resolveModelDirectory(context)
        val specs = modelSpecs(context)
        // This runs after resolveModelDirectory, so a directory just restored from backup counts
        // as installed.
        if (!directory.isDirectory) throw IllegalStateException("Model package is not installed")
        specs.forEachIndexed { index, spec ->
            checkCancelled(cancelled)
            progress("${index + 1}/${specs.size} ${spec.name}")
            if (!validFile(File(directory, spec.name), spec.size, spec.sha256, cancelled)) {
                throw IllegalStateException("Model package is incomplete or damaged")
            }
        }
        return directory
    }

    /**
     * Cheap check on existence and length only, with no hashing and no swap recovery. Any
     * exception, such as a missing or malformed manifest, yields false.
     */
    fun hasCompletePackage(context: Context): Boolean =
        runCatching {
            val directory = File(context.noBackupFilesDir, MODEL_DIRECTORY)
            modelSpecs(context).all { spec ->
                File(directory, spec.name).let { it.isFile && it.length() == spec.size }
            }
        }.getOrDefault(false)

    fun isAvailable(context: Context): Boolean =
        TranslationSettingsStore.isAutomaticTranslationEnabled(context) && hasCompletePackage(context)

    fun importPackage(
        context: Context,
        input: InputStream,
        cancelled: AtomicBoolean,
        progress: (String) -> Unit,
    ): File {
        // Zip entries are looked up by name in this map, so a manifest with repeated names is
        // rejected before any file is touched.
        val specs = modelSpecs(context)
        val specsByName = specs.associateBy { it.name }
        if (specsByName.size != specs.size) {
            throw IllegalArgumentException("Duplicate model names in manifest")
        }
        val target = File(context.noBackupFilesDir, MODEL_DIRECTORY)
        val targetParent = target.parentFile
            ?: throw IOException("Model directory has no parent")
        val backup = File(targetParent, BACKUP_DIRECTORY)
        // Settles any half-finished earlier swap first, so the backup directory is free for
        // installStagingDirectory.
        recoverDirectorySwap(target, backup)
        val staging = File(targetParent, STAGING_DIRECTORY)
        // Leftovers from an aborted import are removed. If they cannot be deleted, the import
        // fails as IMPORT_FAILED.
        if (staging.exists() && !staging.deleteRecursively()) {
            throw TranslationModelPackageImportException(
                TranslationModelPackageImportException.Reason.IMPORT_FAILED,
            )
        }
        // Uses the uncompressed manifest sizes. For example, three 100,000,000-byte models need
        // 300,000,000 + 16,777,216 bytes usable on the parent volume.
        val requiredBytes = specs.sumOf { it.size }
        if (targetParent.usableSpace < requiredBytes + STORAGE_RESERVE_BYTES) {
            throw TranslationModelPackageImportException(
                TranslationModelPackageImportException.Reason.INSUFFICIENT_STORAGE,
            )
        }

        try {
            if (!staging.mkdirs() && !staging.isDirectory) {
                throw IOException("Cannot create staging directory")
            }
            val imported = mutableSetOf<String>()
            // Reuses a caller's buffered stream rather than wrapping it twice.
            val bufferedInput = if (input is BufferedInputStream) {
                input
            } else {
                BufferedInputStream(input, DEFAULT_BUFFER_SIZE)
            }
            ZipInputStream(bufferedInput).use { zip ->
                while (true) {
                    checkCancelled(cancelled)
                    val entry = zip.nextEntry ?: break
                    // Only flat entries named in the manifest are accepted; the next line rejects
                    // a name that appears twice in the zip.
                    if (entry.isDirectory || entry.name !in specsByName) invalidPackage()
                    val spec = specsByName.getValue(entry.name)
                    if (!imported.add(spec.name)) invalidPackage()

                    val file = File(staging, spec.name)
                    val digest = MessageDigest.getInstance("SHA-256")
                    var bytes = 0L
                    // The size check runs before each write, so a staged file never grows past
                    // spec.size bytes. The hash is computed from the same bytes as they are
                    // written.
                    file.outputStream().use { output ->
                        val buffer = ByteArray(128 * 1024)
                        var lastPercent = -1
                        while (true) {
                            checkCancelled(cancelled)
                            val read = zip.read(buffer)
                            if (read < 0) break
                            bytes += read
                            if (bytes > spec.size) invalidPackage()
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                            // Integer percent, for example 50,000,000 of 200,000,000 bytes gives
                            // 25. Progress fires only when it changes, so at most about 101 calls
                            // per file. The counter already includes the current file, so the
                            // first file shows "1/n".
                            val percent = (bytes * 100 / spec.size).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                progress("${imported.size}/${specs.size} ${spec.name} $percent%")
                            }
                        }
                    }
                    zip.closeEntry()
                    // Lowercase hex, so the manifest hashes must be lowercase to compare equal.
                    val hash = digest.digest().joinToString("") { "%02x".format(it) }
                    if (bytes != spec.size || hash != spec.sha256) invalidPackage()
                }
            }
            // Every manifest name must have appeared; a zip missing any model is invalid.
            if (imported != specsByName.keys) invalidPackage()
            // The last point where cancelling leaves the installed package untouched.
            checkCancelled(cancelled)
            installStagingDirectory(staging, target, backup)
            return target
        } catch (exception: Throwable) {
            // Import and cancellation exceptions pass through unchanged. Other Exceptions are
            // wrapped as IMPORT_FAILED with the cause kept, and Errors are rethrown as they are.
            // Staging is removed on every failure path.
            val mappedException = when (exception) {
                is TranslationModelPackageImportException,
                is CancellationException,
                -> exception
                is Exception -> TranslationModelPackageImportException(
                    TranslationModelPackageImportException.Reason.IMPORT_FAILED,
                    exception,
                )
                else -> exception
            }
            if (staging.exists()) staging.deleteRecursively()
            throw mappedException
        }
    }

    /**
     * Order matters: clear the old backup, move live to backup, move staging to live, then drop
     * the backup. If the process dies between the two renames, only the backup exists, and
     * recoverDirectorySwap restores it on next access. If the second rename fails here, the backup
     * is renamed back.
     */
    @Throws(IOException::class)
    private fun installStagingDirectory(
        staging: File,
        target: File,
        backup: File,
    ) {
        if (backup.exists() && !backup.deleteRecursively()) {
            throw IOException("Cannot clear old model backup")
        }
        val targetExists = target.exists()
        if (targetExists && !target.renameTo(backup)) {
            throw IOException("Cannot stage old models")
        }
        try {
            if (!staging.renameTo(target)) {
                throw IOException("Cannot install model package")
            }
        } catch (exception: Exception) {
            if (targetExists && backup.exists() && !target.exists()) backup.renameTo(target)
            throw exception
        }
        if (backup.exists()) backup.deleteRecursively()
    }

    /**
     * With the backup present and the live directory missing, the backup is restored. With both
     * present, the swap had completed and the backup is deleted. In any other case nothing
     * changes.
     */
    private fun recoverDirectorySwap(
        target: File,
        backup: File,
    ) {
        if (!target.exists() && backup.exists()) {
            if (!backup.renameTo(target)) {
                throw IllegalStateException("Cannot recover the previous model package")
            }
            return
        }
        if (target.exists() && backup.exists()) backup.deleteRecursively()
    }

    private fun resolveModelDirectory(context: Context): File {
        val directory = File(context.noBackupFilesDir, MODEL_DIRECTORY)
        recoverDirectorySwap(directory, File(context.noBackupFilesDir, BACKUP_DIRECTORY))
        return directory
    }

    /**
     * The Nothing return type tells the compiler control stops here, so code after a rejection,
     * such as getValue below, runs only for known names.
     */
    @Throws(TranslationModelPackageImportException::class)
    private fun invalidPackage(): Nothing =
        throw TranslationModelPackageImportException(
            TranslationModelPackageImportException.Reason.INVALID_PACKAGE,
        )

    private data class ModelSpec(
        val name: String,
        val size: Long,
        val sha256: String,
    )

    /**
     * The manifest is reread on every call. require throws IllegalArgumentException for any name
     * holding characters outside letters, digits, underscore, dot and hyphen, so names carry no
     * path separators.
     */
    @Throws(IOException::class, JSONException::class)
    private fun modelSpecs(context: Context): List<ModelSpec> {
        val text = context.assets.open("translation/models.json").bufferedReader().use { it.readText() }
        val models = JSONObject(text).getJSONArray("models")
        return List(models.length()) { index ->
            val item = models.getJSONObject(index)
            val name = item.getString("name")
            require(name.matches(Regex("[a-zA-Z0-9_.-]+")))
            ModelSpec(name, item.getLong("size"), item.getString("sha256"))
        }
    }

    /**
     * Length is compared first, so a size mismatch returns false without reading the file.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun validFile(
        file: File,
        size: Long,
        sha256: String,
        cancelled: AtomicBoolean,
    ): Boolean {
        if (!file.isFile || file.length() != size) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                checkCancelled(cancelled)
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) } == sha256
    }

    /**
     * A part shorter than size is left alone, as if still downloading. A complete part is hashed
     * and, if it matches, moved over target. A mismatching part is deleted so the download can
     * restart; failure to delete throws.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    internal fun promoteCompletePart(
        part: File,
        target: File,
        size: Long,
        hash: String,
        cancelled: AtomicBoolean,
    ): Boolean {
        if (!part.exists() || part.length() < size) return false
        if (validFile(part, size, hash, cancelled)) {
            publish(part, target)
            return true
        }
        if (!part.delete()) {
            throw IllegalStateException("Cannot reset damaged model download")
        }
        return false
    }

    @Throws(IOException::class)
    private fun publish(
        part: File,
        target: File,
    ) {
        Files.move(
            part.toPath(),
            target.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    /**
     * isInterrupted does not clear the interrupt flag, so later checks see it too.
     */
    fun checkCancelled(cancelled: AtomicBoolean) {
        if (cancelled.get() || Thread.currentThread().isInterrupted) {
            throw CancellationException()
        }
    }

}
