/*
 * Starts the app as a device does for the start command and the browser tests: the storage root
 * points at a given folder, all-files access is granted as a user grants it in the settings, and
 * MainActivity is launched by the launcher intent. Background work is awaited by running the main
 * looper until a condition holds.
 */
package com.example.comiclab

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import com.example.comiclab.ui.browser.model.FileItem
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal object BrowserHost {
    fun grantAllFilesAccess(storageRoot: File) {
        ShadowEnvironment.setExternalStorageDirectory(storageRoot.toPath())
        ShadowEnvironment.addExternalDir(storageRoot.absolutePath)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup().visible()

    fun waitUntil(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        }
        throw AssertionError("condition not reached")
    }

    /** Names of the rows MainActivity's file list holds, ".." for the parent row. */
    fun rowNames(activity: MainActivity): List<String> {
        val adapter = activity.findViewById<ListView>(R.id.listFiles).adapter
        return (0 until adapter.count).map { (adapter.getItem(it) as FileItem).file?.name ?: ".." }
    }

    fun clickRow(activity: MainActivity, name: String) {
        val list = activity.findViewById<ListView>(R.id.listFiles)
        val position = rowNames(activity).indexOf(name)
        check(position >= 0) { "no row $name" }
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    /** Long-presses the row [name] and taps [buttonId] in the action sheet it opens. */
    fun tapRowAction(activity: MainActivity, name: String, buttonId: Int) {
        val list = activity.findViewById<ListView>(R.id.listFiles)
        list.onItemLongClickListener.onItemLongClick(list, null, rowNames(activity).indexOf(name), 0)
        ShadowDialog.getLatestDialog().findViewById<View>(buttonId).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A comic archive holding one page (the bytes of [page], or a tiny placeholder). */
    fun writeComic(file: File, page: ByteArray = byteArrayOf(0)): File {
        file.parentFile?.mkdirs()
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("001.png"))
            zip.write(page)
            zip.closeEntry()
        }
        return file
    }
}
