/*
 * Formats one PDF page render as a single key=value log line: one-based page, position, render
 * kind, the wait for the renderer gate and the render time in milliseconds, and the bitmap size.
 */
package com.example.comiclab.core.diagnostics

import java.util.Locale

fun formatPdfPageRenderTiming(
  position: Int,
  kind: String,
  gateWaitNanos: Long,
  renderNanos: Long,
  width: Int,
  height: Int,
): String =
  "event=page_render page=${position + 1} position=$position kind=$kind " +
    "gateWaitMs=${String.format(Locale.ROOT, "%.1f", gateWaitNanos / 1_000_000.0)} " +
    "renderMs=${String.format(Locale.ROOT, "%.1f", renderNanos / 1_000_000.0)} " +
    "target=${width}x$height"
