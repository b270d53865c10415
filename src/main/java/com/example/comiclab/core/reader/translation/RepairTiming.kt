/*
 * Records the duration of each repair stage in nanoseconds; every stage defaults to zero.
 */
package com.example.comiclab.core.reader.translation

data class RepairTiming(
    val setupNanos: Long = 0L,
    val inputNanos: Long = 0L,
    val inferenceNanos: Long = 0L,
    val outputNanos: Long = 0L,
    val patchNanos: Long = 0L,
)
