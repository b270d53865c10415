/*
 * Persists NAS share profiles, the active share id, an enabled flag and a download path in one
 * preferences file, and every public read and write of that file takes the same lock. All profiles
 * are stored as a single JSON array string: load parses it, and persist rewrites it whole. Because
 * of that, save and delete each run as load, modify, persist while holding the lock. Passwords are
 * stored only as NasPasswordCipher output, and save decides whether to encrypt a new one, keep the
 * old one or drop it.
 */
package com.example.comiclab.core.nas

import android.content.Context
import com.example.comiclab.core.store.PrefsGateway
import org.json.JSONArray
import org.json.JSONObject

/** Owns durable NAS share connection settings behind one repository lock. */
object NasShareStore {
    private const val PREFERENCES_NAME = "nas_share_settings"

    private const val KEY_SHARES = "shares_json"

    private const val KEY_ACTIVE_SHARE_ID = "active_share_id"

    private const val KEY_NAS_ENABLED = "nas_enabled"

    /**
     * Stores the NAS download path.
     */
    private const val KEY_DOWNLOAD_PATH = "download_path"

    /**
     * Shared by every read-modify-write below. Kotlin's synchronized is reentrant, so
     * setActiveShare and delete can call load and activeShareId while already holding it.
     */
    private val lock = Any()

    /**
     * Whether the NAS module is enabled.
     */
    fun isNasEnabled(context: Context): Boolean {
        synchronized(lock) {
            return PrefsGateway.open(context, PREFERENCES_NAME)
                .getBoolean(KEY_NAS_ENABLED, false)
        }
    }

    fun setNasEnabled(context: Context, enabled: Boolean) {
        synchronized(lock) {
            // Uses apply, so unlike the other setters, no success result is checked here.
            PrefsGateway.open(context, PREFERENCES_NAME).edit()
                .putBoolean(KEY_NAS_ENABLED, enabled)
                .apply()
        }
    }

    const val DEFAULT_DOWNLOAD_PATH = "Download/ComicLab/NAS"

    fun downloadPath(context: Context): String {
        synchronized(lock) {
            val prefs = PrefsGateway.open(context, PREFERENCES_NAME)
            // A stored empty or blank string falls back to the default, just as a missing key
            // does.
            return prefs.getString(KEY_DOWNLOAD_PATH, null).takeUnless { it.isNullOrBlank() }
                ?: DEFAULT_DOWNLOAD_PATH
        }
    }

    fun setDownloadPath(context: Context, path: String) {
        synchronized(lock) {
            require(path.isNotBlank()) { "NAS download path cannot be empty" }
            // commit returns whether the write succeeded, and check turns a false result into an
            // IllegalStateException.
            val committed = PrefsGateway.open(context, PREFERENCES_NAME).edit()
                .putString(KEY_DOWNLOAD_PATH, path)
                .commit()
            check(committed) { "NAS download path could not be saved" }
        }
    }

    fun activeShareId(context: Context): String? {
        synchronized(lock) {
            return PrefsGateway.open(context, PREFERENCES_NAME).getString(KEY_ACTIVE_SHARE_ID, null)
        }
    }

    fun setActiveShare(context: Context, id: String) {
        synchronized(lock) {
            // Only an id present in the parsed profile list may become active, and a malformed
            // list makes load throw here first.
            require(load(context).any { it.id == id }) { "NAS share does not exist" }
            val committed = PrefsGateway.open(context, PREFERENCES_NAME).edit()
                .putString(KEY_ACTIVE_SHARE_ID, id)
                .commit()
            check(committed) { "Active NAS share could not be saved" }
        }
    }

