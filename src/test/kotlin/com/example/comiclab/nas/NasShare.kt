/*
 * Sets up the samba share that the NAS tests connect to and writes test content into its directory
 * on disk. start must run before any connection, because it installs the keystore hook and waits
 * for the start script to finish. folderWithComic and await are the helpers tests use afterwards.
 */
package com.example.comiclab.nas

import com.example.comiclab.core.nas.NasShareProfile
import com.example.comiclab.stubs.AndroidKeyStoreStub
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.shadows.ShadowLooper

/** The samba share of stubs/samba (started here when .ci/run has not) and the test's comics in it. */
object NasShare {
    const val HOST = "127.0.0.1"
    const val SHARE = "comics"
    const val USER = "comiclab"
    const val PASSWORD = "comiclab-pass"
    private val shareRoot = File("/tmp/comiclab-samba/share")

    fun start() {
        AndroidKeyStoreStub.install()
        val script = File("stubs/samba/start.sh").absolutePath
        // A non-zero exit code from the script makes check throw with the given message.
        check(ProcessBuilder(script).inheritIO().start().waitFor() == 0) { "samba did not start" }
    }

    fun profile(id: String = "test") = NasShareProfile(id, "$HOST/$SHARE", HOST, SHARE, USER, rememberPassword = true)

    /** A fresh folder of the share holding one CBZ of [pages] PNG pages; returns its share path. */
    fun folderWithComic(folder: String, comic: String, pages: Int = 2): String {
        // Deleting and recreating the folder means each call starts from an empty directory.
        val dir = File(shareRoot, folder).apply { deleteRecursively(); mkdirs() }
        // Pages are named by zero-padded index, so two pages give 000.png and 001.png, each
        // holding the same PNG bytes.
        ZipOutputStream(File(dir, comic).outputStream()).use { zip ->
            repeat(pages) { zip.putNextEntry(ZipEntry("%03d.png".format(it))); zip.write(png()) }
        }
        File(dir, "Sub").mkdir()
        File(dir, "notes.txt").writeText("not a comic")
        // Every file becomes world-readable and every directory world-traversable;
        // setExecutable(false, false) clears the execute bits on plain files.
        shareRoot.walk().forEach { it.setReadable(true, false); it.setExecutable(it.isDirectory, false) }
        return folder
    }

    /**
     * Polls up to 300 times with 50 ms sleeps, about 15 seconds in all. It idles the main looper
     * before each check so posted UI work has run, then throws an IllegalStateException naming
     * what it waited for.
     */
    fun await(what: String, done: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(50)
        }
        error("timed out waiting for $what")
    }

    private fun png(): ByteArray {
        val image = java.awt.image.BufferedImage(8, 12, java.awt.image.BufferedImage.TYPE_INT_RGB)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }
}
