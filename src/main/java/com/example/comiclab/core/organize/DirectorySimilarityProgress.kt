/*
 * Holds the stage and the completed and total counts reported during directory-name comparison.
 */
package com.example.comiclab.core.organize

data class DirectorySimilarityProgress(
    val stage: Stage,
    val completed: Int = 0,
    val total: Int = 0
) {
    enum class Stage {
        SCANNING_DIRECTORIES,
        COMPARING_DIRECTORY_NAMES
    }
}
