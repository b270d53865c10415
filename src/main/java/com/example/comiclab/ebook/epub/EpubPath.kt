/*
 * Maps href references inside an EPUB to archive-relative entry paths. It strips the fragment and
 * query, decodes the rest, joins it to the referring file's directory and collapses dot segments.
 * Null means the reference is unusable: blank, external, or climbing above the archive root.
 */
package com.example.comiclab.ebook.epub

import android.net.Uri

object EpubPath {
    fun resolve(baseFile: String, reference: String): String? {
        val cleanReference = reference.trim()
            .substringBefore('#')
            .substringBefore('?')
        if (cleanReference.isBlank() || isExternalReference(cleanReference)) return null

        // Decoding after cutting at # and ? keeps an encoded %23 or %3F inside the file name.
        val decoded = Uri.decode(cleanReference).replace('\\', '/')
        val joined = if (decoded.startsWith('/')) {
            decoded.removePrefix("/")
        } else {
            val baseDirectory = baseFile.substringBeforeLast('/', "")
            if (baseDirectory.isBlank()) decoded else "$baseDirectory/$decoded"
        }
        // For example, base OEBPS/text/ch1.xhtml with ../img/a.png becomes OEBPS/img/a.png.
        return normalizeDecoded(joined)
    }

    fun normalize(path: String): String? {
        return normalizeDecoded(Uri.decode(path))
    }

    private fun normalizeDecoded(path: String): String? {
        val segments = ArrayDeque<String>()
        path.replace('\\', '/').split('/').forEach { segment ->
            when (segment) {
                "", "." -> Unit
                ".." -> if (segments.isEmpty()) return null else segments.removeLast()
                else -> segments.addLast(segment)
            }
        }
        return segments.joinToString("/").takeIf { it.isNotEmpty() }
    }

    private fun isExternalReference(reference: String): Boolean {
        return reference.startsWith("//") || Regex("^[A-Za-z][A-Za-z0-9+.-]*:").containsMatchIn(reference)
    }
}
