package com.calravel.feature.notif

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import com.calravel.core.data.SettingsRepository
import com.calravel.feature.appblock.AppBlockRules

/**
 * Slušatelj obavijesti (notif_listener_label): dok je praćenje uključeno, uklanja obavijesti
 * blokiranih aplikacija i broji ih.
 */
class NotifMonitorService : NotificationListenerService() {

    private val settings by lazy { SettingsRepository(this) }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val n = sbn ?: return
        if (!settings.notifMonitorEnabled) return
        if (AppBlockRules.isBlocked(settings, n.packageName)) {
            cancelNotification(n.key)
            settings.addNotifBlocked()
        }
    }
}
