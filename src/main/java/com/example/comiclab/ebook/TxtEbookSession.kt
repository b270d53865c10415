/*
 * A plain-text book: the file is decoded (UTF-8 or UTF-16 by byte-order mark, UTF-8 when the text
 * is valid UTF-8, GB18030 otherwise) within the book character limit and split into chapters at
 * heading lines such as "Chapter 3" or "第三章"; text without headings is split into parts of at
 * most TEXT_PART_CHARS characters at line ends. Each chapter's HTML is one paragraph per line.
 */
package com.example.comiclab.ebook

import com.example.comiclab.ebook.epub.EpubParseError
import com.example.comiclab.ebook.epub.EpubParseException
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

internal class TxtEbookSession private constructor(override var book: EbookBook) : EbookSession {
    override fun openResource(id: String): InputStream? = null

    override fun releaseChapterContent() {
        book = book.copy(chapters = book.chapters.map { it.copy(html = "") })
    }

    override fun close() = Unit

    companion object {
        private const val TEXT_PART_CHARS = 100_000
        private val HEADING = Regex(
            """^\s*(第[0-9０-９零〇一二三四五六七八九十百千万两]+[章回节卷].{0,40}|(chapter|part)\s+[0-9ivxlc]+\b.{0,60})\s*$""",
            RegexOption.IGNORE_CASE,
        )

        fun open(file: File, limits: EbookContentLimits): TxtEbookSession {
            val head = ByteArray(64 * 1024)
            val headSize = file.inputStream().use { it.read(head) }.coerceAtLeast(0)
            val text = file.reader(charsetOf(head, headSize)).use { it.readEbookText(limits.maxBookChars) }
                .removePrefix("\uFEFF")
            if (text.isBlank()) throw EpubParseException(EpubParseError.EMPTY_BOOK, "Empty text ${file.name}")
            val parts = mutableListOf<Pair<String?, MutableList<String>>>(null to mutableListOf())
            var partChars = 0
            text.lineSequence().forEach { line ->
                if (HEADING.matches(line)) {
                    parts += line.trim() to mutableListOf()
                    partChars = 0
                } else if (partChars + line.length > TEXT_PART_CHARS && parts.last().second.isNotEmpty()) {
                    parts += null to mutableListOf(line)
                    partChars = line.length
                } else {
                    parts.last().second += line
                    partChars += line.length
                }
            }
            val chapters = parts.filter { (heading, lines) -> heading != null || lines.any { it.isNotBlank() } }
                .mapIndexed { index, (heading, lines) ->
                    val title = heading ?: if (parts.size == 1) file.nameWithoutExtension else "${file.nameWithoutExtension} ${index + 1}"
                    val html = buildString {
                        append("<body>")
                        heading?.let { append("<h2>").append(escapeText(it)).append("</h2>") }
                        lines.filter { it.isNotBlank() }.forEach { append("<p>").append(escapeText(it.trim())).append("</p>") }
                        append("</body>")
                    }
                    EbookChapter(index, title, html)
                }
            return TxtEbookSession(EbookBook(file.nameWithoutExtension, null, chapters, emptyList()))
        }

        private fun charsetOf(head: ByteArray, size: Int): Charset {
            fun startsWith(vararg prefix: Int) = size >= prefix.size && prefix.indices.all { head[it] == prefix[it].toByte() }
            if (startsWith(0xFE, 0xFF) || startsWith(0xFF, 0xFE)) return Charsets.UTF_16
            if (startsWith(0xEF, 0xBB, 0xBF)) return Charsets.UTF_8
            // The sample may end inside a character, so the decoder is not told the input ended.
            val result = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(head, 0, size), CharBuffer.allocate(size + 1), false)
            return if (result.isError) Charset.forName("GB18030") else Charsets.UTF_8
        }

        /**
         * Escapes markup characters and drops control characters XML cannot hold.
         */
        private fun escapeText(text: String): String = buildString(text.length) {
            text.forEach { c ->
                when {
                    c == '&' -> append("&amp;")
                    c == '<' -> append("&lt;")
                    c == '>' -> append("&gt;")
                    c < ' ' && c != '\t' -> Unit
                    else -> append(c)
                }
            }
        }
    }
}
