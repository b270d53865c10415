/*
 * Pairs a text region and its block index with a policy repair window.
 */
package com.example.comiclab.core.reader.translation

import li.joye.yakuyomi.engine.TextRegion

internal data class RepairTask(
    val blockIndex: Int,
    val region: TextRegion,
    val window: TranslationPolicy.Window,
)
