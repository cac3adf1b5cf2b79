package dev.koj.monitor.sched

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the whole-pipeline [MonitorSyncWorker] every 15 minutes. [ensure] is keyed by a unique-work name with
 * KEEP, so calling it again leaves an existing schedule untouched.
 */
object MonitorScheduler {
    private const val UNIQUE_PERIODIC = "koj-monitor-cycle"

    fun ensure(context: Context) {
        // Fifteen minutes is WorkManager's minimum periodic interval.
        val request = PeriodicWorkRequest.Builder(MonitorSyncWorker::class.java, 15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /** Kick one cycle immediately without disturbing the periodic schedule. */
    fun runNow(context: Context) {
        // This one-time request has no unique name, so repeated calls can queue several cycles
        // side by side.
        WorkManager.getInstance(context).beginWith(MonitorSyncWorker.buildOneTime()).enqueue()
    }
}
