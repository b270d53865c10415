/*
 * Reads a stored string holding a JSON array of objects and decodes each element with the caller's
 * function, failing as a whole on malformed data; a helper pulls a required non-blank path from a
 * decoded object.
 */
package com.example.comiclab.core.store

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

// Returns an empty list when nothing is stored and null when the stored value cannot be parsed.
fun <T> readStoredCollection(
    context: Context,
    preferencesName: String,
    key: String,
    decode: (JSONObject) -> T,
): List<T>? {
    return try {
        val rawValue = PrefsGateway.open(context, preferencesName)
            .getString(key, null) ?: return emptyList()
        val tokener = JSONTokener(rawValue)
        val document = tokener.nextValue() as? JSONArray
            ?: error("Expected an array")
        if (tokener.nextClean() != '\u0000') {
            error("Unexpected trailing content")
        }
        // getJSONObject throws on any non-object element, so one bad element fails the whole read.
        MutableList(document.length()) { index ->
            decode(document.getJSONObject(index))
        }
    } catch (e: Exception) {
        Log.e(
            "StoredCollection",
            "Cannot read $preferencesName/$key; data preserved (${e.javaClass.simpleName})",
        )
        null
    }
}

/**
 * A missing key throws from get; a non-string or blank value also fails.
 */
fun JSONObject.storedPath(): String =
    (get("path") as? String)?.takeIf { path ->
        path.isNotBlank()
    } ?: error("Invalid stored path")
