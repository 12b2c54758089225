package com.calravel.core.data

import android.content.Context
import com.calravel.core.dns.DnsVpnService

/**
 * Privremena pauza filtriranja. VPN ostaje uključen i samo propušta sve upite dok traje
 * [SettingsRepository.pausedUntil]; servis sam vraća filtriranje kad vrijeme istekne.
 */
object PauseManager {

    fun pause(context: Context, minutes: Int) {
        SettingsRepository(context).pausedUntil = System.currentTimeMillis() + minutes * 60_000L
        DnsVpnService.instance?.pauseChanged()
    }

    /** Prekida pauzu: filtriranje se vraća odmah. */
    fun cancel(context: Context) {
        val settings = SettingsRepository(context)
        if (settings.pausedUntil == 0L) return
        settings.pausedUntil = 0L
        DnsVpnService.instance?.pauseChanged()
    }
}
