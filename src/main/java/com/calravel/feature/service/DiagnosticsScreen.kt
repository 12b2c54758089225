/*
 * Renders a diagnostics screen for the DNS VPN. It shows whether the service is running, the
 * configured DoH upstream, the app version, the device model and the system Private DNS mode. It
 * also offers a switch bound to settings.interceptPublicDns, a quick resolve test, an in-app
 * update flow and a shareable JSON report. Compose state holds each button's busy flag and result
 * text, and blocking work moves to Dispatchers.IO inside the composition's coroutine scope. The
 * Private DNS mode is read once and feeds the status line, the warning section and buildReport.
 */
package com.calravel.feature.service

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.BuildConfig
import com.calravel.R
import com.calravel.core.data.ApkUpdater
import com.calravel.core.data.DeviceHealth
import com.calravel.core.data.SettingsRepository
import com.calravel.core.data.UpdateChecker
import com.calravel.core.dns.DnsVpnService
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection
import com.calravel.feature.vpn.VpnController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.InetAddress

@Composable
fun DiagnosticsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // SettingsRepository is created once per composition through remember, so every read and write
    // below goes through the same instance, which is also handed to buildReport.
    val settings = remember { SettingsRepository(ctx) }
    val scope = rememberCoroutineScope()
    // running follows DnsVpnService.isRunning, so the VPN line recomposes whenever that flow
    // emits.
    val running by DnsVpnService.isRunning.collectAsState()
    // An empty result string means there is nothing to show: each result Text below is composed
    // only after a test or check has written text into it.
    var dnsResult by remember { mutableStateOf("") }
    var dnsTesting by remember { mutableStateOf(false) }
    var updateResult by remember { mutableStateOf("") }
    var updateChecking by remember { mutableStateOf(false) }

    ModernScaffold(stringResource(R.string.svc_section_diag), onBack) {

        // This is computed once while the screen stays in composition, so returning from system
        // settings does not re-read it. Values are "off", "automatic", "strict:<host>", or "?"
        // when unknown.
        val privateDnsMode = remember { privateDnsState(ctx) }

        ModernSection(stringResource(R.string.svc_section_diag)) {
            Text(
                stringResource(R.string.svc_diag_vpn, if (running) stringResource(R.string.svc_yes) else stringResource(R.string.svc_no)),
                fontSize = 17.sp
            )
            Text(
                stringResource(R.string.svc_diag_upstream, settings.dohUpstream),
                fontSize = 15.sp
            )
            Text(
                stringResource(R.string.svc_diag_version, BuildConfig.VERSION_NAME),
                fontSize = 17.sp
            )
            Text(
                stringResource(R.string.svc_diag_manuf, Build.MANUFACTURER + " " + Build.MODEL),
                fontSize = 17.sp
            )
            // Only active Private DNS modes get the error colour; "off" and the unknown "?" use
            // the secondary colour.
            Text(
                stringResource(R.string.svc_diag_private_dns, privateDnsMode),
                color = if (privateDnsMode == "off" || privateDnsMode == "?") MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error,
                fontSize = 17.sp
            )
        }

        // This uses the same test as the colour above, so the warning section appears only for
        // "automatic" and "strict:…" modes.
        if (privateDnsMode != "off" && privateDnsMode != "?") {
            ModernSection(stringResource(R.string.svc_pdns_title)) {
                Text(stringResource(R.string.svc_pdns_warn), color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
                Button(onClick = {
                    try {
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity
                        // context. Any failure to open settings, such as no matching activity, is
                        // swallowed, so the tap simply does nothing.
                        ctx.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) {}
                }, modifier = Modifier.fillMaxWidth().height(54.dp)) {
                    Text(stringResource(R.string.svc_pdns_open))
                }
            }
        }

        // The switch is seeded once from the stored setting. Each change updates local UI state,
        // persists the value, and then calls VpnController.rebuild(ctx).
        var interceptPublic by remember { mutableStateOf(settings.interceptPublicDns) }

        ModernSection("Presretanje tuđeg DNS-a") {
            Switch(
                checked = interceptPublic,
                onCheckedChange = {
                    interceptPublic = it
                    settings.interceptPublicDns = it
                    VpnController.rebuild(ctx)
                }
            )
        }

        ModernSection(stringResource(R.string.svc_section_tools)) {
            // Brzi DNS test.
            Button(onClick = {
                dnsTesting = true
                dnsResult = ctx.getString(R.string.svc_dnstest_running)
                scope.launch {
                    // The timing covers the IO dispatch as well as the lookup. For example, a
                    // start of 1000 and an end of 1230 reports 230 ms, and a failed lookup still
                    // reports its elapsed time.
                    val start = System.currentTimeMillis()
                    val ok = withContext(Dispatchers.IO) {
                        // Any exception from getByName, including an unknown host, counts as a
                        // failure.
                        try { InetAddress.getByName("example.com"); true } catch (_: Exception) { false }
                    }
                    val ms = System.currentTimeMillis() - start
                    // The flag is cleared before the text is built, so the button re-enables as
                    // soon as the lookup returns.
                    dnsTesting = false
                    // The DoH counters and the last-success time are read from DnsVpnService at
                    // this moment, after the lookup, not while it runs.
                    val dohOk = DnsVpnService.dohOkCount.get()
                    val dohFail = DnsVpnService.dohFailCount.get()
                    val lastOk = DnsVpnService.lastDohOkAt
                    // A lastDohOkAt of 0 means no DoH success has been recorded. Otherwise the
                    // text gives whole seconds since that success, so 12,500 ms ago becomes 12 s.
                    val agoText = if (lastOk == 0L) "nikad" else "prije ${(System.currentTimeMillis() - lastOk) / 1000} s"
                    dnsResult = (if (ok) "DNS radi ✓ (${ms} ms)" else "${ctx.getString(R.string.svc_refresh_fail)} (${ms} ms)") +
                        "\nDoH u servisu: uspjelo $dohOk, palo $dohFail, zadnji uspjeh $agoText" +
                        "\nPresretanje tuđeg DNS-a: ${if (DnsVpnService.dnsInterceptFlow.value) "aktivno" else "isključeno"}"
                }
            }, modifier = Modifier.fillMaxWidth().height(54.dp), enabled = !dnsTesting) {
                Text(stringResource(R.string.svc_diag_run))
            }
            if (dnsResult.isNotEmpty()) {
                Text(dnsResult, color = MaterialTheme.colorScheme.primary, fontSize = 16.sp)
            }

            Spacer(Modifier.height(4.dp))

            // In-app nadogradnja.
            Button(onClick = {
                updateChecking = true
                updateResult = ctx.getString(R.string.update_checking)
                scope.launch {
                    val result = withContext(Dispatchers.IO) { UpdateChecker.check(ctx) }
                    // Each branch clears updateChecking on every path it takes, so the button
                    // becomes usable again once the check, download or install returns.
                    when (result) {
                        is UpdateChecker.Result.UpToDate -> {
                            updateResult = ctx.getString(R.string.update_none)
                            updateChecking = false
                        }
                        is UpdateChecker.Result.Failed -> {
                            updateResult = ctx.getString(R.string.update_fail) + " (${result.reason})"
                            updateChecking = false
                        }
                        is UpdateChecker.Result.Available -> {
                            // Without install permission the flow stops here after sending the
                            // user to the system setting, and a later tap restarts from the check.
                            if (!ApkUpdater.canInstall(ctx)) {
                                updateResult = ctx.getString(R.string.update_need_permission)
                                updateChecking = false
                                ApkUpdater.openInstallPermissionSettings(ctx)
                                return@launch
                            }
                            updateResult = ctx.getString(R.string.update_downloading, result.versionName)
                            // A null file from download is the only download failure this code
                            // checks for.
                            val apk = withContext(Dispatchers.IO) { ApkUpdater.download(ctx, result) }
                            if (apk == null) {
                                updateResult = ctx.getString(R.string.update_download_fail)
                                updateChecking = false
                                return@launch
                            }
                            updateResult = ctx.getString(R.string.update_installing)
                            // On success the status keeps the installing text; only a false result
                            // replaces it.
                            val ok = withContext(Dispatchers.IO) { ApkUpdater.install(ctx, apk) }
                            updateChecking = false
                            if (!ok) updateResult = ctx.getString(R.string.update_bad_signature)
                        }
                    }
                }
            }, modifier = Modifier.fillMaxWidth().height(54.dp), enabled = !updateChecking) {
                Text(stringResource(R.string.update_check))
            }
            if (updateResult.isNotEmpty()) {
                Text(updateResult, color = MaterialTheme.colorScheme.primary, fontSize = 16.sp)
            }

            Spacer(Modifier.height(4.dp))

            Button(onClick = {
                scope.launch {
                    val report = withContext(Dispatchers.IO) {
                        // The report is built off the main thread and reuses the privateDnsMode
                        // already read for the screen instead of querying it again.
                        buildReport(ctx, settings, privateDnsMode)
                    }
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.svc_diag_share_subject))
                        putExtra(Intent.EXTRA_TEXT, report)
                    }
                    try {
                        // The send intent is wrapped in a chooser, and any failure to launch it is
                        // ignored.
                        ctx.startActivity(Intent.createChooser(send, ctx.getString(R.string.svc_diag_share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) {}
                }
            }, modifier = Modifier.fillMaxWidth().height(54.dp)) {
                Text(stringResource(R.string.svc_diag_share))
            }
        }
    }
}

