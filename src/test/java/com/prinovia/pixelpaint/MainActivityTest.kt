/*
 * Runs MainActivity under Robolectric, where ShadowPrintManager keeps the adapter passed to print
 * and ShadowPdfDocument writes the last drawn page as PNG into the out file. Helpers start the
 * activity, drive the adapter's onLayout and onWrite against one fixed 144-point page, and turn
 * each callback into a string to compare. A write only succeeds after a layout, so the picture
 * test lays out first.
 */
package com.prinovia.pixelpaint

import android.content.*
import android.graphics.*
import android.net.Uri
import android.os.*
import android.print.*
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Receives the written page, which the PDF shadow encodes as PNG, so it decodes as a bitmap.
     */
    private val out = File(RuntimeEnvironment.getApplication().cacheDir, "page")
    private val picture = File(out.parent, "picture.png")
    // 2000 mils: 144 x 144 points, all printable.
    private val page = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize("page", "page", 2000, 2000))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()

    /**
     * Pairs the activity with the adapter the shadowed PrintManager kept, or null if print was
     * never called.
     */
    private fun start(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        .let { it to Shadow.extract<ShadowPrintManager>(it.getSystemService(Context.PRINT_SERVICE)).adapter }

    private fun open() = start(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(picture), "image/png")).second!!

    /**
     * Reduces the layout callback to name, content type, page count and changed flag, or
     * cancelled; stays empty if no callback ran before onLayout returned.
     */
    private fun layout(adapter: PrintDocumentAdapter, old: PrintAttributes? = null, signal: CancellationSignal = CancellationSignal()): String {
        var result = ""
        adapter.onLayout(old, page, signal, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { result = "${info.name} ${info.contentType} ${info.pageCount} $changed" }
            override fun onLayoutCancelled() { result = "cancelled" }
        }, null)
        return result
    }

    private fun write(adapter: PrintDocumentAdapter, signal: CancellationSignal = CancellationSignal()): String? {
        var result: String? = null
        adapter.onWrite(arrayOf(), ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE), signal,
            object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<out PageRange>) { result = "finished" }
                override fun onWriteFailed(error: CharSequence?) { result = error.toString() }
                override fun onWriteCancelled() { result = "cancelled" }
            })
        // Polls up to 1000 times, sleeping 10 ms and idling the main looper each round, so late
        // callbacks are caught; null means none arrived in about ten seconds.
        repeat(1000) { if (result == null) Thread.sleep(10).also { Shadows.shadowOf(Looper.getMainLooper()).idle() } }
        return result
    }

    @Test
    fun launcherStartsUnderNormalThemeAndPrintsNothing() {
        val (activity, adapter) = start(Intent(Intent.ACTION_MAIN))
        // The activity swaps the manifest's LaunchTheme for NormalTheme in onCreate.
        assertEquals(R.style.NormalTheme, activity.themeResId)
        assertEquals(R.style.LaunchTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
        assertEquals(null, adapter)
    }

    @Test
    fun printsOpenedPictureFittedAndCentredOnWhite() {
        // On the diagonal: 1 x 2 fits as 72 x 144 from x = 36, 3 x 1 as 144 x 48 from y = 48.
        for ((size, fitted, colors) in listOf(Triple(Point(1, 2), 36 until 108, intArrayOf(Color.RED, Color.GREEN)), Triple(Point(3, 1), 48 until 96, IntArray(3) { Color.BLUE }))) {
            picture.outputStream().use {
                Bitmap.createBitmap(colors, size.x, size.y, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            val adapter = open()
            layout(adapter)
            assertEquals("finished", write(adapter))
            val printed = BitmapFactory.decodeStream(out.inputStream())
            // Inside the fitted span, diagonal pixel i shows source row i * colors.size / 144, so
            // for 1 x 2 pixel 100 gives row 1, green; outside it is white.
            assertEquals((0 until 144).map { if (it in fitted) colors[it * colors.size / 144] else Color.WHITE }, (0 until 144).map { printed.getPixel(it, it) })
        }
    }

    @Test
    fun adapterBranchesAndErrors() {
        val cancelled = CancellationSignal().apply { cancel() }
        picture.writeText("no picture")
        val adapter = open()
        // No layout has run yet, so the adapter has no paper size.
        assertEquals("Choose a paper size and try again.", write(adapter))
        // The signal is already cancelled, so layout and write report cancellation.
        assertEquals("cancelled", layout(adapter, signal = cancelled))
        // One photo (type 1) page, named after the file.
        assertEquals("picture.png 1 1 true", layout(adapter))
        // Passing the same attributes as old reports no change.
        assertEquals("picture.png 1 1 false", layout(adapter, page))
        assertEquals("cancelled", write(adapter, cancelled))
        // After layout, writing reaches decoding, which fails on the text file.
        assertEquals("The picture could not be read.", write(adapter))
    }
}
