package com.calravel.core.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.calravel.core.data.CalravelApi
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Lokacija djeteta: razina dozvole i slanje trenutne lokacije roditelju.
 */
object LocationTracker {

    enum class Perm { NONE, FOREGROUND, ALWAYS }

    /** A last known fix younger than this is sent as is; otherwise one fresh fix is awaited. */
    private const val FRESH_MS = 2 * 60_000L
    private const val WAIT_MS = 30_000L

    fun permission(context: Context): Perm {
        fun has(p: String) = ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED
        if (!has(Manifest.permission.ACCESS_FINE_LOCATION) && !has(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return Perm.NONE
        }
        // Below Q there is no separate background permission: foreground access is always access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return Perm.ALWAYS
        return if (has(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) Perm.ALWAYS else Perm.FOREGROUND
    }

    /**
     * Sends where the device is now. Blocking (call off the main thread): takes the newest last
     * known fix, or waits for a single update. False without permission, fix or answer.
     */
    @Suppress("MissingPermission")
    fun reportNow(context: Context): Boolean {
        if (permission(context) == Perm.NONE) return false
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        val providers = try { lm.getProviders(true) } catch (_: Exception) { emptyList() }
        var loc = providers.mapNotNull { p ->
            try { lm.getLastKnownLocation(p) } catch (_: Exception) { null }
        }.maxByOrNull { it.time }
        if (loc == null || System.currentTimeMillis() - loc.time > FRESH_MS) {
            loc = awaitFix(lm, providers) ?: loc
        }
        val l = loc ?: return false
        return CalravelApi.reportLocation(
            context, CalravelApi.Loc(l.latitude, l.longitude, l.accuracy, l.time.takeIf { it > 0 } ?: System.currentTimeMillis())
        ) is CalravelApi.Res.Ok
    }

    @Suppress("MissingPermission")
    private fun awaitFix(lm: LocationManager, providers: List<String>): Location? {
        if (providers.isEmpty()) return null
        var got: Location? = null
        val latch = CountDownLatch(1)
        val listener = LocationListener { l -> if (got == null) { got = l; latch.countDown() } }
        try {
            // A direct executor, so the fix reaches this thread without the main looper.
            for (p in providers) lm.requestLocationUpdates(p, 0L, 0f, Runnable::run, listener)
            latch.await(WAIT_MS, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
        } finally {
            try { lm.removeUpdates(listener) } catch (_: Exception) {}
        }
        return got
    }
}
