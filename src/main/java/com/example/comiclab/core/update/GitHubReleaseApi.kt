/*
 * Fetches the latest release of one fixed repository from the GitHub REST API and returns its tag
 * name. fetchLatestReleaseTag makes a GET request with timeouts and JSON headers, turns any
 * non-2xx status into an IOException, reads the whole body and passes it to parseLatestReleaseTag,
 * which can also parse a body obtained elsewhere.
 */
package com.example.comiclab.core.update

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

internal object GitHubReleaseApi {
    private const val LATEST_RELEASE_API_URL =
        "https://api.github.com/repos/sample-owner/ComicLab/releases/latest"
    private const val CONNECTION_TIMEOUT_MILLIS = 10_000
    private const val READ_TIMEOUT_MILLIS = 10_000
    private const val USER_AGENT = "ComicLab-Android"

    @Throws(IOException::class, JSONException::class)
    fun fetchLatestReleaseTag(): String {
        val connection = URL(LATEST_RELEASE_API_URL).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = CONNECTION_TIMEOUT_MILLIS
        connection.readTimeout = READ_TIMEOUT_MILLIS
        connection.setRequestProperty("Accept", "application/vnd.github+json")
        connection.setRequestProperty("User-Agent", USER_AGENT)

        try {
            val responseCode = connection.responseCode
            // A status such as 404 or 403 fails here before the body is read, so callers get one
            // exception type for both HTTP and network failures.
            if (responseCode !in 200..299) {
                throw IOException("GitHub Release API returned HTTP $responseCode")
            }

            val body = connection.inputStream.bufferedReader().use { reader -> reader.readText() }
            return parseLatestReleaseTag(body)
        } finally {
            // Runs on success and on every exception, including parse failures.
            connection.disconnect()
        }
    }

    @Throws(JSONException::class)
    fun parseLatestReleaseTag(responseBody: String): String {
        val tagName = JSONObject(responseBody).optString("tag_name").trim()
        // A missing or blank tag_name leaves an empty string, so require throws
        // IllegalArgumentException and callers must handle that as well as JSONException.
        require(tagName.isNotEmpty()) { "GitHub Release response has no tag_name" }
        return tagName
    }
}
