/*
 * Shares one reader session among several users by handing out lease objects that forward every
 * read to the wrapped session and count themselves. The wrapped session is closed when the count
 * drops to zero, and acquire throws after that. Lease close, acquire and release all run under
 * this object's monitor, so the counter and the closed flag change together.
 */
package com.example.comiclab.core.archive

import android.graphics.Bitmap
import android.graphics.Rect
import java.io.IOException

/**
 * 受け取ったリーダーセッションをリース数で共有管理するセッションへ包む。
 *
 * 各リースのクローズでリース数を減らし、最後のリースが閉じられたときに
 * 本体セッションをクローズする。クローズ後の acquire は失敗する。
 */
internal class SharedArchiveReaderSession private constructor(
    private val delegate: ArchiveReaderSession,
) {
    /**
     * Set when the last lease closes and never cleared, so a new acquire cannot revive a closed
     * session.
     */
    private var sourceClosed = false
    private var activeLeases = 0

    companion object {
        fun wrap(session: ArchiveReaderSession): SharedArchiveReaderSession =
            SharedArchiveReaderSession(session)
    }

    @Synchronized
    fun acquire(): ArchiveReaderSession {
        check(!sourceClosed) { "Shared reader session is already closed" }
        activeLeases += 1
        return Lease()
    }

    @Synchronized
    @Throws(IOException::class)
    private fun release() {
        // Keeps the counter from going negative.
        if (activeLeases <= 0) return
        activeLeases -= 1
        if (activeLeases == 0) {
            sourceClosed = true
            // This runs inside the monitor, so a concurrent acquire waits for it to finish and
            // then fails its check.
            delegate.close()
        }
    }

    private inner class Lease : ArchiveReaderSession {
        private var closed = false

        override fun isPdfSource(): Boolean = delegate.isPdfSource()

        @Throws(IOException::class)
        override fun readBounds(entryName: String): ArchiveReaderSessionBounds? =
            delegate.readBounds(entryName)

        override fun decodePreviewForWidth(entryName: String, targetWidth: Int): Bitmap? =
            delegate.decodePreviewForWidth(entryName, targetWidth)

        override fun decodeImageForWidth(entryName: String, targetWidth: Int): Bitmap? =
            delegate.decodeImageForWidth(entryName, targetWidth)

        override fun decodeImageForPage(entryName: String, targetWidth: Int, targetHeight: Int): Bitmap? =
            delegate.decodeImageForPage(entryName, targetWidth, targetHeight)

        @Throws(IOException::class)
        override fun decodeRegionForWidth(
            entryName: String,
            sourceRect: Rect,
            targetWidth: Int,
        ): Bitmap? = delegate.decodeRegionForWidth(entryName, sourceRect, targetWidth)

        @Throws(IOException::class)
        override fun close() {
            // Locks the outer instance so the lease flag and release share one monitor. A second
            // close on the same lease does nothing and cannot drop another lease's count.
            synchronized(this@SharedArchiveReaderSession) {
                if (closed) return
                closed = true
                release()
            }
        }
    }
}
