/*
 * Names each labeled text piece of a directory similarity report, from the title down to each
 * pair's names and paths.
 */
package com.example.comiclab.core.organize

enum class DirectorySimilarityReportMessage {
    TITLE,
    GENERATED_AT,
    ROOT_DIRECTORY,
    SIMILARITY_RULE,
    DIRECTORY_COUNT,
    PAIR_COUNT,
    NO_PAIRS,
    PAIR_SIMILARITY,
    NAME_A,
    PATH_A,
    NAME_B,
    PATH_B,
}
