/*
 * Callback that opens passUrl through the activity unless it is blank.
 */
package com.selvirel.customer

internal class OpenJobPass(private val passUrl: String, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        if (passUrl.isNotBlank()) activity.openExternalUrl(passUrl)
    }
}
