package com.calravel.core.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.calravel.R
import com.calravel.core.data.Heartbeat
import com.calravel.core.location.LocationTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "Uvijek aktivno": foreground servis koji svakih nekoliko minuta šalje izvještaj (Heartbeat)
 * i, uz dozvolu, lokaciju.
 */
class HeartbeatService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.sync_hb_channel), NotificationManager.IMPORTANCE_MIN)
            )
        }
        val n = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle(getString(R.string.sync_hb_notif))
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, NOTIF_ID, n,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0)
        // One loop per service instance; a repeated start only refreshes the notification.
        if (loop?.isActive != true) {
            loop = scope.launch {
                while (isActive) {
                    Heartbeat.send(this@HeartbeatService)
                    if (LocationTracker.permission(this@HeartbeatService) != LocationTracker.Perm.NONE) {
                        LocationTracker.reportNow(this@HeartbeatService)
                    }
                    delay(INTERVAL_MS)
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "heartbeat"
        private const val NOTIF_ID = 4711
        const val INTERVAL_MS = 5 * 60_000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, HeartbeatService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, HeartbeatService::class.java))
        }

        /** Sends one report now ("Pošalji sada"), off the main thread. */
        suspend fun report(context: Context): Boolean =
            withContext(Dispatchers.IO) { Heartbeat.send(context) }
    }
}
