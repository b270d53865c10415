/*
 * Compares a local app version with a release tag by parsing each into a list of integers and
 * walking the segments in order. If either side fails to parse, the result is UNCOMPARABLE;
 * otherwise the first segment that differs decides the result.
 */
package com.example.comiclab.core.update

internal object ReleaseVersionComparator {
    enum class Result {
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        LOCAL_NEWER,
        UNCOMPARABLE
    }

    fun compare(localVersion: String, releaseTag: String): Result {
        val localNumbers = parseVersion(localVersion) ?: return Result.UNCOMPARABLE
        val releaseNumbers = parseVersion(releaseTag) ?: return Result.UNCOMPARABLE

        // Missing segments count as zero, so 1.2 and 1.2.0 are equal; for local 1.2 and tag v1.10,
        // index 1 compares 10 with 2 and gives UPDATE_AVAILABLE.
        val maxSize = maxOf(localNumbers.size, releaseNumbers.size)
        for (index in 0 until maxSize) {
            val localValue = localNumbers.getOrElse(index) { 0 }
            val releaseValue = releaseNumbers.getOrElse(index) { 0 }
            if (releaseValue > localValue) return Result.UPDATE_AVAILABLE
            if (releaseValue < localValue) return Result.LOCAL_NEWER
        }

        return Result.UP_TO_DATE
    }

    // Strips an optional "_Base" suffix and "v" prefix (case-insensitive) before parsing the numeric parts.
    private fun parseVersion(rawVersion: String): List<Int>? {
        val trimmed = rawVersion.trim()
        val withoutSuffix = if (trimmed.endsWith(BASE_RELEASE_SUFFIX, ignoreCase = true)) {
            trimmed.dropLast(BASE_RELEASE_SUFFIX.length)
        } else {
            trimmed
        }
        val version = if (withoutSuffix.startsWith("v", ignoreCase = true)) {
            withoutSuffix.drop(1)
        } else {
            withoutSuffix
        }

        // Empty input, letters or tags such as 1.0-beta, and leading, trailing or doubled dots all
        // fail here.
        if (!VERSION_PATTERN.matches(version)) return null

        return version.split('.')
            .map { segment -> segment.toIntOrNull() ?: return null }
    }

    private val VERSION_PATTERN = Regex("^[0-9]+(?:\\.[0-9]+)*$")
    private const val BASE_RELEASE_SUFFIX = "_Base"
}
