/*
 * Binds the native super-resolution library: create returns an engine handle that callers treat as
 * absent when 0, infer upscales a region of a bitmap into RGB bytes, and release frees the handle.
 */
package com.example.comiclab.core.reader.enhance

import android.content.res.AssetManager
import android.graphics.Bitmap

internal object NativeSuperResolution {
    external fun create(
        assets: AssetManager,
        gpu: Boolean,
        threads: Int,
        scale: Int = 2,
    ): Long

    external fun release(handle: Long)

    external fun infer(
        handle: Long,
        bitmap: Bitmap,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
    ): ByteArray

    init {
        // The library loads on first use of the object, before any external call runs.
        System.loadLibrary("comiclab_superresolution")
    }
}
