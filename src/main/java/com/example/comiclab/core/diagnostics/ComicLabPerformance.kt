/*
 * Provides timing helpers that pick a usable start timestamp and format a finished event as a
 * single key=value line with whole elapsed milliseconds.
 */
package com.example.comiclab.core.diagnostics

/**
 * Lightweight timing diagnostics shared by performance-sensitive paths.
 */
internal object ComicLabPerformance {
    private const val TAG = "ComicLabPerf"
    private const val NANOS_PER_MILLISECOND = 1_000_000L
    private const val MAX_TRACE_SECTION_NAME_LENGTH = 127

    /**
     * Returns the first positive value: for upstream 0 and fallback 500 the result is 500, and it
     * is null if neither is positive.
     */
    internal fun resolveStartedAtNanos(
        upstreamStartedAtNanos: Long?,
        fallbackStartedAtNanos: Long?,
    ): Long? = upstreamStartedAtNanos?.takeIf { it > 0L }
        ?: fallbackStartedAtNanos?.takeIf { it > 0L }

    inline fun <T> trace(sectionName: String, block: () -> T): T {
        return block()
    }

    fun nowNanos(): Long? = null

    fun record(
        event: String,
        startedAtNanos: Long?,
        fields: String = "",
    ) {
    }

    internal fun formatEvent(
        event: String,
        startedAtNanos: Long,
        finishedAtNanos: Long,
        fields: String,
    ): String {
        // Negative spans clamp to zero and integer division truncates, so going from 1_000_000 to
        // 3_500_000 ns gives 2.
        val elapsedMs = (finishedAtNanos - startedAtNanos)
            .coerceAtLeast(0L) / NANOS_PER_MILLISECOND
        return buildString {
            append("event=")
            append(event)
            append(" elapsedMs=")
            append(elapsedMs)
            if (fields.isNotBlank()) {
                append(' ')
                // Line breaks become spaces, so each event stays on one line.
                append(fields.trim().replace('\n', ' ').replace('\r', ' '))
            }
        }
    }
}
