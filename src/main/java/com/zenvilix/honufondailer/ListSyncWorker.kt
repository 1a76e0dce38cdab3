package com.zenvilix.honufondailer

import android.content.Context
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Periodic background run of the contacts and call log syncs, also when the app isn't open. */
class ListSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object {
        const val WORK_NAME = "list_sync"

        fun schedule(context: Context) {
            val workManager = try {
                WorkManager.getInstance(context)
            } catch (e: IllegalStateException) {
                // Nothing adds WorkManager's own start-up initializer to this app's manifest, so
                // the first schedule initializes it.
                WorkManager.initialize(context, Configuration.Builder().build())
                WorkManager.getInstance(context)
            }
            // KEEP leaves an already scheduled run and its period alone on every app start.
            workManager.enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(ListSyncWorker::class.java, 15, TimeUnit.MINUTES).build()
            )
        }
    }

    override fun doWork(): Result {
        // Both syncs run on their own threads and skip themselves without permission.
        ListSync.syncContacts(applicationContext)
        ListSync.syncCallLog(applicationContext)
        return Result.success()
    }
}
