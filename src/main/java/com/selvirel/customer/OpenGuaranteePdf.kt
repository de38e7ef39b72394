/*
 * Callback that opens pdfUrl through the activity unless it is blank.
 */
package com.selvirel.customer

internal class OpenGuaranteePdf(private val pdfUrl: String, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (pdfUrl.isNotBlank()) activity.openExternalUrl(pdfUrl)
    }
}
