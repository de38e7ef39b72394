/*
 * Builds the customer app's only screen in code and rebuilds it from nothing on every state
 * change: renderScreen empties root, applies the palette of the stored theme, and draws sign-in,
 * one job's chat or the dashboard, chosen from the stored token and activeChatBookingId. Network
 * calls run on ioPool and hand their results to mainHandler, so views are only touched on the main
 * thread, where results trigger a redraw or an error message. The dashboard is drawn from
 * CustomerStore's cached copy, which syncDashboard refreshes and replaces only on an ok answer.
 * Button actions for sign-in, links and sending are separate callables built with this activity.
 */
package com.selvirel.customer

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * MainActivity — the launcher screen. Draws in code, by state, the sign-in screen (no token), the
 * chat of activeChatBookingId, or the dashboard of active jobs from the cached sync_dashboard.
 */
class MainActivity : Activity() {

    /** Screen colours of the light or dark theme. */
    class Pal(light: Boolean) {
        /**
         * The ARGB literals are above Int.MAX_VALUE, so Kotlin types them as Long; toInt() gives
         * the signed Int that Android colour setters take.
         */
        val bg = if (light) 0xFFF4F6F8.toInt() else 0xFF121417.toInt()
        val card = if (light) 0xFFFFFFFF.toInt() else 0xFF1F242A.toInt()
        val text = if (light) 0xFF1B1F24.toInt() else 0xFFECEFF3.toInt()
        val sub = if (light) 0xFF5F6B7A.toInt() else 0xFFA3ADBA.toInt()
        val err = if (light) 0xFFC62828.toInt() else 0xFFFF8A80.toInt()
        val accent = if (light) 0xFF1565C0.toInt() else 0xFF82B1FF.toInt()
    }

    /**
     * Runs every network call off the main thread; a cached pool starts a new thread when none is
     * idle, so one slow request does not hold up the next.
     */
    val ioPool: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Carries results back to the main thread, the only thread allowed to change the views.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * While non-blank, renderSignIn prefills the identifier field with it and adds the code field
     * and Verify button.
     */
    var otpPendingIdent = ""
    /**
     * 0 means no chat is open; any positive id makes renderScreen draw that booking's chat instead
     * of the dashboard.
     */
    var activeChatBookingId = 0

    /**
     * Replaced at the start of each renderScreen, so field() and the posted callbacks read the
     * palette of the latest render.
     */
    private lateinit var pal: Pal
    /**
     * The vertical container inside the ScrollView; each render removes all its children and adds
     * them again.
     */
    private lateinit var root: LinearLayout
    // The sign-in screen's status line, which the sign-in handlers write to.
    private lateinit var statusMsg: TextView

    /**
     * Order matters: root must be inside the ScrollView before renderScreen colours root.parent,
     * and the first render shows the cached dashboard, or "Loading", before the network refresh
     * answers.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        setContentView(ScrollView(this).apply { addView(root) })
        val signedIn = CustomerStore.getToken(this).isNotBlank()
        // Background sync is scheduled only when a token exists; the Sign out button cancels it
        // again.
        if (signedIn) CustomerStatusWorker.schedulePeriodicSync(this)
        renderScreen()
        // Quiet, so a failed startup refresh leaves the cached screen without a toast; an
        // unauthorized answer still shows its error on the sign-in screen.
        if (signedIn) syncDashboard(true)
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /**
     * Every state change ends here; views kept from an earlier render, such as a chat's thread
     * layout, are detached by removeAllViews.
     */
    fun renderScreen() {
        val light = CustomerStore.isLightTheme(this)
        pal = Pal(light)
        root.removeAllViews()
        (root.parent as View).setBackgroundColor(pal.bg)
        val signedIn = CustomerStore.getToken(this).isNotBlank()
        val bar = LinearLayout(this)
        root.addView(bar)
        // The label names the theme the tap switches to; the opposite of the current choice is
        // stored before redrawing.
        button(bar, if (light) "Dark theme" else "Light theme") {
            CustomerStore.setLightTheme(this, !light)
            renderScreen()
        }
        if (signedIn) {
            // With the token cleared, the redraw falls to the sign-in screen; the store test shows
            // a chosen theme survives clearSession.
            button(bar, "Sign out") {
                CustomerStore.clearSession(this)
                CustomerStatusWorker.cancelSync(this)
                renderScreen()
            }
        }
        when {
            !signedIn -> renderSignIn()
            activeChatBookingId > 0 -> renderChat(activeChatBookingId)
            else -> renderDashboard()
        }
    }

