/*
 * Lists folders and supported archive files on an SMB share through the smbj client, and works out
 * parent paths inside that share. Every network operation goes through withDiskShare. It connects
 * with 15-second timeouts, authenticates and opens the named disk share, then closes the share,
 * session, connection and client once the action returns or throws. Incoming paths may use either
 * slash. They are normalized to backslash-joined segments relative to the share root, and any path
 * with dot segments or colons is rejected.
 */
package com.example.comiclab.core.nas

import com.example.comiclab.core.archive.ArchiveFormatDetector
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2Dialect
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare
import java.io.File
import java.util.concurrent.TimeUnit

object NasShareDirectoryBrowser {
    fun list(
        profile: NasShareProfile,
        password: String,
        relativePath: String
    ): List<NasDirectoryEntry> {
        // Normalizing before connecting means a bad path fails without opening a connection.
        val normalizedPath = normalizeRelativePath(relativePath)
        return withDiskShare(profile, password) { share ->
            share.list(normalizedPath)
                .asSequence()
                .mapNotNull { file ->
                    val name = file.fileName
                    // Dropping names that start with a dot or contain a separator keeps every
                    // returned relativePath made of plain segments that normalizeRelativePath will
                    // accept again.
                    if (name.isBlank() || name == "." || name == ".." || name.startsWith(".") ||
                        name.contains('\\') || name.contains('/')
                    ) {
                        return@mapNotNull null
                    }
                    val attributes = file.fileAttributes
                    // Entries with the hidden or system attribute are excluded even when they are
                    // directories.
                    if ((attributes and FileAttributes.FILE_ATTRIBUTE_HIDDEN.value) != 0L ||
                        (attributes and FileAttributes.FILE_ATTRIBUTE_SYSTEM.value) != 0L
                    ) {
                        return@mapNotNull null
                    }
                    val isDirectory = (attributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
                    // File(name).extension takes the text after the last dot, so "vol.1.cbz" is
                    // tested as "cbz" and a name with no dot is tested with an empty extension.
                    if (!isDirectory && !ArchiveFormatDetector.isSupportedArchiveExtension(File(name).extension)) {
                        return@mapNotNull null
                    }
                    NasDirectoryEntry(
                        name = name,
                        relativePath = joinRelativePath(normalizedPath, name),
                        isDirectory = isDirectory,
                        sizeBytes = if (isDirectory) 0L else file.endOfFile,
                        modifiedAt = file.lastWriteTime.toEpochMillis()
                    )
                }
                .sortedWith(compareByDescending<NasDirectoryEntry> { it.isDirectory }
                    .thenBy { it.name.lowercase() }
                    .thenBy { it.name })
                .toList()
        }
    }

    /**
     * The share is closed as soon as action returns, so action must finish its work on the
     * DiskShare inside the call, as list does with toList.
     */
    internal fun <T> withDiskShare(
        profile: NasShareProfile,
        password: String,
        action: (DiskShare) -> T
    ): T {
        val config = SmbConfig.builder()
            .withTimeout(15, TimeUnit.SECONDS)
            .withSoTimeout(15, TimeUnit.SECONDS)
            .apply {
                // authentication applies the same blank test after trimming, so a username made
                // only of spaces gets both the restricted dialects and an anonymous login.
                if (profile.username.isBlank()) {
                    // Anonymous sessions are limited to SMB 2 dialects.
                    withDialects(SMB2Dialect.SMB_2_1, SMB2Dialect.SMB_2_0_2)
                }
            }
            .build()
        SMBClient(config).use { client ->
            client.connect(profile.host).use { connection ->
                val session = connection.authenticate(authentication(profile, password))
                // The session is not covered by use, so finally closes it, and this happens before
                // the connection closes.
                try {
                    // A share that is not a disk share ends the call with IllegalStateException.
                    val share = session.connectShare(profile.shareName) as? DiskShare
                        ?: throw IllegalStateException("The SMB share is not a disk share")
                    return share.use(action)
                } finally {
                    session.close()
                }
            }
        }
    }

    /**
     * For example, "Comics/Vol1" normalizes to "Comics\Vol1" and gives "Comics", while "Comics" or
     * "" gives the root "".
     */
    fun parentPath(relativePath: String): String {
        val normalizedPath = normalizeRelativePath(relativePath)
        val separatorIndex = normalizedPath.lastIndexOf('\\')
        return if (separatorIndex < 0) "" else normalizedPath.substring(0, separatorIndex)
    }

    private fun normalizeRelativePath(path: String): String {
        // Splitting on both separators and dropping blank segments turns "/a//b\" into "a\b", and
        // turns "" or "/" into the root "".
        val segments = path.split('/', '\\').filter { it.isNotBlank() }
        // A "." or ".." segment or any colon throws IllegalArgumentException instead of being
        // resolved.
        require(segments.none { it == "." || it == ".." || it.contains(':') }) {
            "Invalid path inside the SMB share"
        }
        return segments.joinToString("\\")
    }

    /**
     * At the root the child name is returned bare, without a leading separator.
     */
    private fun joinRelativePath(parent: String, child: String): String =
        if (parent.isEmpty()) child else "$parent\\$child"

    private fun authentication(
        profile: NasShareProfile,
        password: String
    ): AuthenticationContext {
        val username = profile.username.trim()
        if (username.isEmpty()) return AuthenticationContext.anonymous()
        // "CORP\alice" gives domain CORP and account alice. A leading backslash, at index 0, keeps
        // the whole string as the account name with no domain.
        val separatorIndex = username.indexOf('\\')
        val domain = if (separatorIndex > 0) username.substring(0, separatorIndex) else null
        val accountName = if (separatorIndex > 0) {
            username.substring(separatorIndex + 1)
        } else username
        // The password is only used on this non-anonymous path.
        return AuthenticationContext(accountName, password.toCharArray(), domain)
    }
}
