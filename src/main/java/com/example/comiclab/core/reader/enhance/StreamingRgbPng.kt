/*
 * Encodes a raw RGB file (3 bytes per pixel, rows top to bottom) into an 8-bit truecolour PNG
 * without holding the image in memory. Each row is read, prefixed with the Sub filter, fed to one
 * Deflater and flushed out as IDAT chunks of at most 64 KiB. onRow runs once per encoded row, so a
 * caller can report progress or stop the encode by throwing. A failed encode deletes the output.
 */
package com.example.comiclab.core.reader.enhance

import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.Deflater

internal object StreamingRgbPng {
    private val SIGNATURE = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
    private const val CHUNK_BYTES = 65536

    @Throws(IOException::class)
    fun write(rgb: File, output: File, width: Int, height: Int, onRow: () -> Unit) {
        require(width > 0 && height > 0)
        val rowBytes = width * 3
        require(rgb.length() >= rowBytes.toLong() * height) { "Raw image is shorter than its size" }
        try {
            DataOutputStream(output.outputStream().buffered(262144)).use { out ->
                out.write(SIGNATURE)
                val header = ByteBuffer.allocate(13)
                    .putInt(width).putInt(height)
                    .put(8).put(2).put(0).put(0).put(0)
                    .array()
                writeChunk(out, "IHDR", header, header.size)
                val deflater = Deflater(6)
                val compressed = ByteArray(CHUNK_BYTES)
                try {
                    rgb.inputStream().buffered(262144).use { input ->
                        val row = ByteArray(rowBytes)
                        val filtered = ByteArray(rowBytes + 1)
                        repeat(height) {
                            var read = 0
                            while (read < rowBytes) {
                                val count = input.read(row, read, rowBytes - read)
                                if (count < 0) throw IOException("Raw image ended early")
                                read += count
                            }
                            // Sub filter: each byte minus the same channel of the pixel to its left.
                            filtered[0] = 1
                            for (i in 0 until rowBytes) {
                                val left = if (i >= 3) row[i - 3].toInt() else 0
                                filtered[i + 1] = (row[i].toInt() - left).toByte()
                            }
                            deflater.setInput(filtered)
                            while (!deflater.needsInput()) {
                                val count = deflater.deflate(compressed)
                                if (count > 0) writeChunk(out, "IDAT", compressed, count)
                            }
                            onRow()
                        }
                    }
                    deflater.finish()
                    while (!deflater.finished()) {
                        val count = deflater.deflate(compressed)
                        if (count > 0) writeChunk(out, "IDAT", compressed, count)
                    }
                } finally {
                    deflater.end()
                }
                writeChunk(out, "IEND", ByteArray(0), 0)
            }
        } catch (throwable: Throwable) {
            output.delete()
            throw throwable
        }
    }

    private fun writeChunk(out: DataOutputStream, type: String, data: ByteArray, length: Int) {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        val crc = CRC32().apply {
            update(typeBytes)
            update(data, 0, length)
        }
        out.writeInt(length)
        out.write(typeBytes)
        out.write(data, 0, length)
        out.writeInt(crc.value.toInt())
    }
}