/**
 * Collects identity, version, protection state, block counters, list count, upstream and Private
 * DNS mode into one JSONObject. It then passes that same object and the context to
 * DeviceHealth.putInto before serializing.
 */
private fun buildReport(ctx: Context, settings: SettingsRepository, privateDns: String): String {
    val root = JSONObject()
    root.put("deviceId", settings.deviceId)
    root.put("versionName", BuildConfig.VERSION_NAME)
    root.put("versionCode", BuildConfig.VERSION_CODE)
    root.put("device", Build.MANUFACTURER + " " + Build.MODEL)
    root.put("protectionOn", DnsVpnService.isRunning.value)
    root.put("blockedToday", settings.blockedToday)
    root.put("blockedTotal", settings.blockedTotal)
    root.put("listCount", settings.listRemoteCount)
    root.put("dohUpstream", settings.dohUpstream)
    root.put("privateDns", privateDns)
    DeviceHealth.putInto(root, ctx)
    // toString(2) pretty-prints with two-space indentation. The fixed heading line is prepended as
    // plain text, so the shared report is not pure JSON.
    return "Čuvar — izvještaj uređaja\n\n" + root.toString(2)
}

private fun privateDnsState(ctx: Context): String {
    return try {
        // The LinkProperties Private DNS getters exist only from API 28 (P), so older releases
        // report "?".
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) return "?"
        // A missing connectivity service, active network or link properties each short-circuits to
        // "?", and so does any exception thrown inside the try.
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager ?: return "?"
        val active = cm.activeNetwork ?: return "?"
        val lp = cm.getLinkProperties(active) ?: return "?"
        // A server name means strict mode with that host, for example "strict:dns.example".
        // Private DNS that is active without a name is reported as "automatic".
        if (lp.privateDnsServerName != null) "strict:${lp.privateDnsServerName}"
        else if (lp.isPrivateDnsActive) "automatic"
        else "off"
    } catch (_: Exception) { "?" }
}

/** Minimalni DNS A upit. */
private fun buildDnsQuery(host: String): ByteArray {
    val b = ArrayList<Byte>()
    listOf(0x12, 0x34, 0x01, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
        .forEach { b.add(it.toByte()) }
    host.split(".").forEach { label ->
        val arr = label.toByteArray(Charsets.US_ASCII)
        b.add(arr.size.toByte())
        b.addAll(arr.toList())
    }
    b.add(0)
    listOf(0x00, 0x01, 0x00, 0x01).forEach { b.add(it.toByte()) }
    return b.toByteArray()
}
