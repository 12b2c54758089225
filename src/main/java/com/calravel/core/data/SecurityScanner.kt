/*
 * Flags installed apps by matching their package against a downloaded block list and a bundled ad
 * list, and by checking which installer put them on the device. It also lists apps holding
 * accessibility, notification-listener or device-admin access. scanApps fetches the list once per
 * call, then checks each user-installed app. The network fetch is blocking, so callers need to run
 * scans off the main thread.
 */
package com.calravel.core.data

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

import com.calravel.core.common.AdApps

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Pregled potencijalno opasnih aplikacija: poznati stetni/nezeljeni paketi, agresivne
 * reklame/tragaci te aplikacije instalirane izvan Trgovine Play.
 */
object SecurityScanner {

    /**
     * Each flagged app has one or two reasons: at most one list match plus the installer flag.
     */
    data class FlaggedApp(val label: String, val pkg: String, val reasons: List<String>)

    /** Popis stetnih/nezeljenih paketa, jedan po retku; '#' zapocinje komentar. */
    private const val MALWARE_LIST_URL = "https://downloads.example/calravel/malware-apps.txt"

    /**
     * A single client is shared by every scan, and callTimeout caps the whole request at 10
     * seconds.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Dohvaca popis stetnih paketa s mreze; ako dohvat ne uspije ili je popis prazan,
     * vraca prazan skup, pa aplikacije iz [AdApps.PACKAGES] dobivaju oznaku reklama.
     */
    private fun malwareSet(): Set<String> {
        val request = Request.Builder().url(MALWARE_LIST_URL).get().build()
        return try {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return emptySet()
                val parsed = HashSet<String>()
                resp.body?.byteStream()?.bufferedReader()?.use { reader ->
                    reader.lineSequence().forEach { raw ->
                        val pkg = raw.substringBefore('#').trim()
                        if (pkg.isNotEmpty()) parsed.add(pkg)
                    }
                }
                parsed
            }
        } catch (_: Exception) {
            // Any failure here, including a timeout, yields an empty set, so that scan never
            // reports the malware reason.
            emptySet()
        }
    }

    /**
     * A failed lookup gives null, which scanApps then treats as a non-Play install.
     */
    private fun installer(pm: PackageManager, pkg: String): String? = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            pm.getInstallSourceInfo(pkg).installingPackageName
        else @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
    } catch (_: Exception) { null }

    /**
     * Skenira instalirane nesistemske aplikacije i vraca one koje imaju barem jednu
     * sigurnosnu oznaku (stetna/nezeljena, reklame/tragaci, izvan Trgovine Play).
     */
    fun scanApps(context: Context): List<FlaggedApp> {
        val pm = context.packageManager
        val badPkgs = malwareSet()
        val flagged = ArrayList<FlaggedApp>()
        val apps = try {
            pm.getInstalledApplications(0)
        } catch (_: Exception) {
            emptyList()
        }
        for (app in apps) {
            if (app.packageName == context.packageName) continue
            val system = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            if (system) continue
            val reasons = ArrayList<String>()
            // The else makes the two list checks exclusive, so a package on both lists gets only
            // the malware reason.
            if (app.packageName in badPkgs) {
                reasons += "Poznata štetna/neželjena aplikacija"
            } else if (app.packageName in AdApps.PACKAGES) {
                reasons += "Agresivne reklame/tragači"
            }
            val installerPkg = installer(pm, app.packageName)
            // Any other installer, including null for adb or an unknown source, adds this reason.
            if (installerPkg != "com.android.vending") {
                reasons += "Instalirano izvan Trgovine Play"
            }
            if (reasons.isEmpty()) continue
            val label = pm.getApplicationLabel(app).toString()
            // The later sort is stable, so apps with the same reason count keep their scan order.
            flagged += FlaggedApp(label, app.packageName, reasons)
        }
        // vise razloga prvo
        return flagged.sortedByDescending { it.reasons.size }
    }

    /**
     * Duplicates are removed first, and a package whose label cannot be read is shown by its
     * package name.
     */
    private fun labelsForPackages(context: Context, pkgs: List<String>): List<String> {
        val pm = context.packageManager
        return pkgs.distinct().map { pkg ->
            try { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() } catch (_: Exception) { pkg }
        }
    }

    /** Apps with an Accessibility service currently enabled. */
    fun accessibilityApps(context: Context): List<String> {
        val raw = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
        // The setting holds "pkg/component" entries joined by ':', so "a.b/.S:c.d/c.d.L" gives a.b
        // and c.d; null or empty input leaves nothing.
        val pkgs = raw.split(':').mapNotNull { it.substringBefore('/').takeIf { p -> p.isNotBlank() } }
        return labelsForPackages(context, pkgs)
    }

    /** Apps with an enabled notification listener, leaving out Čuvar itself. */
    fun notificationApps(context: Context): List<String> {
        val raw = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners") ?: ""
        val pkgs = raw.split(':').mapNotNull { it.substringBefore('/').takeIf { p -> p.isNotBlank() } }
        // This filter matches the resolved label, not the package name.
        return labelsForPackages(context, pkgs).filterNot { it == "Čuvar" }
    }

    /** Apps that are active Device Admins. */
    fun deviceAdminApps(context: Context): List<String> {
        return try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // activeAdmins can be null when there are no admins, hence orEmpty.
            val pkgs = dpm.activeAdmins.orEmpty().map { it.packageName }
            labelsForPackages(context, pkgs)
        } catch (_: Exception) {
            emptyList()
        }
    }

}
