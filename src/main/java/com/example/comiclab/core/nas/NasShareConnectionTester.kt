/*
 * Opens and closes the share with an empty action, so any failure surfaces as a thrown exception.
 */
package com.example.comiclab.core.nas

object NasShareConnectionTester {
    fun test(profile: NasShareProfile, password: String) {
        NasShareDirectoryBrowser.withDiskShare(profile, password) { }
    }
}
