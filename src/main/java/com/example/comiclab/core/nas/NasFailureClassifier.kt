/*
 * Turns a NAS-related exception into a string resource for the user plus a short diagnostic code.
 * classify walks the exception's cause chain. Any SMBApiException in that chain decides the result
 * by its NT status. Otherwise the network exception types are checked in a fixed priority order.
 * localPathFailure skips that analysis for local path errors, and format merges either result into
 * one display string through a Context.
 */
package com.example.comiclab.core.nas

import android.content.Context
import com.example.comiclab.R
import com.hierynomus.mserref.NtStatus
import com.hierynomus.mssmb2.SMBApiException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

object NasFailureClassifier {
    /**
     * The cap of 12 also stops a cyclic cause chain from looping forever. localDownload only
     * affects the non-SMB branch, where it turns on the storage-permission check.
     */
    fun classify(
        exception: Throwable,
        localDownload: Boolean = false,
    ): NasFailureDetails {
        // Cause chain, capped at 12 entries.
        val chain = generateSequence(exception) { it.cause }.take(12).toList()
        // The first SMB exception anywhere in the chain wins, even when it is wrapped, and the
        // network types below are then never consulted.
        chain.filterIsInstance<SMBApiException>().firstOrNull()?.let { smbException ->
            val status = smbException.status
            // Groups NT statuses into user-facing categories; any status not listed gets the
            // generic message.
            val messageRes = when (status) {
                NtStatus.STATUS_LOGON_FAILURE,
                NtStatus.STATUS_PASSWORD_EXPIRED,
                NtStatus.STATUS_ACCOUNT_DISABLED,
                NtStatus.STATUS_LOGON_TYPE_NOT_GRANTED,
                -> R.string.nas_failure_credentials
                NtStatus.STATUS_BAD_NETWORK_NAME -> R.string.nas_failure_share_not_found
                NtStatus.STATUS_ACCESS_DENIED,
                NtStatus.STATUS_PRIVILEGE_NOT_HELD,
                -> R.string.nas_failure_access_denied
                // A bad network path is reported as a general network failure, while
                // STATUS_BAD_NETWORK_NAME is reported as a missing share.
                NtStatus.STATUS_BAD_NETWORK_PATH -> R.string.nas_failure_network
                NtStatus.STATUS_TIMEOUT,
                NtStatus.STATUS_IO_TIMEOUT,
                -> R.string.nas_failure_timeout
                NtStatus.STATUS_OBJECT_NAME_NOT_FOUND,
                NtStatus.STATUS_OBJECT_PATH_NOT_FOUND,
                NtStatus.STATUS_NO_SUCH_FILE,
                -> R.string.nas_failure_remote_path_missing
                NtStatus.STATUS_CONNECTION_DISCONNECTED,
                NtStatus.STATUS_CONNECTION_RESET,
                NtStatus.STATUS_NETWORK_NAME_DELETED,
                NtStatus.STATUS_USER_SESSION_DELETED,
                -> R.string.nas_failure_disconnected
                else -> R.string.nas_failure_generic
            }
            // The status code is written in hex, upper-cased without locale effects and
            // left-padded to eight digits, so a statusCode of 0x1A4 appears as 0x000001A4 after
            // the status name.
            return NasFailureDetails(
                messageResId = messageRes,
                diagnosticCode = "SMB ${status.name} (0x${java.lang.Long.toHexString(smbException.statusCode).uppercase(Locale.ROOT).padStart(8, '0')})",
            )
        }
        // Priority is applied across the whole chain rather than per cause, so an
        // UnknownHostException deep in the chain beats a timeout found earlier.
        val messageRes = when {
            chain.any { it is UnknownHostException } -> R.string.nas_failure_unknown_host
            chain.any { it is SocketTimeoutException } -> R.string.nas_failure_timeout
            // ConnectException and NoRouteToHostException are SocketException subclasses, so this
            // branch must come before the SocketException check or they would be reported as
            // disconnections.
            chain.any { it is ConnectException || it is NoRouteToHostException } -> R.string.nas_failure_network
            chain.any { it is SocketException } -> R.string.nas_failure_disconnected
            // Permission failures count only for local downloads, and only after every network
            // type has been ruled out.
            localDownload && chain.any { isLocalPermissionFailure(it) } -> R.string.nas_failure_storage_permission
            else -> R.string.nas_failure_generic
        }
        // Prefer the first network/IO-related cause, else the root cause.
        val representative = chain.firstOrNull {
            // IOException matches any IO subclass, so the first IO-type cause in chain order is
            // chosen. For example, a chain of a RuntimeException, then an IOException, then an
            // UnknownHostException reports "IOException" alongside the unknown-host message.
            it is UnknownHostException ||
                it is SocketTimeoutException ||
                it is ConnectException ||
                it is NoRouteToHostException ||
                it is SocketException ||
                it is SecurityException ||
                it is IOException
        } ?: chain.lastOrNull() ?: exception
        // Only the simple class name is exposed, never the exception message.
        return NasFailureDetails(
            messageResId = messageRes,
            diagnosticCode = representative.javaClass.simpleName,
        )
    }

    /**
     * No chain inspection is done here: the outer exception's class name becomes the diagnostic,
     * paired with a fixed local-path message.
     */
    fun localPathFailure(exception: Throwable): NasFailureDetails {
        return NasFailureDetails(
            messageResId = R.string.nas_failure_local_path,
            diagnosticCode = exception.javaClass.simpleName,
        )
    }

    /**
     * The category text and the diagnostic code are passed as the two format arguments of
     * nas_failure_with_diagnostic, in that order.
     */
    fun format(context: Context, details: NasFailureDetails): String {
        return context.getString(
            R.string.nas_failure_with_diagnostic,
            context.getString(details.messageResId),
            details.diagnosticCode,
        )
    }

    /**
     * SecurityException matches by type; any other throwable matches through case-insensitive
     * phrases in its message, and a null message becomes empty and never matches.
     */
    private fun isLocalPermissionFailure(throwable: Throwable): Boolean {
        if (throwable is SecurityException) return true
        val message = throwable.message.orEmpty()
        return message.contains("permission denied", ignoreCase = true) ||
            message.contains("eacces", ignoreCase = true) ||
            message.contains("operation not permitted", ignoreCase = true)
    }
}
