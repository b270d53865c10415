/*
 * Opens ZIP comics with an entry-name charset chosen by probing. UTF-8 names are tried first. A
 * "bad entry name" ZipException, an IllegalArgumentException, or names containing replacement
 * characters make it reopen the archive with GBK names. The GBK subclass indexes its entries by
 * decoded name when constructed and answers getEntry from that map. This keeps lookups consistent
 * with the names its enumeration reports.
 */
package com.example.comiclab.core.archive

import java.io.File
import java.nio.charset.Charset
import java.util.LinkedHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile


private const val UNICODE_REPLACEMENT_CHAR = '\uFFFD'

/**
 * Opens a ZIP-backed comic with UTF-8 entry names first.
 * Falls back to GBK when entry names are rejected or decode to replacement characters.
 */
internal fun openComicZip(
    file: File,
    openUtf8: (File) -> ZipFile = { candidate -> ZipFile(candidate, Charsets.UTF_8) }
): ZipFile {
    // Holds the UTF-8 error, or null when the open worked but names held replacement characters,
    // so it can be attached to a later GBK failure.
    val utf8Failure: Throwable? = try {
        val utf8ZipFile = openUtf8(file)
        val hasMojibake = utf8ZipFile.readDirectoryOrClose {
            var found = false
            val entries = utf8ZipFile.entries()
            while (entries.hasMoreElements()) {
                if (entries.nextElement().name.contains(UNICODE_REPLACEMENT_CHAR)) {
                    found = true
                    break
                }
            }
            found
        }

        if (!hasMojibake) {
            return utf8ZipFile
        }
        // A failure to close is ignored because the GBK attempt follows regardless.
        runCatching { utf8ZipFile.close() }
        null
    } catch (error: ZipException) {
        // Other ZipExceptions, such as a damaged archive, propagate without a GBK retry.
        if (!error.message.orEmpty().contains("bad entry name", ignoreCase = true)) {
            throw error
        }
        error
    } catch (error: IllegalArgumentException) {
        error
    }

    return try {
        GbkComicZipFile(file)
    } catch (fallbackError: Exception) {
        // Adding the UTF-8 error as suppressed keeps both causes in the thrown exception.
        utf8Failure?.let(fallbackError::addSuppressed)
        throw fallbackError
    }
}

/** Runs [readDirectory] and closes the archive if reading its directory fails. */
private inline fun <T> ZipFile.readDirectoryOrClose(readDirectory: () -> T): T {
    try {
        return readDirectory()
    } catch (error: Throwable) {
        runCatching { close() }.exceptionOrNull()?.let(error::addSuppressed)
        throw error
    }
}

private class GbkComicZipFile(file: File) : ZipFile(file, Charset.forName("GBK")) {
    /**
     * LinkedHashMap keeps directory order, and with duplicate names the later entry wins; if
     * enumeration fails, the archive is closed before the constructor throws.
     */
    private val entriesByName = LinkedHashMap<String, ZipEntry>().also { entriesByName ->
        readDirectoryOrClose {
            val entries = entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                entriesByName[entry.name] = entry
            }
        }
    }

    override fun getEntry(name: String): ZipEntry? {
        return entriesByName[name]
    }
}
