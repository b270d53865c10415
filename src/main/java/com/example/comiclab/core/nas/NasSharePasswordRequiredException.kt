/*
 * An IllegalArgumentException with a fixed message asking for a new password.
 */
package com.example.comiclab.core.nas

class NasSharePasswordRequiredException : IllegalArgumentException(
    "Enter a password for the changed NAS host or account"
)
