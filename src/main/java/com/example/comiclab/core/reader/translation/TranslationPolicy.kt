/*
 * Checks settings and replies for a chat-completions translation service and computes text layout
 * and page tiling. endpoint normalises the configured base URL. parseResponse unwraps one
 * completion reply and hands its text to parseTranslations, which returns one cleaned string per
 * numbered block. verticalColumns splits glyphs into balanced vertical columns, and windows tiles
 * a page region into fixed cores, each wrapped in a larger window clamped to the page.
 */
package com.example.comiclab.core.reader.translation

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object TranslationPolicy {
    fun endpoint(address: String): String {
        val uri = URI(address.trim())
        val scheme = uri.scheme.orEmpty().lowercase(Locale.ROOT)
        require(scheme == "https" && !uri.host.isNullOrBlank() &&
            uri.userInfo == null && uri.query == null && uri.fragment == null) {
            "Use an HTTPS API base URL without credentials, query or fragment"
        }
        // The scheme is rebuilt as lowercase https, trailing slashes are dropped and the
        // completions path is appended once: a base ending "/v1/" becomes one ending
        // "/v1/chat/completions", and one already ending that way stays as is.
        val value = "https:${uri.toASCIIString().substringAfter(':').trimEnd('/')}"
        return if (value.endsWith("/chat/completions")) value else "$value/chat/completions"
    }

    fun parseTranslations(raw: String, count: Int): List<String> {
        // A surrounding Markdown code fence, with or without a json tag, is stripped before
        // parsing.
        val text = raw.trim().removePrefix("```json").removePrefix("```")
            .removeSuffix("```").trim()
        val array = try {
            // Accepts either an object holding a translations array or a bare array; any parse
            // failure becomes IllegalArgumentException.
            if (text.startsWith("{")) JSONObject(text).getJSONArray("translations")
            else JSONArray(text)
        } catch (e: Exception) { throw IllegalArgumentException("Invalid translation JSON") }
        require(array.length() == count) { "Missing translation blocks" }
        val values = arrayOfNulls<String>(count)
        for (position in 0 until count) {
            val item = array.getJSONObject(position)
            val number = item.get("id") as? Number
            require(number != null) { "Invalid translation id" }
            val value = number.toDouble()
            require(!value.isInfinite() && !value.isNaN() && value == number.toInt().toDouble()) {
                "Invalid translation id"
            }
            // Ids are 1-based, integral and each used once, so results come out in id order
            // whatever the array order: items with ids 2 then 1 yield the id-1 text first.
            val id = number.toInt() - 1
            val blockText = item.get("text") as? String ?: throw IllegalArgumentException("Invalid translation text")
            val cleaned = blockText.trim()
            require(id in 0 until count && values[id] == null && cleaned.isNotBlank() &&
                cleaned.length <= 6_000) { "Invalid translation block" }
            values[id] = cleaned
        }
        return values.map { requireNotNull(it) }
    }

    fun parseResponse(raw: String, count: Int): List<String> {
        val choices = JSONObject(raw).getJSONArray("choices")
        val choice = choices.getJSONObject(0)
        // Only the first choice is read. A missing finish_reason defaults to stop, and blank or
        // the literal text null also pass, while any other reason fails.
        val finish = choice.optString("finish_reason", "stop")
        require(finish == "stop" || finish.isBlank() || finish == "null") {
            "Incomplete AI response"
        }
        val message = choice.getJSONObject("message")
        require(message.isNull("refusal") || message.optString("refusal").isBlank()) {
            "AI refused translation"
        }
        val content = message.get("content")
        // Content may be a plain string or an array of parts; every part must have type text, and
        // the part texts are joined in order with no separator.
        val text = when (content) {
            is String -> content
            is JSONArray -> buildString {
                for (index in 0 until content.length()) {
                    val item = content.getJSONObject(index)
                    require(item.optString("type") == "text") { "Unsupported AI content" }
                    append(item.get("text") as? String ?: throw IllegalArgumentException("Invalid AI text"))
                }
            }
            else -> throw IllegalArgumentException("Missing AI text")
        }
        return parseTranslations(text, count)
    }

    private const val OPENING_PUNCTUATION = "（《「『【〔〈“‘"
    private const val CLOSING_PUNCTUATION = "，。、：；？！,.!?;:）》」』】〕〉”’…"

    fun verticalColumns(glyphs: List<String>, maxRows: Int): List<List<String>> {
        require(maxRows > 0)
        // The column count is the ceiling of glyphs over maxRows, and each column targets an even
        // share of what remains: 10 plain glyphs at maxRows 4 give columns of 4, 3 and 3.
        val columnCount = (glyphs.size + maxRows - 1) / maxRows
        val columns = mutableListOf<List<String>>()
        var start = 0
        while (start < glyphs.size) {
            val remainingColumns = maxOf(1, columnCount - columns.size)
            val target = (glyphs.size - start + remainingColumns - 1) / remainingColumns
            val limit = minOf(glyphs.size, start + maxRows)
            var endExclusive = minOf(limit, start + target)
            // Pull trailing closing punctuation into the column, up to the row limit.
            while (endExclusive < limit &&
                CLOSING_PUNCTUATION.contains(glyphs[endExclusive])
            ) endExclusive++
            if (endExclusive < glyphs.size && CLOSING_PUNCTUATION.contains(glyphs[endExclusive])) {
                // Reached when the row limit ends a column with closing punctuation still next;
                // the column then ends earlier, so the glyph before it moves on with the
                // punctuation: [A, B, ，] at maxRows 2 gives [A] and then [B, ，].
                while (endExclusive > start + 1 &&
                    CLOSING_PUNCTUATION.contains(glyphs[endExclusive])
                ) endExclusive--
            }
            // Opening punctuation at a column's end moves to the next column, unless it is that
            // column's only glyph.
            while (endExclusive > start + 1 &&
                OPENING_PUNCTUATION.contains(glyphs[endExclusive - 1])
            ) endExclusive--
            endExclusive = endExclusive.coerceAtLeast(start + 1)
            columns += glyphs.subList(start, endExclusive)
            start = endExclusive
        }
        return columns
    }

    fun stripHeight(width: Int) = if (width > 8192) 64 else 128

    data class Window(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int,
        val coreLeft: Int,
        val coreTop: Int,
        val coreRight: Int,
        val coreBottom: Int,
    ) {
        val width get() = right - left
        val height get() = bottom - top
    }

    fun windows(
        width: Int,
        height: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ): List<Window> {
        require(width > 0 && height > 0 && left in 0 until right && right <= width &&
            top in 0 until bottom && bottom <= height)
        val result = mutableListOf<Window>()
        // The region is cut into 320 pixel cores, with the last row and column possibly shorter.
        // Each core gets a 512 window centred on it and shifted to stay inside the page: at width
        // 1000, core 0-320 gets window 0-512 and core 640-960 gets 488-1000, while a page under
        // 512 wide gives windows of its full width.
        for (coreTop in top until bottom step 320) {
            val coreBottom = minOf(coreTop + 320, bottom)
            for (coreLeft in left until right step 320) {
                val coreRight = minOf(coreLeft + 320, right)
                val windowLeft = ((coreLeft + coreRight - 512) / 2)
                    .coerceIn(0, maxOf(0, width - 512))
                val windowTop = ((coreTop + coreBottom - 512) / 2)
                    .coerceIn(0, maxOf(0, height - 512))
                result += Window(
                    windowLeft, windowTop,
                    minOf(width, windowLeft + 512), minOf(height, windowTop + 512),
                    coreLeft, coreTop, coreRight, coreBottom,
                )
            }
        }
        return result
    }
}
