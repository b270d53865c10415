/*
 * Host stand-in (not part of the app): Robolectric shadow of android.graphics.pdf.PdfDocument,
 * which on a device writes through Skia's PDF backend. Here each page's Canvas draws into a white
 * Bitmap of the page size (in points) taken at up to 300 dpi; finishPage hands that raster to
 * Apache PDFBox as a lossless image filling one page of that size, and writeTo saves the PDFBox
 * document. Registered in src/test/resources/robolectric.properties (shadows=).
 */
package com.example.comiclab.stubs.robolectric

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.FilterOutputStream
import java.io.OutputStream
import kotlin.math.min
import kotlin.math.sqrt
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private lateinit var document: PDDocument
    private val pages = ArrayList<PdfDocument.PageInfo>()
    private var currentPage: PdfDocument.Page? = null
    private var currentRaster: Bitmap? = null
    private var closed = false

    @Implementation
    protected fun __constructor__() {
        document = PDDocument()
    }

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        check(!closed) { "document is closed!" }
        check(currentPage == null) { "Previous page not finished!" }
        val widthPoints = pageInfo.pageWidth.toDouble()
        val heightPoints = pageInfo.pageHeight.toDouble()
        // The raster is capped at 8 million pixels, where a device keeps vector output at any
        // size. An A4 page of 595x842 points would be 2479x3508 pixels at 300 dpi, about 8.7 MP.
        // The cap therefore lowers the scale to about 3.996, and the raster comes out at
        // 2377x3364.
        val scale = min(RASTER_DPI / 72.0, sqrt(MAX_RASTER_PIXELS / (widthPoints * heightPoints)))
        val raster = Bitmap.createBitmap(
            (widthPoints * scale).toInt().coerceAtLeast(1),
            (heightPoints * scale).toInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        raster.eraseColor(Color.WHITE)
        val canvas = Canvas(raster)
        canvas.scale(raster.width / widthPoints.toFloat(), raster.height / heightPoints.toFloat())
        val page = ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, pageInfo)
        )
        currentPage = page
        currentRaster = raster
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        check(!closed) { "document is closed!" }
        require(page === currentPage) { "invalid page" }
        val raster = checkNotNull(currentRaster)
        try {
            val pixels = IntArray(raster.width * raster.height)
            raster.getPixels(pixels, 0, raster.width, 0, 0, raster.width, raster.height)
            val image = BufferedImage(raster.width, raster.height, BufferedImage.TYPE_INT_RGB)
            image.setRGB(0, 0, raster.width, raster.height, pixels, 0, raster.width)
            val info = page.info
            val pdfPage = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
            document.addPage(pdfPage)
            // Each page is saved as one picture, so text drawn on the Canvas cannot be selected or
            // extracted from the written PDF. On a device, Skia writes that text as text.
            PDPageContentStream(document, pdfPage).use { content ->
                content.drawImage(
                    LosslessFactory.createFromImage(document, image),
                    0f,
                    0f,
                    info.pageWidth.toFloat(),
                    info.pageHeight.toFloat()
                )
            }
            pages += info
        } finally {
            ReflectionHelpers.callInstanceMethod<Any>(page, "finish")
            raster.recycle()
            currentPage = null
            currentRaster = null
        }
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(currentPage == null) { "Current page not finished!" }
        // PDFBox closes the stream it saves to; the caller owns out.
        document.save(object : FilterOutputStream(out) {
            override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
            override fun close() = flush()
        })
    }

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = ArrayList(pages)

    @Implementation
    protected fun close() {
        if (closed) return
        closed = true
        currentRaster?.recycle()
        currentPage = null
        currentRaster = null
        document.close()
    }

    private companion object {
        const val RASTER_DPI = 300.0
        const val MAX_RASTER_PIXELS = 8_000_000.0
    }
}