    fun load(context: Context): List<NasShareProfile> {
        synchronized(lock) {
            val prefs = PrefsGateway.open(context, PREFERENCES_NAME)
            // A missing key means no shares yet, while a value that is present but unreadable or
            // malformed throws instead of returning empty.
            if (!prefs.contains(KEY_SHARES)) return emptyList()
            val raw = checkNotNull(prefs.getString(KEY_SHARES, null)) {
                "NAS share settings are unreadable"
            }
            return try {
                val arr = JSONArray(raw)
                List(arr.length()) { i ->
                    val o = arr.getJSONObject(i)
                    // When absent, username falls back to an empty string and rememberPassword to
                    // false. A missing or empty encryptedPassword becomes null.
                    NasShareProfile(
                        id = o.getString("id"),
                        name = o.getString("name"),
                        host = o.getString("host"),
                        shareName = o.getString("shareName"),
                        username = o.optString("username"),
                        rememberPassword = o.optBoolean("rememberPassword", false),
                        encryptedPassword = o.optString("encryptedPassword")
                            .takeIf { it.isNotEmpty() }
                    )
                }
            } catch (error: Exception) {
                // Any parse failure, such as a missing id, is rethrown with its cause attached, so
                // callers never receive a partial list.
                throw IllegalStateException("NAS share settings are malformed", error)
            }
        }
    }

    fun save(
        context: Context,
        profile: NasShareProfile,
        password: String,
        rememberPassword: Boolean
    ) {
        synchronized(lock) {
            val profiles = load(context)
            val existing = profiles.find { it.id == profile.id }
            // Stops a remembered password from carrying over to a different identity. For example,
            // with stored host a and user u, saving host b and user u with an empty password
            // throws.
            if (
                existing != null &&
                profile.username.isNotBlank() &&
                password.isEmpty() &&
                !existing.matchesCredentialIdentity(profile.host, profile.username)
            ) {
                throw NasSharePasswordRequiredException()
            }
            // Order matters here. Not remembering or a blank username clears the ciphertext, and a
            // new password is encrypted. An empty password keeps the old ciphertext only when
            // canReuseRememberedPassword holds; otherwise the result is null.
            val encryptedPassword = when {
                !rememberPassword || profile.username.isBlank() -> null
                password.isNotEmpty() -> NasPasswordCipher.encrypt(password)
                else -> existing?.takeIf {
                    it.canReuseRememberedPassword(profile.host, profile.username)
                }?.encryptedPassword
            }
            val stored = profile.copy(
                rememberPassword = rememberPassword,
                encryptedPassword = encryptedPassword
            )
            // Replacing by id appends the stored profile last, so saving B in A, B, C yields A, C,
            // B. A new id simply grows the list.
            persist(context, profiles.filterNot { it.id == profile.id } + stored)
        }
    }

    fun delete(context: Context, id: String) {
        synchronized(lock) {
            // The active-id removal and the list rewrite share one commit, so a deleted share does
            // not stay active. An unknown id rewrites the list unchanged.
            val clearActive = activeShareId(context) == id
            persist(context, load(context).filterNot { it.id == id }, clearActiveShare = clearActive)
        }
    }

    fun rememberedPassword(profile: NasShareProfile): String? {
        // Reads only the given object, not preferences, so it takes no lock. A ciphertext is
        // ignored when remembering is off.
        if (!profile.rememberPassword) return null
        return profile.encryptedPassword?.let(NasPasswordCipher::decrypt)
    }

    /**
     * Takes no lock itself, because save and delete call it while holding lock. A failed commit
     * throws IllegalStateException.
     */
    private fun persist(
        context: Context,
        profiles: List<NasShareProfile>,
        clearActiveShare: Boolean = false
    ) {
        val value = JSONArray().apply {
            profiles.forEach { profile ->
                put(JSONObject().apply {
                    put("id", profile.id)
                    put("name", profile.name)
                    put("host", profile.host)
                    put("shareName", profile.shareName)
                    put("username", profile.username)
                    put("rememberPassword", profile.rememberPassword)
                    // Left out when null, and load reads the absent key back as null through its
                    // empty-string check.
                    profile.encryptedPassword?.let { put("encryptedPassword", it) }
                })
            }
        }.toString()
        val editor = PrefsGateway.open(context, PREFERENCES_NAME).edit()
            .putString(KEY_SHARES, value)
        if (clearActiveShare) editor.remove(KEY_ACTIVE_SHARE_ID)
        check(editor.commit()) { "NAS share settings could not be saved" }
    }
}
