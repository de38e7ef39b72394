package com.selvirel.customer

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer

/** What the Android system and the shop give the app: WorkManager set up, the stand-in server started. */
abstract class HostTest {
    val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHost() {
        ShopServer.start()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** Stores a token the stand-in issued for the customer of that job. */
    fun signedIn(ref: String, postcode: String) {
        val body = JSONObject().put("job_ref", ref).put("verifier", postcode)
        CustomerStore.saveToken(ctx, CustomerStore.postJson(ctx, "login_ticket_lookup", body, false).getString("token"))
    }

    /** Runs the main looper until the app's network work has answered and [done] holds. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
