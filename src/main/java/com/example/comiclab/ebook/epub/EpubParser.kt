/*
 * Reads an EPUB archive into an EbookBook: checks the mimetype entry, refuses encrypted content,
 * finds the package document through META-INF/container.xml, then takes the metadata, the
 * manifest as resources, the spine as chapters and the navigation document (or NCX) as the
 * table of contents. Every entry is read with the content limits; each failure is reported as an
 * EpubParseException with its EpubParseError.
 */
package com.example.comiclab.ebook.epub

import android.net.Uri
import com.example.comiclab.ebook.EbookBook
import com.example.comiclab.ebook.EbookChapter
import com.example.comiclab.ebook.EbookContentLimits
import com.example.comiclab.ebook.EbookContentsEntry
import com.example.comiclab.ebook.EbookResource
import com.example.comiclab.ebook.EbookResourceRecord
import com.example.comiclab.ebook.readEbookBytes
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.nio.charset.Charset
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Has no fields, so each call works only on its arguments and the archive it opens.
 */
class EpubParser {
    /**
     * The path is already resolved against the package document; properties are split on single
     * spaces with empty pieces dropped, so "nav  scripted" gives [nav, scripted].
     */
    private class ManifestItem(val path: String, val mediaType: String, val properties: List<String>)

    /**
     * The file check comes first, so a missing path or a folder reports INVALID_FILE rather than
     * INVALID_ARCHIVE.
     */
    fun parse(file: File, limits: EbookContentLimits = EbookContentLimits.forHeap()): ParsedEpub {
        if (!file.isFile) throw EpubParseException(EpubParseError.INVALID_FILE, "Not a file: ${file.name}")
        val zip = try {
            ZipFile(file)
        } catch (error: IOException) {
            throw EpubParseException(EpubParseError.INVALID_ARCHIVE, "Not a ZIP archive: ${file.name}", error)
        }
        /**
         * The archive is closed whether the inner parse returns or throws; the result carries the
         * File, not this ZipFile.
         */
        zip.use { return parse(zip, file, limits) }
    }

