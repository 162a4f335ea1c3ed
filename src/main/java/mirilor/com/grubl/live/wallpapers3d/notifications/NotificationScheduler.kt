/*
 * Builds a job for PromoNotifications that may run no sooner than one day after scheduling, and
 * only with some network connection, then hands it to the system JobScheduler.
 */
package mirilor.com.grubl.live.wallpapers3d.notifications

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.TimeUnit

/**
 * Schedules the promo notification's job (PromoNotifications) for a day after the app was left,
 * with a network for its remote-config fetch. Each schedule replaces the one before (one job id).
 */
class NotificationScheduler {

    fun schedule(ctx: Context) {
        // The one-day latency is a minimum, so the system may run the job later, once a network is
        // available.
        val job = JobInfo.Builder(JOB_ID, ComponentName(ctx, PromoNotifications::class.java))
            .setMinimumLatency(TimeUnit.DAYS.toMillis(1))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        (ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
    }

    companion object {
        const val JOB_ID = 19732
    }
}
