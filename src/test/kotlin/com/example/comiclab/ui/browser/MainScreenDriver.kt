/*
 * Wraps a launched MainActivity over a fresh temporary storage root so tests act through its
 * widgets. Actions that post work idle the main looper afterwards, and open waits until the list
 * matches the folder on disk. Callers can therefore check state right after each call.
 */
package com.example.comiclab.ui.browser

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.example.comiclab.BrowserHost
import com.example.comiclab.MainActivity
import com.example.comiclab.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Drives MainActivity as a user does: type a path, long-press a row, tap buttons and menu rows. */
internal class MainScreenDriver {
    val root: File = java.nio.file.Files.createTempDirectory("storage").toFile()
    val activity: MainActivity

    /**
     * Access to the root is granted before the activity launches.
     */
    init {
        BrowserHost.grantAllFilesAccess(root)
        activity = BrowserHost.launch().get()
    }

    fun waitUntil(condition: () -> Boolean) = BrowserHost.waitUntil(condition)

    /**
     * This is a getter, so each use looks up the list view again.
     */
    private val list get() = activity.findViewById<ListView>(R.id.listFiles)
    private fun names() = BrowserHost.rowNames(activity)

    /**
     * Types the path and sends the Go action, then waits until the rows other than ".." equal the
     * directory's entries that do not start with a dot. If the path is not a directory, list()
     * returns null and the call throws.
     */
    fun open(directory: File) {
        activity.findViewById<EditText>(R.id.etPath).apply { setText(directory.absolutePath); onEditorAction(EditorInfo.IME_ACTION_GO) }
        val expected = directory.list()!!.filterNot { it.startsWith(".") }.toSet()
        waitUntil { names().toSet() - ".." == expected }
    }

    fun longPress(name: String) {
        // The row index is the name's position among the shown rows; a name that is not shown
        // gives -1.
        list.onItemLongClickListener.onItemLongClick(list, null, names().indexOf(name), 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Unlike the other taps, this one does not idle the looper.
     */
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
        // Reads WindowManagerGlobal's private view list by reflection and takes the last view
        // added. It then clicks the first TextView, searched depth first, whose text equals text;
        // checkNotNull throws if none matches.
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
