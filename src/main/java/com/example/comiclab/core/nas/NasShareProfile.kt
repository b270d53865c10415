/*
 * Describes one saved NAS share and decides whether its stored encrypted password may be reused
 * for a given host and username.
 */
package com.example.comiclab.core.nas

/** Identifies one NAS share and the credential state saved for it. */
data class NasShareProfile(
    val id: String,
    val name: String,
    val host: String,
    val shareName: String,
    val username: String,
    val rememberPassword: Boolean,
    internal val encryptedPassword: String? = null
) {
    fun matchesCredentialIdentity(host: String, username: String): Boolean {
        return this.host == host && this.username == username
    }

    /**
     * Needs a non-blank username, remembering on, a stored ciphertext, and an exact host and
     * username match.
     */
    fun canReuseRememberedPassword(host: String, username: String): Boolean {
        return username.isNotBlank() &&
            rememberPassword &&
            encryptedPassword != null &&
            matchesCredentialIdentity(host, username)
    }
}
