/*
 * Turns a book into HTML for the reader's WebView: the main document is the contents page (title,
 * author and one link per contents entry), and every chapter gets its own document handed to
 * chapterDocument. Chapter markup is parsed as XML and written back without scripts, forms,
 * embedded frames or event attributes; ids become chapter-N-a-<hex> anchors, in-book links point
 * at those anchors (a bare fragment inside the same chapter, the base URL plus fragment for
 * another), images point at resource URLs under EBOOK_BASE_URL and SVG images are inlined as data
 * URIs through linkedResource. The main document is held to maxHtmlChars and maxHtmlTags.
 */
package com.example.comiclab.ebook.html

import android.net.Uri
import com.example.comiclab.ebook.EbookBook
import com.example.comiclab.ebook.EbookChapter
import com.example.comiclab.ebook.EbookContentLimitException
import com.example.comiclab.ebook.EbookContentsEntry
import com.example.comiclab.ebook.EbookResource
import com.example.comiclab.ebook.epub.EpubPath
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import java.io.StringReader
import java.io.Writer
import java.util.Base64
import javax.xml.parsers.DocumentBuilderFactory

const val EBOOK_CONTENTS_PATH = "contents.html"
const val EBOOK_RESOURCE_PATH = "resource/"

/**
 * Index 3 gives "chapter-3.html".
 */
fun ebookChapterPath(index: Int): String = "chapter-$index.html"

/**
 * "/" is left unencoded so the id keeps its folders, e.g. OEBPS/img/a b.png becomes
 * resource/OEBPS/img/a%20b.png under the base URL.
 */
fun ebookResourceUrl(id: String): String = EBOOK_BASE_URL + EBOOK_RESOURCE_PATH + Uri.encode(id, "/")

class EbookHtmlRenderer {
    // The contents page is written to writer first, then chapterDocument is called once per
    // chapter in order with a function that writes that chapter; the result maps each kept
    // contents entry to its anchor id.
    fun writeChapterDocuments(
        book: EbookBook,
        style: EbookStyle,
        writer: Writer,
        linkedResource: (EbookResource) -> String?,
        chapterDocument: (EbookChapter, (Writer) -> Unit) -> Unit,
        maxHtmlChars: Long,
        maxHtmlTags: Long,
    ): Map<EbookContentsEntry, String> {
        // Without contents each chapter becomes one entry; entries pointing past the chapter list
        // are dropped.
        val entries = book.contents.ifEmpty { book.chapters.map { EbookContentsEntry(it.title, it.index) } }
            .filter { it.chapterIndex in book.chapters.indices }
        // Insertion order keeps the contents page in contents order.
        val anchors = linkedMapOf<EbookContentsEntry, String>()
        entries.forEach { anchors[it] = anchor(it.chapterIndex, it.fragment) }

        val main = StringBuilder()
        main.append(head(book.title, style, book.stylesheet))
        main.append("<h1>").append(escape(book.title)).append("</h1>")
        book.author?.let { main.append("<p class=\"author\">").append(escape(it)).append("</p>") }
        main.append("<nav id=\"contents\"><ol>")
        anchors.forEach { (entry, anchor) ->
            main.append("<li><a href=\"").append(EBOOK_BASE_URL).append('#').append(anchor).append("\">")
                .append(escape(entry.title)).append("</a></li>")
        }
        main.append("</ol></nav></body></html>")
        // Tags are counted as '<' characters; the check runs before writing, so nothing of the
        // main page is written when it is over.
        if (main.length > maxHtmlChars || main.count { it == '<' } > maxHtmlTags) throw EbookContentLimitException()
        writer.write(main.toString())

        // Resources are found by id, and image() looks them up by resolved path, so only resources
        // whose id is their path can match.
        val resources = book.resources.associateBy { it.id }
        // Chapters without a source path can be link targets only through bare fragments.
        val chapterIndexByPath = book.chapters.mapNotNull { chapter -> chapter.sourcePath?.let { it to chapter.index } }.toMap()
        book.chapters.forEach { chapter ->
            chapterDocument(chapter) { out ->
                out.write(head(chapter.title, style, book.stylesheet))
                // chapter-N is the anchor the contents links and chapter navigation point at.
                out.write("<section id=\"${anchor(chapter.index, null)}\">")
                ChapterWriter(chapter, out, resources, chapterIndexByPath, linkedResource).write()
                out.write("</section><nav class=\"chapter-nav\">")
                // The first chapter gets no previous link and the last no next link.
                if (chapter.index > 0) {
                    out.write("<a href=\"$EBOOK_BASE_URL#${anchor(chapter.index - 1, null)}\">${escape(style.previousChapterLabel)}</a>")
                }
                if (chapter.index < book.chapters.lastIndex) {
                    out.write("<a href=\"$EBOOK_BASE_URL#${anchor(chapter.index + 1, null)}\">${escape(style.nextChapterLabel)}</a>")
                }
                out.write("</nav></body></html>")
            }
        }
        return anchors
    }

