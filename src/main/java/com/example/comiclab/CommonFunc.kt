/*
 * Formats file sizes and dates the same way wherever files are listed.
 */
package com.example.comiclab

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CommonFunc {
    /**
     * Divides by 1024 until the value is under 1024 or TB is reached, with one decimal: 1536 gives
     * "1.5 KB" and 1048576 gives "1.0 MB"; anything under 1024, negatives included, is shown as
     * whole bytes.
     */
    fun formatFileSize(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }

    fun formatDate(millis: Long): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
    }
}
