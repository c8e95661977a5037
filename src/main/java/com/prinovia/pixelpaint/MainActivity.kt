/*
 * Reads every byte of the opening intent's URI and hands them to the print service, named by its
 * last path segment.
 */
package com.prinovia.pixelpaint

import android.app.Activity
import android.os.Bundle
import android.print.PrintManager

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.NormalTheme)
        super.onCreate(savedInstanceState)
        // Without data, as from the launcher, nothing prints.
        val uri = intent.data ?: return
        val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val name = uri.lastPathSegment!!
        (getSystemService(PRINT_SERVICE) as PrintManager).print(name, PicturePrintAdapter(this, bytes, name), null)
    }
}
