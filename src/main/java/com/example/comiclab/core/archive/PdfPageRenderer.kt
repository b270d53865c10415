/*
 * Ties descriptor cleanup to renderer construction: on failure the descriptor is closed and the
 * construction error is rethrown.
 */
package com.example.comiclab.core.archive

/**
 * Creates a PDF renderer and calls [closeDescriptor] if construction throws.
 * Failures while closing are ignored and the original error is rethrown.
 * Returns only a successfully constructed renderer.
 */
internal inline fun <T> createPdfRendererOrCloseDescriptor(
    createRenderer: () -> T,
    closeDescriptor: () -> Unit,
): T {
    return try {
        createRenderer()
    } catch (throwable: Throwable) {
        // A failure while closing is dropped so it never hides the original error.
        runCatching { closeDescriptor() }
        throw throwable
    }
}
