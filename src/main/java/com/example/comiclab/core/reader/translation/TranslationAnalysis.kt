/*
 * One analysed page: its source file, size and orientation, detected text blocks, patches, inpaint
 * count and repair timing.
 */
package com.example.comiclab.core.reader.translation

import java.io.File

data class TranslationAnalysis(
    val source: File,
    val width: Int,
    val height: Int,
    val orientation: Int,
    val blocks: List<TranslationBlock>,
    val patches: List<TranslationPatch>,
    val inpaintCalls: Int = 0,
    val repairTiming: RepairTiming = RepairTiming()
)
