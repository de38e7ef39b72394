/*
 * Checks CustomerStore helpers under Robolectric: token trimming and what clearSession keeps, QR
 * bitmap size, and JPEG encoding of an image Uri with downscaling.
 */
package com.selvirel.customer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** CustomerStore's public calls and the session rules the other jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CustomerStoreTest : HostTest() {

    @Test
    fun tokenIsTrimmedAndSignOutKeepsOnlyAChosenTheme() {
        CustomerStore.saveToken(ctx, "  tok123 \n")
        assertEquals("tok123", CustomerStore.getToken(ctx))
        CustomerStore.clearSession(ctx)
        assertEquals("", CustomerStore.getToken(ctx))
        // "+night" puts the system in dark mode, so with no stored choice isLightTheme is false.
        RuntimeEnvironment.setQualifiers("+night")
        assertFalse(CustomerStore.isLightTheme(ctx)) // no choice was stored: it follows the system
        CustomerStore.setLightTheme(ctx, true)
        CustomerStore.clearSession(ctx)
        // The stored light choice outlives clearSession and outranks night mode.
        assertTrue(CustomerStore.isLightTheme(ctx))
    }

    @Test
    fun qrBitmapIsSquareAndNullForBlankContent() {
        assertNull(CustomerStore.generateQrBitmap("  "))
        val qr = CustomerStore.generateQrBitmap("https://shop.example/pass/TF-1002", 200)!!
        assertEquals(200, qr.width)
        assertEquals(200, qr.height)
    }

    @Test
    fun jpegIsScaledDownToMaxDimAndNullForUnreadableUri() {
        val png = File.createTempFile("photo", ".png").apply { deleteOnExit() }
        // A 400 × 200 PNG is written to a temp file as the source image.
        png.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val b64 = CustomerStore.encodeUriToJpegBase64(ctx, Uri.fromFile(png), 100)!!
        assertFalse(b64.contains("\n"))
        val bytes = Base64.decode(b64, Base64.NO_WRAP)
        // FF D8 is the JPEG start-of-image marker, proving the output was re-encoded as JPEG.
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        val jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // With max dimension 100, the longer side 400 becomes 100 and 200 becomes 50, keeping the
        // 2:1 shape.
        assertEquals(100, jpeg.width)
        assertEquals(50, jpeg.height)
        assertNull(CustomerStore.encodeUriToJpegBase64(ctx, Uri.fromFile(File(png.path + ".missing"))))
    }
}
