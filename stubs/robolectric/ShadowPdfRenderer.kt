/*
 * Host stand-in (not part of the app): Robolectric shadows of android.graphics.pdf.PdfRenderer and
 * PdfRenderer.Page, which on a device run on PDFium. Here Apache PDFBox opens the PDF read from the
 * ParcelFileDescriptor, reports each page's size in points (rotation applied) and draws the page
 * into the Bitmap the caller passes, through the caller's matrix and clip, over the pixels already
 * there. Registered in src/test/resources/robolectric.properties (shadows=).
 */
package com.example.comiclab.stubs.robolectric

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    internal lateinit var document: PDDocument
    internal lateinit var renderer: PDFRenderer
    private var closed = false

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // Positional reads leave the descriptor's offset alone, and the stream is not closed: the
        // caller owns the descriptor.
        val channel = FileInputStream(input.fileDescriptor).channel
        val bytes = ByteArrayOutputStream()
        val buffer = ByteBuffer.allocate(1 shl 16)
        var position = 0L
        while (true) {
            buffer.clear()
            val read = channel.read(buffer, position)
            if (read <= 0) break
            bytes.write(buffer.array(), 0, read)
            position += read
        }
        document = Loader.loadPDF(bytes.toByteArray())
        renderer = PDFRenderer(document)
    }

    @Implementation
    protected fun getPageCount(): Int {
        check(!closed) { "Already closed" }
        return document.numberOfPages
    }

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        check(!closed) { "Already closed" }
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
    }

    @Implementation
    protected fun shouldScaleForPrinting(): Boolean = false

    @Implementation
    protected fun close() {
        check(!closed) { "Already closed" }
        closed = true
        document.close()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0
    private var width = 0
    private var height = 0
    private var closed = false

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, pageIndex: Int) {
        owner = Shadow.extract(renderer)
        index = pageIndex
        val page = owner.document.getPage(pageIndex)
        val box = page.cropBox
        val turned = page.rotation % 180 != 0
        width = (if (turned) box.height else box.width).toInt()
        height = (if (turned) box.width else box.height).toInt()
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = width

    @Implementation
    protected fun getHeight(): Int = height

    /**
     * As on a device: without a transform the page is stretched over the clip (or the whole
     * bitmap); pixels the page does not paint keep their value.
     */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        check(!closed) { "Already closed" }
        require(destination.config == Bitmap.Config.ARGB_8888) { "Unsupported pixel format" }
        require(
            renderMode == PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY ||
                renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT
        ) { "Unsupported render mode" }
        val clip = destClip ?: Rect(0, 0, destination.width, destination.height)
        val pixels = IntArray(destination.width * destination.height)
        destination.getPixels(pixels, 0, destination.width, 0, 0, destination.width, destination.height)
        val image = BufferedImage(destination.width, destination.height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, destination.width, destination.height, pixels, 0, destination.width)
        // PDFBox clears the page area to the background first, so the page goes onto a transparent
        // layer that is then laid over the bitmap's pixels.
        val layer = BufferedImage(destination.width, destination.height, BufferedImage.TYPE_INT_ARGB)
        val graphics = layer.createGraphics()
        try {
            graphics.background = java.awt.Color(0, 0, 0, 0)
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            graphics.clipRect(clip.left, clip.top, clip.width(), clip.height())
            if (transform != null) {
                val v = FloatArray(9)
                transform.getValues(v)
                graphics.transform(
                    AffineTransform(
                        v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                        v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]
                    )
                )
            } else {
                graphics.translate(clip.left, clip.top)
                graphics.scale(clip.width().toDouble() / width, clip.height().toDouble() / height)
            }
            owner.renderer.renderPageToGraphics(index, graphics, 1f)
        } finally {
            graphics.dispose()
        }
        image.createGraphics().apply { drawImage(layer, 0, 0, null) }.dispose()
        image.getRGB(0, 0, destination.width, destination.height, pixels, 0, destination.width)
        destination.setPixels(pixels, 0, destination.width, 0, 0, destination.width, destination.height)
    }

    @Implementation
    protected fun close() {
        check(!closed) { "Already closed" }
        closed = true
    }
}
