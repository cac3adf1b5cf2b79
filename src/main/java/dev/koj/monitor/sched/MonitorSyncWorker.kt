/*
 * Runs one full monitor cycle as a WorkManager job on the shared runtime. buildOneTime gives the
 * one-off request used alongside the periodic schedule.
 */
package dev.koj.monitor.sched

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import dev.koj.monitor.runtime.MonitorRuntime

/**
 * Whole-pipeline [CoroutineWorker]: delegates to [MonitorRuntime.runCycle] (discovery -> promote -> upload).
 * Scheduled by [MonitorScheduler].
 */
class MonitorSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Any exception from runCycle propagates out of doWork; success is reported only when the
        // cycle returns.
        MonitorRuntime.get(applicationContext).runCycle()
        return Result.success()
    }

    companion object {
        fun buildOneTime(): OneTimeWorkRequest = OneTimeWorkRequest.Builder(MonitorSyncWorker::class.java).build()
    }
}
