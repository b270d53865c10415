/*
 * Carries inpainted pixels with nanosecond timings for input, inference and output stages.
 */
package com.example.comiclab.core.reader.translation

internal data class InpaintResult(
    val pixels: IntArray,
    val inputNanos: Long,
    val inferenceNanos: Long,
    val outputNanos: Long,
)
