/*
 * Path rules shared by the stores: whether a path lies in a directory, and how a path is rewritten
 * when a file or directory moves. Paths are compared as absolute strings, so "/a/bc" is not inside
 * "/a/b".
 */
package com.example.comiclab.core.store

object BookcaseFolderPaths {
    /**
     * True for the directory itself and for anything below it.
     */
    fun isPathInDirectory(path: String, directoryPath: String): Boolean =
        path == directoryPath || path.startsWith(directoryPath.trimEnd('/') + "/")

    /**
     * Replaces oldPrefix with newPrefix when path equals it or lies under it, so "/a/b/c.cbz" with
     * "/a/b" -> "/x" gives "/x/c.cbz"; any other path is returned unchanged.
     */
    fun remapPath(path: String, oldPrefix: String, newPrefix: String): String = when {
        path == oldPrefix -> newPrefix
        isPathInDirectory(path, oldPrefix) ->
            newPrefix.trimEnd('/') + "/" + path.removePrefix(oldPrefix.trimEnd('/') + "/")
        else -> path
    }
}
