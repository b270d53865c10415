/*
 * Covers model package import. A good package, imported while automatic translation is enabled,
 * must be what ensure hands back, and isAvailable must report true. A package with one byte
 * changed in one file must be refused with INVALID_PACKAGE, and the models installed earlier must
 * still pass verifyInstalled.
 */
package com.example.comiclab.core.reader.translation

import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TranslationModelsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun importedPackageIsVerifiedAndMakesTranslationAvailable() {
        val installed = TranslationModels.importPackage(context, TranslationTestFixture.modelPackage().inputStream(), AtomicBoolean()) {}
        TranslationSettingsStore.setAutomaticTranslationEnabled(context, true)

        // ensure is expected to return exactly the value importPackage returned.
        assertEquals(installed, TranslationModels.ensure(context, AtomicBoolean()) {})
        assertTrue(TranslationModels.isAvailable(context))
    }

    @Test
    fun damagedPackageIsRefusedAndKeepsTheInstalledOne() {
        TranslationModels.importPackage(context, TranslationTestFixture.modelPackage().inputStream(), AtomicBoolean()) {}
        // Only the first byte of that file is bumped, so the archive still unzips but one file's
        // bytes differ from the good package.
        val damaged = TranslationTestFixture.modelPackage(damaged = "ocr_48px_ctc.ncnn.bin")

        val error = assertThrows(TranslationModelPackageImportException::class.java) {
            TranslationModels.importPackage(context, damaged.inputStream(), AtomicBoolean()) {}
        }

        assertEquals(TranslationModelPackageImportException.Reason.INVALID_PACKAGE, error.reason)
        // verifyInstalled throwing here would fail the test, so no assertion is needed.
        TranslationModels.verifyInstalled(context, AtomicBoolean()) {}
    }
}
