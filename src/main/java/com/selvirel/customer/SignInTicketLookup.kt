/*
 * Callback that signs in with a booking reference and a verifier. It shows a pending status, then
 * runs login_ticket_lookup on ioPool with both values, the platform and a device label, and
 * handles the reply through mainHandler. On ok it saves the returned token, asks for notification
 * permission, schedules periodic sync and refreshes the dashboard. Otherwise it shows the server
 * error in the error colour.
 */
package com.selvirel.customer

import android.widget.EditText
import android.widget.TextView

internal class SignInTicketLookup(
    private val inRef: EditText,
    private val inVer: EditText,
    private val statusMsg: TextView,
    private val pal: MainActivity.Pal,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        val ref = inRef.text.toString().trim()
        val ver = inVer.text.toString().trim()

        statusMsg.visibility = android.view.View.VISIBLE
        statusMsg.setTextColor(pal.sub)
        statusMsg.text = "Checking your booking…"

        activity.ioPool.execute {
            val payload = org.json.JSONObject()
                .put("job_ref", ref)
                .put("verifier", ver)
                .put("platform", "android")
                .put("device_label", (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).trim())

            val res = CustomerStore.postJson(activity, "login_ticket_lookup", payload, false)
            activity.mainHandler.post {
                if (res.optBoolean("ok", false)) {
                    val tok = res.optString("token", "")
                    CustomerStore.saveToken(activity, tok)
                    activity.requestNotifPermissionIfNeeded()
                    CustomerStatusWorker.schedulePeriodicSync(activity)
                    activity.syncDashboard(false)
                } else {
                    statusMsg.setTextColor(pal.err)
                    statusMsg.text = res.optString("error", "Details did not match.")
                }
            }
        }
    }
}
