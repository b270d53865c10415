/*
 * The start command (see README): launches ComicLab on the storage folder named by
 * -Dcomiclab.storage (a fresh empty folder when none is named), saves a screenshot of the first
 * screen to -Dcomiclab.screenshot (default target/start-screen.png) and prints its visible texts.
 */
package com.example.comiclab

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.example.comiclab.core.nas.NasShareProfile
import com.example.comiclab.core.nas.NasShareStore
import com.example.comiclab.stubs.AndroidKeyStoreStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val storage = (System.getProperty("comiclab.storage")?.let(::File)
            ?: Files.createTempDirectory("comiclab-storage").toFile()).absoluteFile
        BrowserHost.grantAllFilesAccess(storage)
        AndroidKeyStoreStub.install()
        val nasHost = System.getProperty("comiclab.nas")?.also(::saveNasShare)
        val activity = BrowserHost.launch().get()
        val path = activity.findViewById<EditText>(R.id.etPath)
        BrowserHost.waitUntil { path.text.toString() == storage.path }
        if (nasHost != null) {
            activity.findViewById<View>(R.id.btnSourceNas).performClick()
            val status = activity.findViewById<TextView>(R.id.tvNasBrowserStatus)
            BrowserHost.waitUntil { status.text.toString() != activity.getString(R.string.nas_loading_directory) }
        }
        // Covers load in the background; give them a moment before the picture is taken.
        repeat(100) { BrowserHost.waitUntil { true }; Thread.sleep(10) }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val target = File(System.getProperty("comiclab.screenshot") ?: "target/start-screen.png").absoluteFile
        target.parentFile?.mkdirs()
        target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $target")
        println("Visible texts:")
        visibleTexts(screen).forEach { println("  $it") }
    }

    /** NAS in use: the samba stand-in (stubs/samba) on this machine, its share saved as the user saves it. */
    private fun saveNasShare(host: String) {
        if (host == "127.0.0.1") check(ProcessBuilder("stubs/samba/start.sh").inheritIO().start().waitFor() == 0)
        val app = RuntimeEnvironment.getApplication()
        NasShareStore.setNasEnabled(app, true)
        NasShareStore.save(app, NasShareProfile("start", "$host/comics", host, "comics", "comiclab", true),
            "comiclab-pass", rememberPassword = true)
        NasShareStore.setActiveShare(app, "start")
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