    private fun renderSignIn() {
        // A chat left open by a sign-out or an expired session is not reopened for the next customer.
        activeChatBookingId = 0
        label(root, "Sign in to follow your repairs", pal.text, 20f)
        // Made hidden and before the forms so each handler can be given it, but added to root
        // last, below all the buttons.
        statusMsg = TextView(this).apply { visibility = View.GONE }
        val inIdent = field("Email or phone")
        inIdent.setText(otpPendingIdent)
        button(root, "Send code", SignInRequestOtp(inIdent, statusMsg, pal, this))
        // The code field appears only after a code was requested, i.e. once otpPendingIdent is
        // non-blank.
        if (otpPendingIdent.isNotBlank()) {
            val inCode = field("6-digit code")
            button(root, "Verify code", SignInVerifyOtp(inIdent, inCode, statusMsg, pal, this))
        }
        label(root, "Or sign in with your booking reference", pal.sub)
        val inRef = field("Booking reference")
        val inVer = field("Postcode")
        button(root, "Find my booking", SignInTicketLookup(inRef, inVer, statusMsg, pal, this))
        root.addView(statusMsg)
    }

    private fun renderDashboard() {
        // Null until syncDashboard or the background worker has stored a dashboard; the early
        // return keeps the rest of the screen empty.
        val dash = CustomerStore.getCachedDashboard(this)
        if (dash == null) {
            label(root, "Loading your jobs…", pal.sub)
            return
        }
        label(root, "Hello ${dash.optString("customer_name")}", pal.text, 20f)
        // optJSONArray gives null for a missing or non-array key; the empty fallback makes the
        // screen say "No active jobs." instead of failing.
        val jobs = dash.optJSONArray("active_jobs") ?: JSONArray()
        if (jobs.length() == 0) label(root, "No active jobs.", pal.sub)
        for (i in 0 until jobs.length()) {
            // Entries that are not JSON objects are skipped.
            val job = jobs.optJSONObject(i) ?: continue
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(pal.card)
                setPadding(24, 24, 24, 24)
            }
            root.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 24 })
            label(card, "${job.optString("ref")} · ${job.optString("device_title")}", pal.text, 18f)
            label(card, "${job.optString("channel")} — ${job.optString("status")}", pal.sub)
            // Missing keys read as false, 0 or "", so a job without these fields just omits the
            // accent lines.
            if (job.optBoolean("enroute_active")) {
                label(card, "${job.optString("enroute_engineer")} is en route, about ${job.optInt("enroute_eta_mins")} min", pal.accent)
            }
            if (job.optBoolean("quote_needs_action")) {
                label(card, "Quote awaiting your approval: ${job.optString("gross_fmt")}", pal.accent)
            }
            val unread = job.optInt("unread_messages")
            if (unread > 0) label(card, "$unread unread message(s)", pal.accent)
            val passUrl = job.optString("pass_url")
            // generateQrBitmap returns null for blank content, so a job with no pass_url gets no
            // QR image; tapping the image opens the pass link.
            CustomerStore.generateQrBitmap(passUrl)?.let { qr ->
                val img = ImageView(this)
                img.setImageBitmap(qr)
                img.setOnClickListener { OpenJobPass(passUrl, this)() }
                card.addView(img, LinearLayout.LayoutParams(320, 320))
            }
            val pdfUrl = job.optString("guarantee_pdf_url")
            if (pdfUrl.isNotBlank()) button(card, "Guarantee PDF", OpenGuaranteePdf(pdfUrl, this))
            // Captured per card, so each Messages button opens its own job; a missing id reads as
            // 0, which renderScreen treats as no chat and redraws the dashboard.
            val bookingId = job.optInt("id")
            button(card, "Messages") {
                activeChatBookingId = bookingId
                renderScreen()
            }
        }
    }

    /**
     * Draws the controls at once, then fills the thread layout when the server answers; a
     * successful send calls renderScreen, which runs this again and refetches the thread.
     */
    private fun renderChat(bookingId: Int) {
        button(root, "← Back") {
            activeChatBookingId = 0
            renderScreen()
        }
        val thread = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(thread)
        label(thread, "Loading messages…", pal.sub)
        val msgIn = field("Type a message")
        button(root, "Send", SendChatMessage(msgIn, this))
        ioPool.execute {
            // The booking id is appended to the action, e.g. booking 101 gives
            // "get_messages&booking_id=101".
            val res = CustomerStore.getJson(this, "get_messages&booking_id=$bookingId")
            // Writes into this call's thread layout; if the screen has been redrawn meanwhile,
            // that layout is off screen and the result is not seen.
            mainHandler.post {
                thread.removeAllViews()
                val msgs = res.optJSONArray("messages")
                // A false "ok" or a missing list shows the server's error text, else a default
                // message, in place of the thread.
                if (!res.optBoolean("ok", false) || msgs == null) {
                    label(thread, res.optString("error", "Could not load messages."), pal.err)
                    return@post
                }
                for (i in 0 until msgs.length()) {
                    val m = msgs.optJSONObject(i) ?: continue
                    // Messages whose sender is "customer" show as "You" in text colour; every
                    // other sender shows as "Workshop" in accent colour.
                    val mine = m.optString("sender") == "customer"
                    label(thread, "${if (mine) "You" else "Workshop"} · ${m.optString("created_at")}\n${m.optString("body")}",
                        if (mine) pal.text else pal.accent)
                }
            }
        }
    }

    /** Fetches the dashboard, caches it and redraws; [quiet] keeps a failed refresh from toasting. */
    fun syncDashboard(quiet: Boolean) {
        ioPool.execute {
            val res = CustomerStore.getJson(this, "sync_dashboard")
            // Only an ok answer replaces the cache, so a failed refresh keeps the last good
            // dashboard on screen.
            if (res.optBoolean("ok", false)) CustomerStore.saveCachedDashboard(this, res.toString())
            mainHandler.post {
                renderScreen()
                if (res.optBoolean("ok", false)) return@post
                val err = res.optString("error", "Could not refresh your jobs.")
                // readResponse has already cleared the store, so renderScreen drew the sign-in screen.
                if (res.optBoolean("unauthorized", false)) {
                    // statusMsg is the one renderScreen has just created for the sign-in screen,
                    // so the error appears below its forms; this case ignores quiet.
                    statusMsg.visibility = View.VISIBLE
                    statusMsg.setTextColor(pal.err)
                    statusMsg.text = err
                } else if (!quiet) {
                    toast(err)
                }
            }
        }
    }

    fun sendChatText(bookingId: Int, text: String) {
        ioPool.execute {
            val payload = JSONObject().put("booking_id", bookingId).put("message", text)
            val res = CustomerStore.postJson(this, "send_message", payload)
            mainHandler.post {
                // On success the redraw refetches the open chat, which is how the sent message
                // appears; on failure the thread is left as it was.
                if (res.optBoolean("ok", false)) renderScreen() else toast(res.optString("error", "Message not sent."))
            }
        }
    }

    fun requestNotifPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    fun openExternalUrl(url: String) {
        try {
            // Hands the link to whatever app handles ACTION_VIEW for it; with none installed the
            // exception becomes a toast instead of a crash.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            toast("No app on this device can open that link.")
        }
    }

    /**
     * Creates the TextView, appends it to parent and returns it; size is in sp, 15 by default.
     */
    private fun label(parent: LinearLayout, text: String, color: Int, size: Float = 15f) =
        TextView(this).apply {
            this.text = text
            setTextColor(color)
            textSize = size
            parent.addView(this)
        }

    /**
     * Always appended to the end of root, so placement follows call order: in renderChat the input
     * lands after the thread layout and before Send.
     */
    private fun field(hint: String) = EditText(this).apply {
        this.hint = hint
        setTextColor(pal.text)
        setHintTextColor(pal.sub)
        root.addView(this)
    }

    private fun button(parent: LinearLayout, text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        setOnClickListener { onClick() }
        parent.addView(this)
    }
}
