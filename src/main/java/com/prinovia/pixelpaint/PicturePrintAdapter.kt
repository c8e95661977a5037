/*
 * Prints one picture as a single-page photo PDF through Android's print framework. onLayout stores
 * the chosen print attributes and reports one page. onWrite needs those attributes, so it fails
 * until a layout has happened. It then decodes the bytes on a background thread, fits the bitmap
 * into the page and writes the PDF to the destination, posting each result callback to the UI
 * thread. onFinish shuts the worker down.
 */
package com.prinovia.pixelpaint

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

internal class PicturePrintAdapter(
    private val activity: Activity,
    private val bytes: ByteArray,
    private val filename: String
) : PrintDocumentAdapter() {
    /**
     * One thread keeps PDF work off the UI thread and runs write requests one at a time, in order.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set by onLayout and read by onWrite; it stays null until the first layout.
     */
    private var attributes: PrintAttributes? = null

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        attributes = newAttributes
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        // The page count is fixed at 1. The boolean reports changed content only when the new
        // attributes differ from the old ones.
        callback.onLayoutFinished(
            PrintDocumentInfo.Builder(filename)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                .setPageCount(1)
                .build(),
            newAttributes != oldAttributes
        )
    }

    override fun onWrite(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback
    ) {
        val layout = attributes
        if (layout == null) {
            callback.onWriteFailed("Choose a paper size and try again.")
            return
        }

        worker.execute {
            val document = PrintedPdfDocument(activity, layout)
            var bitmap: Bitmap? = null
            try {
                if (cancellationSignal.isCanceled) {
                    activity.runOnUiThread { callback.onWriteCancelled() }
                    return@execute
                }

                // decodeByteArray returns null for data it cannot decode. The throw sends that
                // case to the catch block, which reports onWriteFailed.
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: throw IllegalStateException("The picture could not be read.")
                val page = document.startPage(0)
                // Fit the picture into the printable area, centred, keeping its aspect ratio
                val area = RectF(page.info.contentRect)
                // The smaller ratio keeps both sides inside the area. For example, a 500x700 area
                // and a 100x50 bitmap give min(5, 14) = 5, so the picture draws at 500x250,
                // centred vertically.
                val scale = min(area.width() / bitmap.width, area.height() / bitmap.height)
                val width = bitmap.width * scale
                val height = bitmap.height * scale
                val target = RectF(
                    area.centerX() - width / 2,
                    area.centerY() - height / 2,
                    area.centerX() + width / 2,
                    area.centerY() + height / 2
                )

                page.canvas.drawColor(Color.WHITE)
                // A null source rect draws the whole bitmap. Turning filtering off keeps enlarged
                // pixels sharp-edged.
                page.canvas.drawBitmap(bitmap, null, target, Paint().apply { isFilterBitmap = false })
                document.finishPage(page)

                // Checks again after drawing so a cancel skips writing to the destination.
                if (cancellationSignal.isCanceled) {
                    activity.runOnUiThread { callback.onWriteCancelled() }
                    return@execute
                }

                FileOutputStream(destination.fileDescriptor).use(document::writeTo)
                activity.runOnUiThread { callback.onWriteFinished(arrayOf(PageRange(0, 0))) }
            } catch (error: Exception) {
                activity.runOnUiThread { callback.onWriteFailed(error.localizedMessage) }
            } finally {
                // This runs on every path, including the early cancel returns, so the bitmap and
                // document are released each time.
                bitmap?.recycle()
                document.close()
            }
        }
    }

    override fun onFinish() {
        worker.shutdown()
    }
}
