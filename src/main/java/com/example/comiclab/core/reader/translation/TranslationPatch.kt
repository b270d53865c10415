/*
 * Pairs a file with an integer left, top, width and height.
 */
package com.example.comiclab.core.reader.translation

import java.io.File

data class TranslationPatch(
    val file: File,
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)
