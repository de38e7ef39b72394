/*
 * Callback that sends the trimmed field text to activeChatBookingId, and sends nothing when the
 * text is blank or the id is zero or below.
 */
package com.selvirel.customer

import android.widget.EditText

internal class SendChatMessage(private val msgIn: EditText, private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        val text = msgIn.text.toString().trim()
        if (text.isNotBlank() && activity.activeChatBookingId > 0) {
            msgIn.setText("")
            activity.sendChatText(activity.activeChatBookingId, text)
        }
    }
}
