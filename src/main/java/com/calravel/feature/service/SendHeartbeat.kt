/*
 * Runs Heartbeat.send on the IO dispatcher and puts the outcome into the caller's Compose state
 * objects, copying the stored last-sent data on success.
 */
package com.calravel.feature.service

import android.content.Context
import androidx.compose.runtime.MutableState
import com.calravel.R
import com.calravel.core.data.Heartbeat
import com.calravel.core.data.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sendet den Heartbeat auf dem IO-Dispatcher; bei Erfolg werden die zuletzt gesendeten Daten übernommen.
internal suspend fun sendHeartbeat(
    context: Context,
    settings: SettingsRepository,
    hbStatus: MutableState<String>,
    lastJson: MutableState<String>,
    lastAt: MutableState<Long>
) {
    // Only the send runs on Dispatchers.IO; the state updates below run after withContext returns
    // to the caller's context.
    val ok = withContext(Dispatchers.IO) { Heartbeat.send(context) }
    hbStatus.value = context.getString(if (ok) R.string.svc_heartbeat_sent else R.string.svc_heartbeat_fail)
    // On failure lastJson and lastAt keep their earlier values, so the last successful heartbeat
    // stays shown.
    if (ok) {
        lastJson.value = settings.lastHeartbeatJson
        lastAt.value = settings.lastHeartbeatAt
    }
}
