/*
 * Callback that asks the server for a one-time code for the typed identifier. It shows a pending
 * status, runs request_otp on ioPool, then handles the reply through mainHandler. On ok it records
 * the identifier in otpPendingIdent, shows a toast and re-renders the screen. Otherwise it shows
 * the server error in the error colour.
 */
package com.selvirel.customer

import android.widget.EditText
import android.widget.TextView

internal class SignInRequestOtp(
    private val inIdent: EditText,
    private val statusMsg: TextView,
    private val pal: MainActivity.Pal,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        val ident = inIdent.text.toString().trim()
        statusMsg.visibility = android.view.View.VISIBLE
        statusMsg.setTextColor(pal.sub)
        statusMsg.text = "Sending verification code…"

        activity.ioPool.execute {
            val payload = org.json.JSONObject().put("identifier", ident)
            val res = CustomerStore.postJson(activity, "request_otp", payload, false)
            activity.mainHandler.post {
                if (res.optBoolean("ok", false)) {
                    // SignInVerifyOtp clears otpPendingIdent again after a successful verify.
                    activity.otpPendingIdent = ident
                    activity.toast(res.optString("message", "Code sent!"))
                    activity.renderScreen()
                } else {
                    statusMsg.setTextColor(pal.err)
                    statusMsg.text = res.optString("error", "Could not send code.")
                }
            }
        }
    }
}
