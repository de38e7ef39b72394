/*
 * Drives MainActivity under Robolectric as a user would: finds views by text or hint in the decor
 * view tree, types into fields, clicks, and waits with HostTest.until while network results post
 * back to the main looper. ShopServer supplies accounts, jobs and messages; tests stop or restart
 * it to force failures, make it forget tokens, or read the one-time code from its outbox.
 * Assertions also check the stored token and theme and the state of the unique sync work.
 */
package com.selvirel.customer

import android.Manifest
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer

/** The app's screens: MainActivity started as the launcher starts it, used by clicking its views. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : HostTest() {
    private lateinit var activity: MainActivity

    private fun launch() {
        // setup() runs create, start and resume, as the launcher would.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Only onCreate, so that no answer of the server has been drawn yet. */
    private fun create() {
        activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
    }

    /**
     * Depth-first list of every view, the given one first.
     */
    private fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Buttons and EditTexts are TextViews, so this finds buttons by text and fields by hint; it
     * throws if nothing matches.
     */
    private fun view(label: String) = views().filterIsInstance<TextView>().first { it.text.toString() == label || it.hint == label }

    /**
     * Substring match on displayed text; EditTexts are excluded so typed input never counts as
     * shown.
     */
    private fun shows(text: String) = views().any { it is TextView && it !is EditText && it.text.contains(text) }

    private fun type(hint: String, text: String) = view(hint).setText(text)

    private fun click(label: String) = view(label).performClick()

    private fun syncWork() = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("my_selvirel_customer_sync").get()

    @Test
    fun startsOnSignInWithoutTokenElseOnCachedDashboardThenRefreshes() {
        launch()
        assertTrue(shows("Sign in to follow your repairs"))
        signedIn("TF-1001", "AB1 2CD")
        // Written before create, so the first render shows this job as " — Cached" (no channel)
        // until the sync answers.
        CustomerStore.saveCachedDashboard(ctx, """{"ok":true,"active_jobs":[{"id":101,"ref":"TF-1001","status":"Cached"}]}""")
        create()
        assertTrue(shows("— Cached"))
        until { shows("Workshop — Awaiting Parts") }
        // onCreate scheduled the sync exactly once.
        assertEquals(1, syncWork().size)
    }

    @Test
    fun signsInWithOneTimeCodeAfterServerErrors() {
        launch()
        // Stopped so the first send fails with a network error.
        ShopServer.stop()
        type("Email or phone", "alice@example.com")
        click("Send code")
        until { !shows("Sending verification code…") } // the send fails as an error, not a dead thread
        ShopServer.start()
        type("Email or phone", "nobody@example.com")
        click("Send code")
        until { shows("No customer found with that email or phone.") }
        type("Email or phone", "alice@example.com")
        click("Send code")
        until { activity.otpPendingIdent == "alice@example.com" }
        val code = ShopServer.outbox.single().second
        // Picks a six-digit code that differs from the real one, so this attempt is always wrong.
        type("6-digit code", if (code == "000000") "111111" else "000000")
        click("Verify code")
        until { shows("That code is wrong or has expired.") }
        type("6-digit code", code)
        click("Verify code")
        until { shows("TF-1002 · Dell XPS 15") }
        assertTrue(shows("Hello Alice Brown"))
        // A successful verify clears the pending identifier, asks for notification permission and
        // enqueues the sync.
        assertEquals("", activity.otpPendingIdent)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertEquals(WorkInfo.State.ENQUEUED, syncWork().single().state)
    }

    @Test
    fun signsInWithBookingReferenceAndPostcode() {
        launch()
        type("Booking reference", "TF-2001")
        type("Postcode", "AB1 2CD")
        click("Find my booking")
        until { shows("That booking reference and postcode do not match.") }
        // ShopServer compares postcodes without spaces and in upper case, so "ef3 4gh" matches.
        type("Postcode", "ef3 4gh")
        click("Find my booking")
        until { shows("Hello Bob Green") }
        assertTrue(shows("TF-2001 · Galaxy Tab S8"))
        // Only the signed-in customer's jobs are drawn.
        assertFalse(shows("TF-1001"))
        assertEquals(1, syncWork().size)
    }

    @Test
    fun dashboardShowsEachJobAndUnauthorizedReturnsToSignIn() {
        signedIn("TF-1001", "AB1 2CD")
        launch()
        until { shows("TF-1002 · Dell XPS 15") }
        assertTrue(shows("TF-1001 · iPhone 13"))
        assertTrue(shows("Workshop — Awaiting Parts"))
        assertTrue(shows("Sam Reed is en route, about 18 min"))
        assertTrue(shows("Quote awaiting your approval: £89.00"))
        assertTrue(shows("1 unread message(s)"))
        ShopServer.start() // forgets every token it issued
        // Quiet, yet the unauthorized error must still appear on the sign-in screen.
        activity.syncDashboard(true)
        until { shows("Please sign in to view your TechFix jobs.") }
        assertTrue(shows("Sign in to follow your repairs"))
        assertEquals("", CustomerStore.getToken(ctx))
    }

    @Test
    fun passAndGuaranteeTapsOpenTheirUrls() {
        signedIn("TF-1002", "AB1 2CD")
        launch()
        until { shows("Guarantee PDF") }
        // The only ImageView is the job's QR code; its tap starts an ACTION_VIEW intent that the
        // shadow records.
        views().filterIsInstance<ImageView>().single().performClick()
        val pass = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, pass.action)
        assertEquals("https://shop.example/pass/TF-1002", pass.dataString)
        click("Guarantee PDF")
        assertEquals("https://shop.example/guarantee/TF-1002.pdf", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun chatSendsMessageIntoThreadButNotBlankOne() {
        signedIn("TF-1001", "AB1 2CD")
        launch()
        until { shows("TF-1001") }
        // The first Messages button belongs to the first card, job TF-1001.
        views().first { it is Button && it.text.toString() == "Messages" }.performClick()
        until { shows("Your screen is on order.") }
        type("Type a message", "   ")
        click("Send")
        // A blank message must not reach the thread: the count stays 3, and becomes 4 after a real
        // one.
        assertEquals(3, ShopServer.messages.length())
        type("Type a message", "Any news?")
        click("Send")
        until { shows("Any news?") }
        assertEquals(4, ShopServer.messages.length())
        click("← Back")
        assertTrue(shows("TF-1001 · iPhone 13"))
    }

    @Test
    fun themeToggleRedrawsAndSurvivesSignOut() {
        signedIn("TF-1001", "AB1 2CD")
        launch()
        until { shows("TF-1001") }
        val light = CustomerStore.isLightTheme(ctx)
        click(if (light) "Dark theme" else "Light theme")
        // The ScrollView's background must equal the new palette's bg.
        val bg = (views().single { it is ScrollView }.background as ColorDrawable).color
        assertEquals(MainActivity.Pal(!light).bg, bg)
        click("Sign out")
        // The theme chosen before sign-out is kept.
        assertEquals(!light, CustomerStore.isLightTheme(ctx))
    }

    @Test
    fun signOutClearsTokenAndCancelsSync() {
        signedIn("TF-1001", "AB1 2CD")
        launch()
        until { shows("TF-1001 · iPhone 13") }
        click("Sign out")
        assertTrue(shows("Sign in to follow your repairs"))
        assertEquals("", CustomerStore.getToken(ctx))
        // Sign-out cancels the unique sync work.
        assertEquals(WorkInfo.State.CANCELLED, syncWork().single().state)
    }
}
