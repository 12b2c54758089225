package com.calravel.feature.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.core.content.ContextCompat
import com.calravel.core.data.SettingsRepository
import com.calravel.core.dns.DnsVpnService

/** Upravljanje zaštitom (DNS VPN) iz sučelja i servisa. */
object VpnController {

    /** Namjera za sistemski pristanak na VPN, ili null kad je pristanak već dan. */
    fun prepare(context: Context): Intent? = VpnService.prepare(context)

    /** Uključuje zaštitu (korisnikov izbor se pamti) i pokreće servis. */
    fun start(context: Context) {
        // The choice is stored before the start request, so it stays on even if starting the
        // service throws.
        SettingsRepository(context).protectionEnabled = true
        // This is a foreground start: the service has to call startForeground soon after, or
        // Android stops it.
        ContextCompat.startForegroundService(
            context,
            Intent(context, DnsVpnService::class.java).setAction(DnsVpnService.ACTION_START),
        )
    }

    /** Isključuje zaštitu i zaustavlja servis. */
    fun stop(context: Context) {
        SettingsRepository(context).protectionEnabled = false
        // With no instance nothing is stopped, but the flag above is still cleared.
        DnsVpnService.instance?.shutdown()
    }

    /** Nove liste, uzvodni poslužitelj i pauza ulaze u filtar koji radi, bez ponovnog pokretanja. */
    fun reload(context: Context) {
        // Does nothing while the service is not running.
        DnsVpnService.instance?.reload()
    }

    /** Ponovno uspostavlja VPN sučelje (rute, izostavljene aplikacije). */
    fun rebuild(context: Context) {
        DnsVpnService.instance?.rebuild()
    }
}
