// Stand-in for the repair shop's server (api_customer_app.php), which can't be had here: it answers on
// 127.0.0.1, at the port of the selvirel.base_origin property, the actions the app calls. It keeps
// customers, jobs and messages from seed.json, and its codes and tokens, in memory; its outbox stands in
// for the SMS/e-mail gateway that sends one-time codes. The tests start it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

object ShopServer {
    /** Every one-time code "sent", as identifier to code, newest last. */
    val outbox = mutableListOf<Pair<String, String>>()
    lateinit var customers: JSONArray
    lateinit var jobs: JSONArray
    lateinit var messages: JSONArray
    private val codes = HashMap<String, String>()
    private val tokens = HashMap<String, Int>()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    /** Loads the seed data afresh and starts serving, unless it already does. */
    @Synchronized
    fun start() {
        val seed = JSONObject(File("stubs/seed.json").readText())
        customers = seed.getJSONArray("customers")
        jobs = seed.getJSONArray("jobs")
        messages = seed.getJSONArray("messages")
        outbox.clear()
        codes.clear()
        tokens.clear()
        if (server == null) {
            val port = URI(System.getProperty("selvirel.base_origin")).port
            server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/api_customer_app.php") { handle(it) }
                start()
            }
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun list(arr: JSONArray) = (0 until arr.length()).map { arr.getJSONObject(it) }

    private fun ok() = JSONObject().put("ok", true)

    private fun refuse(error: String) = JSONObject().put("ok", false).put("error", error)

    private fun customerByIdent(ident: String) = list(customers).firstOrNull {
        ident.isNotBlank() && (it.getString("email").equals(ident, true) || it.getString("phone") == ident)
    }

    private fun ownJob(customerId: Int, jobId: Int?) =
        list(jobs).firstOrNull { it.getInt("id") == jobId && it.getInt("customer_id") == customerId }

    private fun newToken(customerId: Int): JSONObject {
        val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = customerId
        return ok().put("token", token)
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val query = ex.requestURI.rawQuery.orEmpty().split("&")
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank { "{}" })
        val customerId = tokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
        val action = query["action"]
        var status = 200
        val answer = when {
            action == "request_otp" -> requestOtp(body.optString("identifier").trim())
            action == "verify_otp" -> verifyOtp(body.optString("identifier").trim(), body.optString("code").trim())
            action == "login_ticket_lookup" -> ticketLookup(body.optString("job_ref").trim(), body.optString("verifier"))
            action !in setOf("sync_dashboard", "get_messages", "send_message") -> refuse("Unknown action.")
            customerId == null -> {
                status = 401
                refuse("Unknown or expired session.")
            }
            action == "sync_dashboard" -> dashboard(customerId)
            action == "get_messages" -> thread(customerId, query["booking_id"]?.toIntOrNull())
            else -> send(customerId, body.optInt("booking_id"), body.optString("message").trim())
        }
        val bytes = answer.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun requestOtp(ident: String): JSONObject {
        customerByIdent(ident) ?: return refuse("No customer found with that email or phone.")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[ident.lowercase()] = code
        outbox += ident to code
        println("[shop stand-in] code $code sent to $ident")
        return ok().put("message", "We sent a code to $ident.")
    }

    private fun verifyOtp(ident: String, code: String): JSONObject {
        val customer = customerByIdent(ident)
        if (customer == null || codes[ident.lowercase()] != code) return refuse("That code is wrong or has expired.")
        codes.remove(ident.lowercase())
        return newToken(customer.getInt("id"))
    }

    private fun ticketLookup(ref: String, verifier: String): JSONObject {
        val job = list(jobs).firstOrNull { it.getString("ref").equals(ref, true) }
        val customer = list(customers).firstOrNull { it.getInt("id") == job?.getInt("customer_id") }
        fun norm(s: String) = s.replace(" ", "").uppercase()
        if (customer == null || norm(customer.getString("postcode")) != norm(verifier)) {
            return refuse("That booking reference and postcode do not match.")
        }
        return newToken(customer.getInt("id"))
    }

    private fun dashboard(customerId: Int): JSONObject {
        val active = JSONArray()
        for (job in list(jobs).filter { it.getInt("customer_id") == customerId }) {
            val unread = list(messages).count {
                it.getInt("booking_id") == job.getInt("id") && it.getString("sender") == "staff" && !it.getBoolean("read")
            }
            active.put(JSONObject(job.toString()).put("unread_messages", unread))
        }
        val name = list(customers).first { it.getInt("id") == customerId }.getString("name")
        return ok().put("customer_name", name).put("active_jobs", active)
    }

    private fun thread(customerId: Int, jobId: Int?): JSONObject {
        ownJob(customerId, jobId) ?: return refuse("Job not found.")
        val out = JSONArray()
        for (m in list(messages).filter { it.getInt("booking_id") == jobId }) {
            if (m.getString("sender") == "staff") m.put("read", true)
            out.put(JSONObject().put("sender", m.getString("sender")).put("body", m.getString("body"))
                .put("created_at", m.getString("created_at")))
        }
        return ok().put("messages", out)
    }

    private fun send(customerId: Int, jobId: Int, text: String): JSONObject {
        ownJob(customerId, jobId) ?: return refuse("Job not found.")
        if (text.isEmpty()) return refuse("Please type a message.")
        messages.put(JSONObject().put("booking_id", jobId).put("sender", "customer").put("body", text)
            .put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())).put("read", false))
        return ok()
    }
}
