/*
 * Runs Registration.send in the background and asks WorkManager to retry, using its backoff,
 * whenever send returns false.
 */
package com.calravel.core.data

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

class RegistrationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result =
        if (Registration.send(applicationContext)) Result.success() else Result.retry()
}
