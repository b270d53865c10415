/*
 * Keeps the reader's last checkpoint (file, page position, offset and when it was taken) in its
 * own preferences file, so that a start after a crash can tell where reading stopped.
 */
package com.example.comiclab.core.diagnostics

import android.content.Context
import com.example.comiclab.core.store.PrefsGateway
import java.io.File

object CrashLogManager {
  private const val PREFS = "crash_log"
  private const val KEY_READER_FILE = "reader_checkpoint_file"
  private const val KEY_READER_POSITION = "reader_checkpoint_position"
  private const val KEY_READER_OFFSET = "reader_checkpoint_offset"
  private const val KEY_READER_SAVED_AT = "reader_checkpoint_saved_at"

  /**
   * Written with commit when [forceCommit] is set (the caller is already off the main thread),
   * with apply otherwise; returns whether the write went through.
   */
  fun recordReaderCheckpoint(
    context: Context,
    file: File,
    position: Int,
    offset: Int,
    forceCommit: Boolean,
  ): Boolean {
    val editor = PrefsGateway.open(context, PREFS).edit()
      .putString(KEY_READER_FILE, file.absolutePath)
      .putInt(KEY_READER_POSITION, position)
      .putInt(KEY_READER_OFFSET, offset)
      .putLong(KEY_READER_SAVED_AT, System.currentTimeMillis())
    if (forceCommit) return editor.commit()
    editor.apply()
    return true
  }
}
