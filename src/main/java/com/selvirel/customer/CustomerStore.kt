/*
 * Keeps the customer app's bearer token, theme choice, cached dashboard JSON and per-job
 * notification snapshots in one preferences file, and exchanges JSON with a single API endpoint
 * over HttpURLConnection. Every read or write gets its preferences through prefs(), which tries an
 * encrypted file and falls back to a separate plain private file if that throws. getJson and
 * postJson build a connection, attach the stored token when there is one, and pass it to
 * readResponse, which always returns a JSONObject and wipes the session on HTTP 401. Two helpers
 * turn text into a QR bitmap and a picked image into a Base64 JPEG. The network calls block until
 * the server answers or times out.
 */
package com.selvirel.customer

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object CustomerStore {

    /**
     * Read from a JVM system property, so the origin can be overridden at runtime; the literal is
     * used only when the property is unset.
     */
    val BASE_ORIGIN: String = System.getProperty("selvirel.base_origin", "https://www.techfix.example")
    val API_URL      = "$BASE_ORIGIN/api_customer_app.php"
    const val APP_VERSION_NAME = "1.1.0"
    const val APP_VERSION_CODE = 2

    /**
     * Builds the master key and preferences again on each call. If the encrypted file cannot be
     * created, values go to the fallback file instead, and anything saved in one file is not
     * visible through the other.
     */
    private fun prefs(ctx: Context): SharedPreferences {
        return try {
            val master = MasterKey.Builder(ctx.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                ctx.applicationContext,
                "my_selvirel_customer_vault",
                master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (_: Throwable) {
            ctx.applicationContext.getSharedPreferences(
                "my_selvirel_customer_vault_fallback",
                Context.MODE_PRIVATE
            )
        }
    }

    /**
     * Yields "" when no token is stored; both request builders test isNotBlank before sending an
     * Authorization header.
     */
    fun getToken(ctx: Context): String = prefs(ctx).getString("bearer_token", "") ?: ""

    fun saveToken(ctx: Context, token: String) {
        // Trimmed so that stray whitespace never reaches the Bearer header.
        prefs(ctx).edit().putString("bearer_token", token.trim()).apply()
    }

    /**
     * Removes the token, the cached dashboard and every notification snapshot, but keeps an
     * explicit theme choice.
     */
    fun clearSession(ctx: Context) {
        val p = prefs(ctx)
        // Checked first so that a user who never picked a theme keeps following the system,
        // instead of having the system's current mode frozen in as a choice.
        val hadTheme = p.contains("light_theme")
        // Read before clear(), because after clearing, isLightTheme would only report the system
        // mode.
        val wasLight = isLightTheme(ctx)
        val ed = p.edit().clear()
        if (hadTheme) {
            ed.putBoolean("light_theme", wasLight)
        }
        ed.apply()
    }

    /** Stored user choice if present, otherwise follows the system night mode. */
    fun isLightTheme(ctx: Context): Boolean {
        val p = prefs(ctx)
        if (p.contains("light_theme")) {
            return p.getBoolean("light_theme", true)
        }
        // If the night bits equal UI_MODE_NIGHT_YES the result is false (dark); NO or UNDEFINED
        // give light.
        val night = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return night != Configuration.UI_MODE_NIGHT_YES
    }

    fun setLightTheme(ctx: Context, light: Boolean) {
        prefs(ctx).edit().putBoolean("light_theme", light).apply()
    }

    fun saveCachedDashboard(ctx: Context, rawJson: String) {
        prefs(ctx).edit().putString("cached_dashboard", rawJson).apply()
    }

    fun getCachedDashboard(ctx: Context): JSONObject? {
        // Returns null both when nothing is cached and when the stored text is not valid JSON.
        val raw = prefs(ctx).getString("cached_dashboard", null) ?: return null
        return try { JSONObject(raw) } catch (_: Throwable) { null }
    }

    /**
     * One key per job, for example job 42 uses "notif_snap_42"; an empty string means no snapshot
     * has been saved yet.
     */
    fun getJobNotifSnapshot(ctx: Context, jobId: Int): String =
        prefs(ctx).getString("notif_snap_$jobId", "") ?: ""

    fun saveJobNotifSnapshot(ctx: Context, jobId: Int, snap: String) {
        prefs(ctx).edit().putString("notif_snap_$jobId", snap).apply()
    }

    private fun readResponse(ctx: Context, conn: HttpURLConnection, payload: ByteArray? = null): JSONObject {
        return try {
            // The payload must be written before responseCode is read, because that sends the
            // request.
            payload?.let { bytes -> conn.outputStream.use { it.write(bytes) } }
            val code = conn.responseCode
            // errorStream can be null, in which case the body becomes "".
            val stream: InputStream? = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            // On 401 the server body is ignored: the stored session is cleared and a fixed object
            // with unauthorized set to true is returned.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                clearSession(ctx)
                JSONObject(
                    """{"ok":false,"unauthorized":true,"error":"Please sign in to view your TechFix jobs."}"""
                )
            } else {
                if (body.isBlank()) {
                    // For example, a 204 with no body gives "Empty server response (204)."
                    JSONObject("""{"ok":false,"error":"Empty server response (${code})."}""")
                } else {
                    JSONObject(body)
                }
            }
        } catch (t: Throwable) {
            // Timeouts, failed writes, I/O errors and non-JSON bodies all become an ok:false
            // object. quote() escapes the message so the JSON stays valid.
            JSONObject("""{"ok":false,"error":${JSONObject.quote(t.localizedMessage ?: "Network connection unavailable.")}}""")
        } finally {
            // Runs on success, on 401 and after an exception alike.
            conn.disconnect()
        }
    }

    fun getJson(ctx: Context, actionQuery: String): JSONObject {
        // actionQuery is appended without encoding, so any further "&key=value" pairs it contains
        // reach the server as separate parameters.
        val conn =
            URL("$API_URL?action=$actionQuery").openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 12000
        conn.readTimeout = 18000
        conn.setRequestProperty("Accept", "application/json")
        val tok = getToken(ctx)
        if (tok.isNotBlank()) {
            conn.setRequestProperty("Authorization", "Bearer $tok")
        }
        return readResponse(ctx, conn)
    }

    fun postJson(
        ctx: Context,
        action: String,
        body: JSONObject,
        authenticated: Boolean = true,
    ): JSONObject {
        // Here the action is URL-encoded, so characters such as "&" stay inside the action value.
        val esc = URLEncoder.encode(action, "UTF-8")
        val url = URL("$API_URL?action=$esc")
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 12000
            readTimeout = 22000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            // Callers pass false for requests that must go without a token, even when one is
            // stored.
            if (authenticated) {
                val tok = getToken(ctx)
                if (tok.isNotBlank()) {
                    setRequestProperty("Authorization", "Bearer $tok")
                }
            }
        }
        return readResponse(ctx, conn, bytes)
    }

    fun generateQrBitmap(content: String, sizePx: Int = 640): Bitmap? {
        if (content.isBlank()) return null
        return try {
            // The margin hint sets the quiet zone around the code to one module.
            val hints = mapOf(EncodeHintType.MARGIN to 1)
            val writer = QRCodeWriter()
            val matrix = writer.encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
            val pixels = IntArray(sizePx * sizePx)
            for (y in 0 until sizePx) {
                val row = y * sizePx
                for (x in 0 until sizePx) {
                    // The matrix is indexed by column then row, while pixels are row-major; with
                    // size 640, point (3, 2) lands at index 2*640+3 = 1283.
                    pixels[row + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
                }
            }
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, sizePx, 0, 0, sizePx, sizePx)
            bitmap
        } catch (_: Throwable) {
            null
        }
    }

    fun encodeUriToJpegBase64(ctx: Context, uri: Uri, maxDim: Int = 1440): String? {
        val decoded = try {
            // A null stream, a stream decodeStream cannot read as an image, and any exception all
            // end in a null result.
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (_: Throwable) {
            null
        } ?: return null

        return try {
            var bmp = decoded
            val mx = maxOf(bmp.width, bmp.height)
            // Only images larger than maxDim shrink, keeping aspect ratio: 4000x3000 with maxDim
            // 1440 gives ratio 0.36 and 1440x1080.
            if (mx > maxDim && mx > 0) {
                val ratio = maxDim.toFloat() / mx.toFloat()
                val nw = (bmp.width * ratio).toInt().coerceAtLeast(1)
                val nh = (bmp.height * ratio).toInt().coerceAtLeast(1)
                bmp = Bitmap.createScaledBitmap(bmp, nw, nh, true)
            }
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 84, baos)
            // NO_WRAP keeps the Base64 text on one line with no line breaks.
            Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } catch (_: Throwable) {
            null
        }
    }
}
