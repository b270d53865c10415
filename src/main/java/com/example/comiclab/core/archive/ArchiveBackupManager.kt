/*
 * Builds the path of a hidden backup folder that sits beside the given archive, in the archive's
 * parent directory.
 */
package com.example.comiclab.core.archive

import java.io.File

object ArchiveBackupManager {
    private const val DELETE_BACKUP_DIR_NAME = ".ComicLabBackups"

    fun backupDirectory(file: File): File =
        File(file.parentFile, DELETE_BACKUP_DIR_NAME)
}
