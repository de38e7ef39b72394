/*
 * Tests CustomerStatusWorker under Robolectric against the ShopServer that HostTest starts:
 * scheduling and cancelling the unique periodic work, running doWork directly, and reading posted
 * notifications from the shadow NotificationManager. Server data is changed between runs by
 * editing ShopServer's jobs and messages arrays in place, so each run compares new data with what
 * the last run cached.
 */
package com.selvirel.customer

import android.Manifest
import android.app.NotificationManager
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ShopServer

/** The background sync, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CustomerStatusWorkerTest : HostTest() {
    private fun notifications() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /**
     * Runs one sync on the calling thread and returns its Result.
     */
    private fun runWorker() = TestListenableWorkerBuilder<CustomerStatusWorker>(ctx).build().doWork()

    @Test
    fun periodicSyncRunsOnNetworkAndCancels() {
        signedIn("TF-1001", "AB1 2CD")
        CustomerStatusWorker.schedulePeriodicSync(ctx)
        val wm = WorkManager.getInstance(ctx)
        // single() fails unless scheduling left exactly one entry under that unique name.
        val work = wm.getWorkInfosForUniqueWork("my_selvirel_customer_sync").get().single()
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        // Meeting the constraints runs the worker through HostTest's SynchronousExecutor, so the
        // cache is filled before the next assertion.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(work.id)
        assertEquals("Alice Brown", CustomerStore.getCachedDashboard(ctx)!!.getString("customer_name"))
        CustomerStatusWorker.cancelSync(ctx)
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfoById(work.id).get()!!.state)
    }

    @Test
    fun firstSyncIsQuietButEnRouteThenEachChangeNotifies() {
        // Granted so the worker's notifications are posted and can be read back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedIn("TF-1001", "AB1 2CD")
        assertEquals(Result.success(), runWorker())
        assertNotNull(CustomerStore.getCachedDashboard(ctx))
        // Notification ids are job id × 4 plus an offset; the first run posts only job 102's en
        // route notice (offset 0), so the count is exactly 1.
        val enroute = notifications().getNotification(102 * 4)
        assertEquals(CustomerStatusWorker.CHANNEL_ENROUTE, enroute.channelId)
        assertEquals(1, notifications().size())
        // The notification's tap intent must open MainActivity.
        val open = shadowOf(enroute.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)

        // The workshop moves job 101 on and writes to it, and puts a quote on job 102.
        ShopServer.jobs.getJSONObject(0).put("status", "Repaired")
        ShopServer.jobs.getJSONObject(1).put("quote_needs_action", true).put("gross_fmt", "£40.00")
        ShopServer.messages.put(JSONObject().put("booking_id", 101).put("sender", "staff")
            .put("body", "Ready.").put("created_at", "2026-12-16 09:00").put("read", false))
        // The second run expects offset 1 for the new quote, 2 for the status change and 3, on the
        // updates channel, after the unread staff message.
        assertEquals(Result.success(), runWorker())
        assertEquals("🔧 TF-1001: Repaired", notifications().getNotification(101 * 4 + 2).extras.getString("android.title"))
        assertEquals("📋 Quote Ready for TF-1002", notifications().getNotification(102 * 4 + 1).extras.getString("android.title"))
        assertEquals(CustomerStatusWorker.CHANNEL_UPDATES, notifications().getNotification(101 * 4 + 3).channelId)

        // En route outranks a status change on the same run.
        ShopServer.jobs.getJSONObject(0).put("enroute_active", true).put("status", "Out for Delivery")
        runWorker()
        assertEquals(CustomerStatusWorker.CHANNEL_ENROUTE, notifications().getNotification(101 * 4).channelId)
        // Offset 2 still has the "Repaired" title, so the change to "Out for Delivery" posted no
        // status notice while en route was posted.
        assertEquals("🔧 TF-1001: Repaired", notifications().getNotification(101 * 4 + 2).extras.getString("android.title"))
    }

    @Test
    fun noTokenSucceedsWithoutCall() {
        ShopServer.stop() // any call would now fail and ask for a retry
        // Success with the server down shows the worker returns before any request when no token
        // is stored.
        assertEquals(Result.success(), runWorker())
        assertNull(CustomerStore.getCachedDashboard(ctx))
    }

    @Test
    fun unknownTokenSucceedsAndClearsStore() {
        // A token the server never issued gets a 401; the worker must finish with success, not
        // retry, and clear the token and cache.
        CustomerStore.saveToken(ctx, "not-a-token")
        CustomerStore.saveCachedDashboard(ctx, "{}")
        assertEquals(Result.success(), runWorker())
        assertEquals("", CustomerStore.getToken(ctx))
        assertNull(CustomerStore.getCachedDashboard(ctx))
    }

    @Test
    fun unreachableServerRetries() {
        signedIn("TF-1001", "AB1 2CD")
        ShopServer.stop()
        // A connection failure yields retry, leaving WorkManager to run the sync again later.
        assertEquals(Result.retry(), runWorker())
    }
}
