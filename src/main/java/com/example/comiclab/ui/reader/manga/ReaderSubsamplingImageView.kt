/*
 * A subsampling image view for reader pages. It remembers one release callback per image set, and
 * calls it once when that image is replaced, cleared or closed. Its own loaded and failed
 * listeners run beside any image-event listener a caller installs, so both see every event.
 * Callbacks run on the main thread.
 */
package com.example.comiclab.ui.reader.manga

import android.content.Context
import android.util.AttributeSet
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

class ReaderSubsamplingImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SubsamplingScaleImageView(context, attrs) {
    private var onReleased: (() -> Unit)? = null
    private var onLoaded: () -> Unit = {}
    private var onLoadFailed: () -> Unit = {}
    private var callerListener: OnImageEventListener? = null

    init {
        super.setOnImageEventListener(object : OnImageEventListener {
            override fun onReady() {
                callerListener?.onReady()
            }

            override fun onImageLoaded() {
                onLoaded()
                callerListener?.onImageLoaded()
            }

            override fun onPreviewLoadError(e: Exception) {
                callerListener?.onPreviewLoadError(e)
            }

            override fun onImageLoadError(e: Exception) {
                onLoadFailed()
                callerListener?.onImageLoadError(e)
            }

            override fun onTileLoadError(e: Exception) {
                callerListener?.onTileLoadError(e)
            }

            override fun onPreviewReleased() {
                callerListener?.onPreviewReleased()
            }
        })
    }

    override fun setOnImageEventListener(onImageEventListener: OnImageEventListener?) {
        callerListener = onImageEventListener
    }

    fun setOnReaderImageLoaded(listener: () -> Unit) {
        onLoaded = listener
    }

    fun setOnReaderImageLoadFailed(listener: () -> Unit) {
        onLoadFailed = listener
    }

    fun hasLoadedReaderImage(): Boolean = hasImage() && isImageLoaded

    fun setReaderImage(source: ImageSource, onReleased: () -> Unit = {}) {
        try {
            setImage(source)
        } finally {
            releaseCurrent()
        }
        this.onReleased = onReleased
    }

    fun clearReaderImage(callback: (Result<Unit>) -> Unit) {
        callback(runCatching {
            recycle()
            releaseCurrent()
        })
    }

    fun closeReaderImage(callback: (Result<Unit>) -> Unit) {
        clearReaderImage(callback)
    }

    private fun releaseCurrent() {
        val release = onReleased
        onReleased = null
        release?.invoke()
    }
}
