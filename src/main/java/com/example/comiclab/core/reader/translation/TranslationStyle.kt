/*
 * How translated text is drawn: the font family name (null = the default typeface) and a size
 * scale that render clamps to 0.5..1.
 */
package com.example.comiclab.core.reader.translation

class TranslationStyle(
    val font: String? = null,
    val scale: Float = 1f,
)
