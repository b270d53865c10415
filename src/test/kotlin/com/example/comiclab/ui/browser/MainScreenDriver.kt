package com.example.comiclab.ui.browser

import android.app.AlertDialog
import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.example.comiclab.MainActivity
import com.example.comiclab.R
import com.example.comiclab.ui.browser.model.FileItem
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Drives MainActivity as a user does: type a path, long-press a row, tap buttons and menu rows. */
internal class MainScreenDriver {
    val root: File = java.nio.file.Files.createTempDirectory("storage").toFile()
    val activity: MainActivity

    init {
        ShadowEnvironment.setExternalStorageDirectory(root.toPath())
        ShadowEnvironment.addExternalDir(root.absolutePath)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun waitUntil(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out; last toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    private val list get() = activity.findViewById<ListView>(R.id.listFiles)
    private fun names() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as FileItem).file?.name ?: ".." }

    fun open(directory: File) {
        activity.findViewById<EditText>(R.id.etPath).apply { setText(directory.absolutePath); onEditorAction(EditorInfo.IME_ACTION_GO) }
        val expected = directory.list()!!.filterNot { it.startsWith(".") }.toSet()
        waitUntil { names().toSet() - ".." == expected }
    }

    fun longPress(name: String) {
        list.onItemLongClickListener.onItemLongClick(list, null, names().indexOf(name), 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun tapInDialog(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    fun tap(id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the row with [text] in the newest window (the popup menu). */
    fun tapMenuRow(text: String) {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        fun find(view: View): View? = if (view is TextView && view.text == text) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        checkNotNull(find(views.last() as View)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }
}
