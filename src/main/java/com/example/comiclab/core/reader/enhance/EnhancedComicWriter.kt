/*
 * Writes a ZIP of rendered pages, with one STORED entry per source entry in list order. For each
 * entry it calls render to obtain a file and reads it once to compute its CRC-32. It then declares
 * the entry with that checksum and size, copies the bytes in a second pass, deletes the rendered
 * file and reports progress. The cancel flag is checked before every buffer read, so cancellation
 * takes effect within one 128 KiB chunk. Any exception removes the partly written archive.
 */
package com.example.comiclab.core.reader.enhance

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal object EnhancedComicWriter {
    @Throws(IOException::class)
    fun write(
        output: File,
        entries: List<String>,
        cancelled: AtomicBoolean,
        render: (index: Int, sourceEntry: String) -> File,
        onPage: (completed: Int, pageCount: Int) -> Unit,
        outputEntryName: (index: Int, sourceEntry: String, rendered: File) -> String = { index, _, _ ->
            String.format(Locale.ROOT, "%06d.png", index + 1)
        },
    ) {
        // An existing output file is never overwritten, and an empty entry list is rejected rather
        // than producing an empty archive.
        require(entries.isNotEmpty() && !output.exists())
        try {
            checkCancelled(cancelled)
            // A 256 KiB write buffer sits between the zip stream and the file.
            ZipOutputStream(output.outputStream().buffered(262144)).use { zip ->
                entries.forEachIndexed { index, sourceEntry ->
                    checkCancelled(cancelled)
                    val rendered = render(index, sourceEntry)
                    try {
                        checkCancelled(cancelled)
                        // Entries are stored uncompressed, so the CRC has to be known before writing.
                        val crc = CRC32()
                        rendered.inputStream().buffered(8192).use { input ->
                            val buffer = ByteArray(131072)
                            while (true) {
                                checkCancelled(cancelled)
                                val count = input.read(buffer)
                                if (count < 0) break
                                crc.update(buffer, 0, count)
                            }
                        }
                        // With the default naming, index 0 becomes 000001.png and index 41 becomes
                        // 000042.png, whatever the source entry was called.
                        zip.putNextEntry(ZipEntry(outputEntryName(index, sourceEntry, rendered)).apply {
                            method = ZipEntry.STORED
                            // For STORED entries ZipOutputStream needs size and compressed size
                            // set before data is written, and they are equal because nothing is
                            // compressed.
                            size = rendered.length()
                            compressedSize = size
                            this.crc = crc.value
                        })
                        // The second read copies the same bytes; the file must not change between
                        // passes, or the size and CRC declared above will not match.
                        rendered.inputStream().buffered(8192).use { input ->
                            val buffer = ByteArray(131072)
                            while (true) {
                                checkCancelled(cancelled)
                                val count = input.read(buffer)
                                if (count < 0) break
                                zip.write(buffer, 0, count)
                            }
                        }
                        zip.closeEntry()
                    } finally {
                        // The writer owns each file render returns and deletes it even when
                        // checksumming or copying fails.
                        rendered.delete()
                    }
                    // The completed count is 1-based, so the first entry reports (1,
                    // entries.size).
                    onPage(index + 1, entries.size)
                }
                checkCancelled(cancelled)
            }
        } catch (throwable: Throwable) {
            output.delete()
            throw throwable
        }
    }

    private fun checkCancelled(cancelled: AtomicBoolean) {
        if (cancelled.get()) throw CancellationException()
    }
}
