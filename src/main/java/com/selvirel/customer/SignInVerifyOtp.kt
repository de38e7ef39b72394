/*
 * Callback that completes code sign-in. It sends the identifier, the typed code, the platform and
 * a device label to verify_otp on ioPool, then handles the reply through mainHandler. On ok it
 * clears otpPendingIdent, saves the token, asks for notification permission, schedules periodic
 * sync and refreshes the dashboard, in the same way SignInTicketLookup does.
 */
package com.selvirel.customer

import android.widget.EditText
import android.widget.TextView

internal class SignInVerifyOtp(
    private val inIdent: EditText,
    private val inCode: EditText,
    private val statusMsg: TextView,
    private val pal: MainActivity.Pal,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        val ident = inIdent.text.toString().trim()
        val code = inCode.text.toString().trim()
        statusMsg.visibility = android.view.View.VISIBLE
        statusMsg.setTextColor(pal.sub)
        statusMsg.text = "Verifying code…"

        activity.ioPool.execute {
            val payload = org.json.JSONObject()
                .put("identifier", ident)
                .put("code", code)
                .put("platform", "android")
                .put("device_label", (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).trim())

            val res = CustomerStore.postJson(activity, "verify_otp", payload, false)
            activity.mainHandler.post {
                if (res.optBoolean("ok", false)) {
                    // Clearing otpPendingIdent ends the pending state that SignInRequestOtp set
                    // after a successful request.
                    activity.otpPendingIdent = ""
                    // A missing token comes back as an empty string and is still saved.
                    val tok = res.optString("token", "")
                    CustomerStore.saveToken(activity, tok)
                    activity.requestNotifPermissionIfNeeded()
                    CustomerStatusWorker.schedulePeriodicSync(activity)
                    activity.syncDashboard(false)
                } else {
                    statusMsg.setTextColor(pal.err)
                    statusMsg.text = res.optString("error", "Invalid 6-digit code.")
                }
            }
        }
    }
}
