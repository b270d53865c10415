/*
 * One row of the local file list: a file or folder, or the leading ".." row, with the folder's
 * child count once it is known.
 */
package com.example.comiclab.ui.browser.model

import java.io.File

data class FileItem(
    val file: File? = null,
    val isParent: Boolean = false,
    val childCount: Int? = null
)
