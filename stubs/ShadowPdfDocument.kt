package com.prinovia.pixelpaint

import android.graphics.*
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.*

/** Test stand-in for Robolectric's missing PDF writer: draws pages on bitmaps and writes the last as PNG. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @Implementation
    fun nativeCreateDocument() = 1L

    @Implementation
    fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        pages.last().first.compress(Bitmap.CompressFormat.PNG, 100, out)
    }

    companion object {
        // Kept: the page's canvas frees the native pointer they share.
        private val pages = mutableListOf<Pair<Bitmap, Canvas>>()

        @JvmStatic
        @Implementation
        fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            return Canvas(bitmap).also { pages.add(bitmap to it) }.nativeCanvasWrapper
        }
    }
}
