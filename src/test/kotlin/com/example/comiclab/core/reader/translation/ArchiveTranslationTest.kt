/*
 * Runs whole-archive translation end to end against a local `TranslationServer` stub with fixture
 * models installed. It builds a two-page CBZ whose pages carry text, then checks that the output
 * CBZ holds one PNG per page. Each page must keep its width but have different pixels.
 */
package com.example.comiclab.core.reader.translation

import android.graphics.BitmapFactory
import com.example.comiclab.stubs.TranslationServer
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArchiveTranslationTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun twoPageComicIsTranslatedIntoACbz() = TranslationServer("stub-key").use { server ->
        TranslationTestFixture.install(context, server)
        val pages = listOf(
            TranslationTestFixture.page(480, 320, 60f, 80f, listOf("GOOD MORNING")),
            TranslationTestFixture.page(480, 320, 100f, 160f, listOf("SEE YOU SOON")),
        )
        val comic = TranslationTestFixture.comic(File(context.cacheDir, "two.cbz"), pages)
        val work = File(context.cacheDir, "archive").apply { mkdirs() }

        // A fresh `AtomicBoolean` and a progress callback that ignores all six arguments.
        val result = ArchiveTranslation.translate(
            context, comic, work, AtomicBoolean(), "French", TranslationSettingsStore.load(context),
        ) { _, _, _, _, _, _ -> }

        assertEquals(2, result.translatedPages)
        assertEquals(0, result.keptOriginalPages)
        ZipFile(result.file).use { zip ->
            assertEquals(listOf("000001.png", "000002.png"), zip.entries().toList().map { it.name })
            zip.entries().toList().forEachIndexed { index, entry ->
                val page = zip.getInputStream(entry).use { BitmapFactory.decodeStream(it) }
                assertEquals(480, page.width)
                // Different pixels at the same width show that each page was redrawn rather than
                // copied over unchanged.
                assertEquals(false, page.sameAs(pages[index]))
            }
        }
    }
}
