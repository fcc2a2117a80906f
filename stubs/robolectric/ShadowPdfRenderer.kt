package com.dalbedex.android_tv.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBitmap
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.io.IOException

/**
 * Stand-in for the device's PDF engine behind android.graphics.pdf.PdfRenderer, which does not run under Robolectric
 * (no native PDF engine): it reads the document, counts its page objects, and draws each page as a plain white page
 * with its number ("Page 2 of 3"). Registered for every test and the start in src/test/resources/robolectric.properties.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    internal var pageCount = 0
        private set
    private var closed = false

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays open: the caller owns it and closes it after the renderer.
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        pageCount = PAGE_OBJECT.findAll(text).count()
    }

    @Implementation
    protected fun getPageCount(): Int = pageCount

    /**
     * Unlike PdfRenderer, this stub does not refuse a page while another page is still open.
     */
    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        check(!closed) { "Document already closed" }
        require(index in 0 until pageCount) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, renderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    protected fun close() {
        closed = true
    }

    private companion object {
        val PAGE_OBJECT = Regex("""/Type\s*/Page(?![A-Za-z])""")
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private var index = 0
    private var pageCount = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        this.index = index
        pageCount = Shadow.extract<ShadowPdfRenderer>(renderer).pageCount
    }

    /**
     * destClip, transform and renderMode are ignored here; PdfRenderer applies them and draws the
     * page's real content.
     */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val text = "Page ${index + 1} of $pageCount"
        val paint = Paint().apply { color = Color.BLACK; textSize = destination.height / 10f }
        Canvas(destination).apply {
            drawColor(Color.WHITE)
            drawText(text, destination.width / 10f, destination.height / 2f, paint)
        }
        // Robolectric's legacy graphics keep no pixels of drawn text; a bitmap's description is what a canvas that
        // draws it records, so the page's text goes there too.
        Shadow.extract<ShadowBitmap>(destination).appendDescription("\n$text")
    }

    @Implementation
    protected fun close() {}
}
