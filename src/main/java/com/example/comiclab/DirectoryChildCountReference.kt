/*
 * Exposes requestDirectoryChildCount on a bound DirectoryRefreshController as a File-to-Unit
 * function, so it can be passed wherever a one-argument callback is expected.
 */
package com.example.comiclab

import com.example.comiclab.ui.browser.refresh.DirectoryRefreshController
import java.io.File
import kotlin.jvm.internal.FunctionReferenceImpl

private class DirectoryChildCountReference(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    DirectoryRefreshController::class.java,
    "requestDirectoryChildCount",
    "requestDirectoryChildCount\$app_release(Ljava/io/File;)V",
    0
), Function1<File, Unit> {
    /**
     * Casts the bound receiver back to the controller and forwards the file unchanged.
     */
    override fun invoke(p1: File) {
        (this.receiver as DirectoryRefreshController).requestDirectoryChildCount(p1)
    }
}
