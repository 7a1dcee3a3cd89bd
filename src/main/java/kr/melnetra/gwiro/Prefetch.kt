package kr.melnetra.gwiro

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Prefetch scheduling through WorkManager.
 *
 * [schedule] and [kick] only run on an unmetered network with battery not low;
 * [downloadNow] only needs any connected network.
 *
 * Work is enqueued with KEEP policies so re-enqueuing an already pending unique
 * work is a no-op.
 */
object Prefetch {
    private const val PERIODIC = "prefetch-periodic"
    private const val KICK = "prefetch-kick"

    private fun wifiOnly(): Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.UNMETERED)
        .setRequiresBatteryNotLow(true)
        .build()

    /** Periodic prefetch every 12 hours. */
    fun schedule(ctx: Context) {
        // KEEP leaves an already scheduled periodic run and its timing untouched instead of
        // restarting the 12-hour period.
        val req = PeriodicWorkRequestBuilder<DownloadWorker>(12, TimeUnit.HOURS)
            .setConstraints(wifiOnly()).build()
        WorkManager.getInstance(ctx)
            .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /** One-off prefetch run. */
    fun kick(ctx: Context) {
        val req = OneTimeWorkRequestBuilder<DownloadWorker>().setConstraints(wifiOnly()).build()
        WorkManager.getInstance(ctx).enqueueUniqueWork(KICK, ExistingWorkPolicy.KEEP, req)
    }

    /** One-shot download for a single id. */
    fun downloadNow(ctx: Context, id: String) {
        val safeId = Api.checkId(id)
        val req = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(workDataOf(DownloadWorker.KEY_ID to safeId))
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        // Unique per id, so requesting the same id again while it is pending enqueues nothing new.
        WorkManager.getInstance(ctx)
            .enqueueUniqueWork("dl-$id", ExistingWorkPolicy.KEEP, req)
    }

    /**
     * Stops only the automatic prefetches; per-id downloads keep running.
     */
    fun cancelAuto(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        wm.cancelUniqueWork(PERIODIC)
        wm.cancelUniqueWork(KICK)
    }

    fun cancelAll(ctx: Context) {
        // Cancels every unfinished job of this app's WorkManager, per-id downloads included.
        WorkManager.getInstance(ctx).cancelAllWork()
    }
}
