/*
 * Pairs a detected text region with its editable text and a background-darkness flag.
 */
package com.example.comiclab.core.reader.translation

import li.joye.yakuyomi.engine.TextRegion

data class TranslationBlock(
    val region: TextRegion,
    var text: String,
    var darkBackground: Boolean = false,
)
