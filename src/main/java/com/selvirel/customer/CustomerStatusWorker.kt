/*
 * Periodically pulls a dashboard payload for a logged-in customer, caches it, and turns per-job
 * changes into local notifications. The companion object creates two notification channels,
 * enqueues or cancels one unique periodic WorkManager job, and posts alerts; WorkManager calls
 * doWork on each period. For each active job, doWork compares a small JSON snapshot (status,
 * en-route flag, quote flag, unread count) with the one CustomerStore kept from the previous run.
 * It posts at most one of the en-route, quote or status alerts, plus an optional message alert,
 * then saves the new snapshot. Notification ids are derived from the job id, so a newer alert of
 * the same kind replaces the older one.
 */
package com.selvirel.customer

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * CustomerStatusWorker — Background sync worker that fetches the "sync_dashboard" data every
 * 15 minutes when the customer is logged in. Fires live notifications on status/ETA/quote/message changes.
 *
 * Scheduled with WorkManager constraints (network connected) via CustomerStatusWorker.schedulePeriodicSync(ctx).
 *
 * Two notification channels are created:
 *   selvirel_customer_enroute  — "Engineer En Route" / live ETA changes (HIGH importance)
 *   selvirel_customer_updates  — general job / quote / message status changes (DEFAULT)
 */
class CustomerStatusWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    /**
     * The channel ids must match between ensureChannels and postAlert. WORK_NAME keys the unique
     * work, so scheduling and cancelling act on the same job.
     */
    companion object {
        const val CHANNEL_ENROUTE = "selvirel_customer_enroute"
        const val CHANNEL_UPDATES = "selvirel_customer_updates"
        private const val WORK_NAME = "my_selvirel_customer_sync"

        /**
         * Ensure notification channels exist (safe to call repeatedly — Android is idempotent).
         */
        fun ensureChannels(ctx: Context) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ENROUTE,
                    "Engineer En Route Alerts",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply { description = "Live ETA notifications when your selviRel On-Site engineer is on the way" })
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_UPDATES,
                    "Workshop & Job Updates",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply { description = "Status updates, repair quotes, and messages from our workshop" })
        }

        /**
         * Schedule a 15-minute periodic sync. Safe to call from every startup — KEEP policy
         * ensures the existing job is not reset if already enqueued.
         */
        fun schedulePeriodicSync(ctx: Context) {
            ensureChannels(ctx)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Fifteen minutes is WorkManager's minimum periodic interval, and the network
            // constraint holds runs until a connection exists.
            val request = PeriodicWorkRequestBuilder<CustomerStatusWorker>(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()
            // Under KEEP, if work with this name is already enqueued the new request is dropped,
            // and the existing schedule carries on.
            WorkManager.getInstance(ctx.applicationContext).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /** Cancel the periodic sync. */
        fun cancelSync(ctx: Context) {
            // Cancelling by name stops future runs only; stored snapshots and the cached dashboard
            // are not touched here.
            WorkManager.getInstance(ctx.applicationContext).cancelUniqueWork(WORK_NAME)
        }

        private fun postAlert(
            ctx: Context,
            notifId: Int,
            channelId: String,
            title: String,
            body: String,
        ) {
            // On Android 13 and later, posting needs the runtime POST_NOTIFICATIONS grant; without
            // it the alert is dropped before anything is built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                ) return
            }
            val openIntent = Intent(ctx, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Using notifId as the request code gives each alert kind its own PendingIntent
            // instead of sharing one across jobs.
            val pi =
                PendingIntent.getActivity(
                    ctx,
                    notifId,
                    openIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            // The priority mirrors the channel importance, because devices that ignore channels
            // read priority instead.
            val notification =
                NotificationCompat.Builder(ctx, channelId)
                    .setSmallIcon(R.drawable.ic_notif_selvirel)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(
                        if (channelId == CHANNEL_ENROUTE) NotificationCompat.PRIORITY_HIGH
                        else NotificationCompat.PRIORITY_DEFAULT,
                    )
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build()
            NotificationManagerCompat.from(ctx).notify(notifId, notification)
        }
    }

    override fun doWork(): Result {
        val ctx = applicationContext
        // A blank token returns success rather than failure, so WorkManager does not back off and
        // the periodic schedule stays in place.
        if (CustomerStore.getToken(ctx).isBlank()) return Result.success() // no token, nothing to sync
        ensureChannels(ctx)

        val resp = CustomerStore.getJson(ctx, "sync_dashboard")
        // An unauthorized response ends the run as success, since retrying would not help. Any
        // other failure asks WorkManager to retry with backoff.
        if (!resp.optBoolean("ok", false)) {
            return if (resp.optBoolean("unauthorized", false)) Result.success() else Result.retry()
        }

        // Always refresh local cache
        CustomerStore.saveCachedDashboard(ctx, resp.toString())

        // A payload without active_jobs still counts as success; the cache was already saved
        // above.
        val activeJobs = resp.optJSONArray("active_jobs") ?: return Result.success()
        for (i in 0 until activeJobs.length()) {
            val job = activeJobs.optJSONObject(i) ?: continue
            // The job id keys both the snapshot and the notification ids, so entries without a
            // positive id are skipped.
            val jobId = job.optInt("id", 0)
            if (jobId <= 0) continue

            val ref = job.optString("ref", "Job")
            val title = job.optString("device_title", "Your Device")
            val channel = job.optString("channel", "Workshop")
            val status = job.optString("status", "Booked In")
            val enroute = job.optBoolean("enroute_active", false)
            // If the server omits the ETA, the alert title shows the default of 12 minutes.
            val etaMins = job.optInt("enroute_eta_mins", 12)
            val engName = job.optString("enroute_engineer", "Your selviRel Engineer")
            val quoteNeedsAction = job.optBoolean("quote_needs_action", false)
            val grossFmt = job.optString("gross_fmt", "")
            val unreadMsgs = job.optInt("unread_messages", 0)

            // Compare against last-known snapshot to detect what changed
            val lastSnap = CustomerStore.getJobNotifSnapshot(ctx, jobId)
            // Only these four fields are stored, so later ETA or engineer-name changes never raise
            // an alert on their own.
            val newSnap = JSONObject()
                .put("status", status)
                .put("enroute", enroute)
                .put("quote", quoteNeedsAction)
                .put("unread", unreadMsgs)
                .toString()

            // On a job's first sighting, only the en-route alert can fire. Its current status,
            // quote and unread count become the baseline without notifying.
            if (lastSnap.isBlank()) {
                // First time this job appears — record quietly, fire "en route" if already active
                if (enroute) {
                    // Each job owns four ids: jobId*4 for en route, +1 for quote, +2 for status
                    // and +3 for messages. Job 7 uses 28 to 31, and job 8 starts at 32, so the
                    // ranges never overlap.
                    postAlert(
                        ctx,
                        notifId = jobId * 4,
                        channelId = CHANNEL_ENROUTE,
                        title = "🚐 $engName is En Route (~${etaMins}m)",
                        body = "Heading to your property now for $ref ($title).",
                    )
                }
                // The snapshot is written even when no alert was posted, so the next run compares
                // against this state.
                CustomerStore.saveJobNotifSnapshot(ctx, jobId, newSnap)
                continue
            }

            // A snapshot that cannot be parsed acts as empty. A blank prevStatus then suppresses
            // the status alert, while prevEnroute false can still fire en route.
            val last = try { JSONObject(lastSnap) } catch (_: Throwable) { JSONObject() }
            val prevStatus = last.optString("status", "")
            val prevEnroute = last.optBoolean("enroute", false)
            val prevQuote = last.optBoolean("quote", false)
            val prevUnread = last.optInt("unread", 0)

            // 1. Engineer just started routing → highest priority alert
            if (enroute && !prevEnroute) {
                // Only a false-to-true change alerts, so staying en route across runs does not
                // repost. Because of the else-if chain, this alert hides a quote or status change
                // detected in the same run.
                postAlert(
                    ctx,
                    notifId = jobId * 4,
                    channelId = CHANNEL_ENROUTE,
                    title = "🚐 $engName is En Route (~${etaMins}m)",
                    body = "Heading to your property now for $ref ($title).",
                )
            } else if (quoteNeedsAction && !prevQuote) {
                // 2. A repair quote just dropped and needs customer action
                postAlert(
                    ctx,
                    notifId = jobId * 4 + 1,
                    channelId = CHANNEL_UPDATES,
                    title = "📋 Quote Ready for $ref",
                    body = "Tap to review & approve your quote ($grossFmt) for $title.",
                )
            } else if (status != prevStatus && prevStatus.isNotBlank()) {
                // 3. General job status progression
                postAlert(
                    ctx,
                    notifId = jobId * 4 + 2,
                    channelId = CHANNEL_UPDATES,
                    title = "🔧 $ref: $status",
                    body = "$title ($channel) is now marked as $status.",
                )
            }

            // 4. New unread messages from selviRel
            if (unreadMsgs > prevUnread) {
                // The message alert is checked apart from the chain. For example, going from 2 to
                // 3 unread posts "3 unread". A drop to 0 is saved silently, so a later rise to 1
                // alerts again.
                postAlert(
                    ctx,
                    notifId = jobId * 4 + 3,
                    channelId = CHANNEL_UPDATES,
                    title = "💬 New Message from selviRel",
                    body = "You have $unreadMsgs unread message(s) on $ref ($title).",
                )
            }

            // Update snapshot for next run
            CustomerStore.saveJobNotifSnapshot(ctx, jobId, newSnap)
        }

        // The run reports success even when some job entries were skipped as malformed.
        return Result.success()
    }
}