    private fun parse(zip: ZipFile, file: File, limits: EbookContentLimits): ParsedEpub {
        // Null here means either no entry or a declared encoding that decodeXml cannot name; trim
        // tolerates a trailing newline.
        val mimetype = readText(zip, "mimetype", limits.maxMetadataBytes)
            ?: throw EpubParseException(EpubParseError.MISSING_MIMETYPE, "No mimetype entry")
        if (mimetype.trim() != "application/epub+zip") {
            throw EpubParseException(EpubParseError.UNSUPPORTED_FORMAT, "Mimetype $mimetype")
        }
        // Without encryption.xml, or when it is not well-formed XML (readXml gives null), no
        // encryption check is made.
        readXml(zip, "META-INF/encryption.xml", limits.maxMetadataBytes)?.let { encryption ->
            // Font obfuscation is allowed; any other encrypted entry makes the book unreadable.
            val methods = elements(encryption.documentElement, "EncryptionMethod").map { it.getAttribute("Algorithm") }
            // any() is false on an empty list, so an encryption.xml with no EncryptionMethod
            // passes.
            if (methods.any { it !in FONT_OBFUSCATION }) {
                throw EpubParseException(EpubParseError.ENCRYPTED, "Encrypted entries")
            }
        }
        val container = readXml(zip, "META-INF/container.xml", limits.maxMetadataBytes)
            ?: throw EpubParseException(EpubParseError.INVALID_CONTAINER, "No readable container.xml")
        // The first rootfile with a non-blank full-path wins; any further renditions are ignored.
        val packagePath = elements(container.documentElement, "rootfile")
            .map { it.getAttribute("full-path") }
            .firstOrNull { it.isNotBlank() }
            ?.let(EpubPath::normalize)
            ?: throw EpubParseException(EpubParseError.INVALID_CONTAINER, "No rootfile in container.xml")
        // The root must have the local name package in any namespace; anything else is
        // INVALID_PACKAGE.
        val opf = readXml(zip, packagePath, limits.maxMetadataBytes)?.documentElement
            ?.takeIf { it.localName == "package" }
            ?: throw EpubParseException(EpubParseError.INVALID_PACKAGE, "No readable package document $packagePath")

        // elements() searches every descendant in any namespace, so the first non-empty title
        // anywhere in the package is taken.
        val title = elements(opf, "title").map { it.textContent.trim() }.firstOrNull { it.isNotEmpty() }
            ?: file.nameWithoutExtension
        // Every non-empty creator is kept in order, e.g. "A", "", "B" gives "A, B"; null when none
        // is left.
        val author = elements(opf, "creator").map { it.textContent.trim() }.filter { it.isNotEmpty() }
            .takeIf { it.isNotEmpty() }?.joinToString(", ")

        // Keeps manifest order for resources; a repeated id keeps its first position but takes the
        // later item, and items whose href does not resolve are skipped.
        val manifest = linkedMapOf<String, ManifestItem>()
        elements(opf, "item").forEach { item ->
            val path = EpubPath.resolve(packagePath, item.getAttribute("href")) ?: return@forEach
            manifest[item.getAttribute("id")] = ManifestItem(
                path,
                item.getAttribute("media-type"),
                item.getAttribute("properties").split(' ').filter { it.isNotEmpty() },
            )
        }
        val resources = manifest.values.map { EbookResource(it.path, it.mediaType) }
        val records = manifest.values.associate { it.path to EbookResourceRecord(it.path) }
        // EPUB 2 names the cover as meta name="cover" whose content is a manifest id.
        val coverId = elements(opf, "meta").firstOrNull { it.getAttribute("name") == "cover" }
            ?.getAttribute("content")
        // The EPUB 3 cover-image property wins over the meta; a null coverId finds nothing, and
        // only image media types are kept.
        val cover = (manifest.values.firstOrNull { "cover-image" in it.properties } ?: manifest[coverId])
            ?.takeIf { it.mediaType.startsWith("image/") }?.path

        // Long so the running total over all chapters cannot overflow; it is handed to
        // checkBookChars after each chapter is added.
        var bookChars = 0L
        val chapters = mutableListOf<EbookChapter>()
        // Spine order; idrefs missing from the manifest and non-HTML items are skipped, as are
        // entries absent from the archive.
        elements(opf, "itemref").mapNotNull { manifest[it.getAttribute("idref")] }
            .filter { it.mediaType == "application/xhtml+xml" || it.mediaType == "text/html" }
            .forEach { item ->
                val html = readText(zip, item.path, limits.maxEntryBytes) ?: return@forEach
                bookChars += html.length
                limits.checkBookChars(bookChars)
                // The index is the list size, so indexes stay contiguous after skips; without a
                // title or h1 to h3 the name comes from the path, e.g. Text/ch01.xhtml gives ch01.
                chapters += EbookChapter(chapters.size, chapterTitle(html) ?: item.path.substringAfterLast('/').substringBeforeLast('.'), html, item.path)
            }
        if (chapters.isEmpty()) throw EpubParseException(EpubParseError.EMPTY_BOOK, "No chapters in the spine")

        // A path listed twice in the spine maps to its last chapter.
        val chapterByPath = chapters.associateBy { it.sourcePath }
        // Each target is resolved against the document that held it; entries that do not land on a
        // spine chapter are dropped.
        val contents = readContents(zip, opf, manifest, limits).mapNotNull { (label, target) ->
            val path = EpubPath.resolve(target.first, target.second) ?: return@mapNotNull null
            val chapter = chapterByPath[path] ?: return@mapNotNull null
            // Only text after the first '#' counts, percent-decoded, e.g. ch1.xhtml#sec%201 gives
            // "sec 1".
            val fragment = target.second.substringAfter('#', "").takeIf { it.isNotEmpty() }?.let(Uri::decode)
            // An empty label takes the chapter's own title.
            EbookContentsEntry(label.ifEmpty { chapter.title }, chapter.index, fragment)
        }
        return ParsedEpub(EbookBook(title, author, chapters, resources, cover, null, contents), records, file)
    }

    /**
     * Returns (label, (document path, href)) pairs from the EPUB 3 navigation document, or from
     * the NCX named by the spine when there is none.
     */
    private fun readContents(
        zip: ZipFile,
        opf: Element,
        manifest: Map<String, ManifestItem>,
        limits: EbookContentLimits,
    ): List<Pair<String, Pair<String, String>>> {
        // A nav document that cannot be read, or has no nav element, falls through to the NCX
        // below.
        manifest.values.firstOrNull { "nav" in it.properties }?.let { nav ->
            val root = readXml(zip, nav.path, limits.maxMetadataBytes)?.documentElement ?: return@let
            val navs = elements(root, "nav")
            // A nav with epub:type toc is preferred; otherwise the first nav of any type is used.
            val toc = navs.firstOrNull { it.getAttributeNS(OPS_NAMESPACE, "type") == "toc" } ?: navs.firstOrNull() ?: return@let
            // Nested links are flattened in document order; links without href are skipped.
            return elements(toc, "a").filter { it.hasAttribute("href") }
                .map { it.textContent.trim() to (nav.path to it.getAttribute("href")) }
        }
        // The spine's toc attribute is "" when absent, which finds no item, so the first item with
        // the NCX media type is used instead.
        val ncx = elements(opf, "spine").firstOrNull()?.getAttribute("toc")?.let(manifest::get)
            ?: manifest.values.firstOrNull { it.mediaType == "application/x-dtbncx+xml" }
            ?: return emptyList()
        val root = readXml(zip, ncx.path, limits.maxMetadataBytes)?.documentElement ?: return emptyList()
        // Nested navPoints appear in document order; a point's own content and text come before
        // those of its children, so firstOrNull picks its own.
        return elements(root, "navPoint").mapNotNull { point ->
            val source = elements(point, "content").firstOrNull()?.getAttribute("src") ?: return@mapNotNull null
            val label = elements(point, "text").firstOrNull()?.textContent?.trim().orEmpty()
            label to (ncx.path to source)
        }
    }

