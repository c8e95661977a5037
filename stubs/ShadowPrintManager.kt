package com.prinovia.pixelpaint

import android.print.*
import org.robolectric.annotation.*

/** Test stand-in for Robolectric's missing print system: keeps the adapter handed to print(). */
@Implements(PrintManager::class)
class ShadowPrintManager {
    var adapter: PrintDocumentAdapter? = null

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        adapter = documentAdapter
        return null
    }
}
