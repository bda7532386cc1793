/*
 * Registers a persisted background job that runs OfflineScoreSyncService once any network is
 * available, with exponential backoff starting at 30 seconds. A fixed job id means scheduling
 * again replaces the existing job instead of adding another.
 */
package pl.draririo.saper

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object OfflineScoreSyncScheduler {
    private const val JOB_ID = 1396789330

    fun schedule(context: Context) {
        // Without a JobScheduler the call does nothing.
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        val job = JobInfo.Builder(
            JOB_ID,
            ComponentName(context, OfflineScoreSyncService::class.java)
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()
        scheduler.schedule(job)
    }
}