    /**
     * The title element is tried before h1 to h3; inner tags are stripped, e.g. <h1>Part
     * <em>One</em></h1> gives "Part One", and blank results fall through.
     */
    private fun chapterTitle(html: String): String? =
        listOf(Regex("<title[^>]*>(.*?)</title>", RegexOption.DOT_MATCHES_ALL), Regex("<h[1-3][^>]*>(.*?)</h[1-3]>", RegexOption.DOT_MATCHES_ALL))
            .firstNotNullOfOrNull { pattern ->
                pattern.find(html)?.groupValues?.get(1)?.replace(Regex("<[^>]*>"), "")?.trim()?.takeIf { it.isNotEmpty() }
            }

    private fun readText(zip: ZipFile, name: String, maxBytes: Long): String? {
        val entry = zip.getEntry(name) ?: return null
        return zip.getInputStream(entry).use { decodeXml(it.readEbookBytes(maxBytes)) }
    }

    private fun readXml(zip: ZipFile, name: String, maxBytes: Long): Document? {
        val text = readText(zip, name, maxBytes) ?: return null
        // Namespace-aware so localName and the "*" namespace search work.
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        // Wrapped because parsers that do not know this feature throw on setFeature.
        runCatching { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
        return try {
            factory.newDocumentBuilder().apply {
                // A DOCTYPE's external DTD is never fetched.
                setEntityResolver { _, _ -> InputSource(StringReader("")) }
            }.parse(InputSource(StringReader(text)))
        } catch (error: SAXException) {
            // Malformed XML is treated like a missing entry; IOException is not caught and
            // propagates.
            null
        }
    }

    /**
     * Matches prefixed and unprefixed names; only descendants of root are returned, never root
     * itself, and the list holds only elements.
     */
    private fun elements(root: Element, localName: String): List<Element> {
        val nodes = root.getElementsByTagNameNS("*", localName)
        return (0 until nodes.length).map { nodes.item(it) as Element }
    }

    /**
     * Decodes XML bytes by their byte-order mark or XML declaration (UTF-8 when neither names
     * one); null when the declared encoding is unknown.
     */
    fun decodeXml(bytes: ByteArray): String? {
        // Input shorter than the prefix never matches.
        fun startsWith(vararg prefix: Int) = bytes.size >= prefix.size && prefix.indices.all { bytes[it] == prefix[it].toByte() }
        val (charset, offset) = when {
            startsWith(0xEF, 0xBB, 0xBF) -> Charsets.UTF_8 to 3
            // A byte-order mark selects the explicit byte order and the offset skips the mark
            // itself.
            startsWith(0xFE, 0xFF) -> Charsets.UTF_16BE to 2
            startsWith(0xFF, 0xFE) -> Charsets.UTF_16LE to 2
            else -> {
                // ISO-8859-1 maps each byte to one char, so an ASCII declaration reads the same
                // whatever the real encoding; only the first 200 bytes are searched.
                val head = String(bytes, 0, minOf(bytes.size, 200), Charsets.ISO_8859_1)
                val declared = Regex("""^\s*<\?xml[^>]*encoding\s*=\s*["']([A-Za-z0-9._-]+)["']""").find(head)?.groupValues?.get(1)
                (declared?.let { runCatching { Charset.forName(it) }.getOrNull() ?: return null } ?: Charsets.UTF_8) to 0
            }
        }
        // Bytes invalid in the chosen charset become replacement characters rather than an error.
        return String(bytes, offset, bytes.size - offset, charset)
    }

    private companion object {
        /**
         * Namespace of the epub:type attribute read on nav elements.
         */
        const val OPS_NAMESPACE = "http://www.idpf.org/2007/ops"
        /**
         * Algorithm URIs accepted in encryption.xml; an EncryptionMethod without Algorithm yields
         * "", which is not in the set.
         */
        val FONT_OBFUSCATION = setOf("http://www.idpf.org/2008/embedding", "http://ns.adobe.com/pdf/enc#RC")
    }
}
