/*
 * Fills a caller-supplied JSONObject with a read-only snapshot of the device: Android version and
 * patch level, storage on the app's partition, battery level, charging state and health, active
 * network transport, Private DNS mode, uptime, three permission-like states, and a count of
 * installed packages found in AdApps.PACKAGES. putInto is the only entry point. It calls the
 * private helpers in a fixed order, and each step writes its own keys. Errors are swallowed at
 * several levels, so a failure leaves earlier keys in place and later keys absent instead of
 * propagating.
 */
package com.calravel.core.data

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock

import androidx.core.app.NotificationManagerCompat

import com.calravel.core.common.AdApps

import org.json.JSONObject

/**
 * Checkup potrošačkih komponenti: Android verzija, slobodna memorija, baterija,
 * mreža, uptime, stanje dozvola. Sve kao read-only podaci.
 */
object DeviceHealth {

    /**
     * Mutates json in place and returns nothing. The outer catch stops all further keys after the
     * first uncaught exception, so callers should treat every key as optional.
     */
    fun putInto(json: JSONObject, context: Context) {
        // Every lookup below goes through the application context, whichever component the caller
        // passed in.
        val app = context.applicationContext
        try {
            json.put("androidRelease", Build.VERSION.RELEASE ?: "")
            json.put("sdkInt", Build.VERSION.SDK_INT)
            json.put("securityPatch", Build.VERSION.SECURITY_PATCH ?: "")

            // Slobodna / ukupna pohrana (MB) na particiji gdje živi app.
            try {
                val stat = StatFs(app.filesDir.absolutePath)
                // Integer division truncates. 1,610,612,736 available bytes gives 1536, and
                // anything under 1 MB reports 0.
                val freeMb = stat.availableBytes / (1024 * 1024)
                val totalMb = stat.totalBytes / (1024 * 1024)
                json.put("storageFreeMb", freeMb)
                json.put("storageTotalMb", totalMb)
            } catch (_: Exception) {}

            // Baterija: nivo + punjenje + zdravlje.
            try {
                val bm = app.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
                // Reports -1 when the BatteryManager service cannot be obtained.
                val level = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
                json.put("batteryPct", level)
                // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED broadcast
                // without registering anything, so there is nothing to unregister.
                val intent = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
                // A full battery on the charger counts as charging. A missing intent or extra
                // gives -1, which counts as not charging.
                json.put("charging",
                    status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL)
                val health = intent?.getIntExtra(BatteryManager.EXTRA_HEALTH, -1) ?: -1
                json.put("batteryHealth", healthName(health))
            } catch (_: Exception) {}

            // Mreža: WiFi / Mobilni / Ethernet / drugo / nema.
            json.put("network", networkType(app))

            // Privatni DNS: "strict:<host>" | "automatic" | "off" | "?"
            // (prije Androida 9 nema podršku).
            json.put("privateDns", privateDnsState(app))

            // Uptime od zadnjeg reboota, u satima.
            json.put("uptimeHours", SystemClock.elapsedRealtime() / (1000 * 60 * 60))

            // Stanje dozvola koje diraju i baterija i mreža i notifikacije.
            val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // If PowerManager is unavailable, this reports false rather than leaving the key out.
            json.put("batteryOptIgnored",
                pm?.isIgnoringBatteryOptimizations(app.packageName) ?: false)
            json.put("canInstall", app.packageManager.canRequestPackageInstalls())
            json.put("notifEnabled", NotificationManagerCompat.from(app).areNotificationsEnabled())

            // Broj problematičnih (komercijalnih) appova.
            json.put("problematicApps", countProblematic(app))
        } catch (_: Exception) {}
    }

    /**
     * Maps five health constants to labels. Any other value, including the -1 used for a missing
     * intent, becomes "?".
     */
    private fun healthName(h: Int): String = when (h) {
        BatteryManager.BATTERY_HEALTH_GOOD -> "dobro"
        BatteryManager.BATTERY_HEALTH_OVERHEAT -> "pregrijano"
        BatteryManager.BATTERY_HEALTH_COLD -> "hladno"
        BatteryManager.BATTERY_HEALTH_DEAD -> "istrošeno"
        BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "prenapon"
        else -> "?"
    }

    /**
     * Stanje Privatnog (Android) DNS-a: "strict:<host>" | "automatic" | "off" |
     * "?" (prije Androida 9 nema to stanje). Čita se iz ConnectivityManager-a
     * aktivne mreže.
     */
    fun privateDnsState(ctx: Context): String {
        return try {
            // Returns "?" below API 28 before touching LinkProperties, because its Private DNS
            // getters exist only from that level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "?"
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return "?"
            val active = cm.activeNetwork ?: return "?"
            val lp = cm.getLinkProperties(active) ?: return "?"
            val host = lp.privateDnsServerName
            // A configured server name is checked first, so hostname mode wins. Active Private DNS
            // without a name is reported as "automatic".
            when {
                host != null -> "strict:$host"
                lp.isPrivateDnsActive -> "automatic"
                else -> "off"
            }
        } catch (_: Exception) { "?" }
    }

    private fun networkType(ctx: Context): String {
        return try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return "?"
            // A missing service gives "?", while no active network or no capabilities gives
            // "nema".
            val net = cm.activeNetwork ?: return "nema"
            val caps = cm.getNetworkCapabilities(net) ?: return "nema"
            when {
                // A network with several transports is labelled by the first match in this order:
                // WiFi, then cellular, then Ethernet.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobilni"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
                else -> "drugo"
            }
        } catch (_: Exception) { "?" }
    }

    /**
     * Koliko instaliranih appova je na listi komercijalnih/problematičnih
     * paketa (AdApps.PACKAGES). Čita se samo preko PackageManagera.
     */
    private fun countProblematic(ctx: Context): Int = try {
        // From Android 11 the result is limited by package visibility rules, so the count covers
        // only packages this app can see.
        val installed = ctx.packageManager.getInstalledApplications(0)
        installed.count { AdApps.PACKAGES.contains(it.packageName) }
    } catch (_: Exception) { 0 }
}
