package com.calravel.feature.service

import android.content.Context

import com.calravel.core.data.SecurityScanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/* Runs every scan on a background thread; returns
   [flaggedApps, accessibilityApps, notificationApps, deviceAdminApps]. */
suspend fun securityScanResults(context: Context): List<List<Any>> = withContext(Dispatchers.IO) {
    // Order matters: callers read results by index, so reordering or inserting a scan shifts every
    // consumer. Scans run one after another, not in parallel.
    listOf(
        SecurityScanner.scanApps(context),
        SecurityScanner.accessibilityApps(context),
        SecurityScanner.notificationApps(context),
        SecurityScanner.deviceAdminApps(context)
    )
}