    // One writer per chapter, streaming straight to out without building the chapter in memory.
    private class ChapterWriter(
        private val chapter: EbookChapter,
        private val out: Writer,
        private val resources: Map<String, EbookResource>,
        private val chapterIndexByPath: Map<String, Int>,
        private val linkedResource: (EbookResource) -> String?,
    ) {
        fun write() {
            // External DTDs are not loaded where the feature is supported, and the resolver
            // answers every entity lookup with empty input.
            val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            runCatching { factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
            val document = try {
                factory.newDocumentBuilder().apply {
                    setEntityResolver { _, _ -> InputSource(StringReader("")) }
                }.parse(InputSource(StringReader(chapter.html)))
            } catch (error: SAXException) {
                // Markup that is not well-formed is shown as its plain text.
                out.write("<p>${escape(chapter.html.replace(Regex("<[^>]*>"), " ").trim())}</p>")
                return
            }
            val root = document.documentElement
            val nodes = root.getElementsByTagNameNS("*", "body")
            // Without a body the root's children are written; the root element itself is not.
            val body = if (nodes.length > 0) nodes.item(0) else root
            writeChildren(body)
        }

        private fun writeChildren(node: Node) {
            var child = node.firstChild
            while (child != null) {
                writeNode(child)
                child = child.nextSibling
            }
        }

        private fun writeNode(node: Node) {
            when (node.nodeType) {
                // Comments and processing instructions match no branch and are dropped.
                Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> out.write(escape(node.nodeValue))
                // Entity references left unexpanded are written through their children.
                Node.ENTITY_REFERENCE_NODE -> writeChildren(node)
                Node.ELEMENT_NODE -> writeElement(node as Element)
            }
        }

        private fun writeElement(element: Element) {
            // localName is null for nodes made without namespace support; lowercasing makes SCRIPT
            // match too, and a dropped element loses its whole subtree.
            val name = (element.localName ?: element.tagName).lowercase()
            if (name in DROPPED_ELEMENTS) return
            out.write("<$name")
            val attributes = element.attributes
            for (i in 0 until attributes.length) {
                val attribute = attributes.item(i)
                val attributeName = attribute.nodeName
                val lower = attributeName.lowercase()
                // Event handlers and namespace declarations are removed; prefixed names such as
                // xlink:href keep their prefix.
                if (lower.startsWith("on") || lower.startsWith("xmlns")) continue
                // A null mapping skips the attribute, e.g. an href to a non-chapter file; id="n1"
                // in chapter 2 becomes chapter-2-a-6e31.
                val value = when {
                    lower == "id" -> anchor(chapter.index, attribute.nodeValue)
                    lower == "href" && name == "a" -> link(attribute.nodeValue)
                    // href on elements other than a, such as SVG image, is treated as an image
                    // reference.
                    lower == "src" || lower == "xlink:href" || lower == "href" -> image(attribute.nodeValue)
                    else -> attribute.nodeValue
                } ?: continue
                out.write(" $attributeName=\"${escape(value)}\"")
            }
            out.write(">")
            // Void elements get no closing tag and any children they hold are not written.
            if (name in VOID_ELEMENTS) return
            writeChildren(element)
            out.write("</$name>")
        }

        private fun link(href: String): String? {
            // "#n1" in chapter 2 gives "#chapter-2-a-6e31"; a bare "#" gives "#chapter-2".
            if (href.startsWith("#")) {
                return "#" + anchor(chapter.index, Uri.decode(href.substring(1)).ifEmpty { null })
            }
            // When there is no source path or resolve gives null the href is kept as written; a
            // resolved path that is not a chapter drops the attribute.
            val path = chapter.sourcePath?.let { EpubPath.resolve(it, href) } ?: return href
            val target = chapterIndexByPath[path] ?: return null
            val fragment = href.substringAfter('#', "").takeIf { it.isNotEmpty() }?.let(Uri::decode)
            val anchor = anchor(target, fragment)
            // Links inside the same chapter stay bare fragments so the page does not reload.
            return if (target == chapter.index) "#$anchor" else "$EBOOK_BASE_URL#$anchor"
        }

        private fun image(reference: String): String? {
            if (reference.startsWith("data:")) return reference
            val path = chapter.sourcePath?.let { EpubPath.resolve(it, reference) } ?: return null
            val resource = resources[path] ?: return null
            // Non-SVG resources load from their resource URL; SVG is inlined, and nothing is
            // written when linkedResource gives null.
            if (resource.mediaType != "image/svg+xml") return ebookResourceUrl(resource.id)
            val svg = linkedResource(resource) ?: return null
            return "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.toByteArray())
        }
    }

    private companion object {
        val DROPPED_ELEMENTS = setOf(
            "script", "style", "link", "meta", "base", "iframe", "frame", "frameset", "object",
            "embed", "applet", "form", "input", "button", "select", "textarea", "noscript",
        )
        val VOID_ELEMENTS = setOf("br", "hr", "img", "wbr", "col", "area", "source")

        /**
         * The fragment's UTF-8 bytes in hex, so any fragment becomes a valid id and distinct
         * fragments stay distinct, e.g. "é" gives chapter-1-a-c3a9.
         */
        fun anchor(chapterIndex: Int, fragment: String?): String =
            if (fragment == null) "chapter-$chapterIndex"
            else "chapter-$chapterIndex-a-" + fragment.toByteArray().joinToString("") { "%02x".format(it) }

        fun head(title: String, style: EbookStyle, stylesheet: String?): String = buildString {
            append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
            append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
            append("<title>").append(escape(title)).append("</title><style>")
            append("html,body{background:${style.backgroundColor};color:${style.foregroundColor};}")
            append("body{margin:0 auto;padding:1em;max-width:48em;overflow-wrap:break-word;")
            // fontScale 1.25 gives 125%.
            append("font-size:${Math.round(style.fontScale * 100)}%;line-height:${style.lineHeight};}")
            append("a{color:inherit;}img,svg{max-width:100%;height:auto;}")
            append("nav.chapter-nav{display:flex;justify-content:space-between;margin:2em 0;}")
            append("</style>")
            // "</" is rewritten so the book stylesheet cannot close the style element early.
            stylesheet?.let { append("<style>").append(it.replace("</", "<\\/")).append("</style>") }
            append("</head><body>")
        }

        /**
         * Quotes are escaped too, because this also fills attribute values in ChapterWriter.
         */
        fun escape(text: String): String = buildString(text.length) {
            text.forEach { c ->
                when (c) {
                    '&' -> append("&amp;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '"' -> append("&quot;")
                    else -> append(c)
                }
            }
        }
    }
}
