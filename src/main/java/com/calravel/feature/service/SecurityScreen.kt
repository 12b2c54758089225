/*
 * Shows a security overview screen in Compose. A background scan fills four lists, which are then
 * shown as flagged apps, sensitive-permission holders with links to the matching system settings,
 * network protection controls and a Play Protect shortcut. SecurityScreen owns all scan state and
 * the last network check result, and passes them down to the private section composables. A
 * LaunchedEffect keyed on a counter runs the scan on the IO dispatcher, and the refresh button
 * increments that counter to rerun it. Settings pages are started through openFirstAvailable,
 * which tries intents in order and silently gives up when none can be started.
 */
package com.calravel.feature.service

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.SecurityScanner
import com.calravel.core.dns.DnsVpnService
import com.calravel.feature.main.networkCheck
import com.calravel.feature.vpn.VpnController
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Security overview screen. Sections:
 *   1. Flagged apps.
 *   2. Sensitive permissions — accessibility, notification access and device
 *      admin holders.
 *   3. Network.
 *   4. Google Play Protect.
 *
 * The scan runs on the IO dispatcher and is repeated each time the refresh
 * button bumps the trigger.
 */
@Composable
fun SecurityScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // This scope is tied to this screen's composition, not to NetworkContent, so a network check
    // already launched keeps running while the sections are hidden during a rescan.
    val scope = rememberCoroutineScope()

    // Starts true so the first frame shows the spinner, not empty lists, until the initial scan
    // finishes.
    var loading by remember { mutableStateOf(true) }
    // Kept as the state holder itself because FlaggedAppList receives the holder, unlike the other
    // lists, which are passed down as plain values.
    val flagged = remember { mutableStateOf<List<SecurityScanner.FlaggedApp>>(emptyList()) }
    var accessibilityApps by remember { mutableStateOf<List<String>>(emptyList()) }
    var notificationApps by remember { mutableStateOf<List<String>>(emptyList()) }
    var deviceAdminApps by remember { mutableStateOf<List<String>>(emptyList()) }
    // This is the key of the scan effect below, so every change reruns the scan. The refresh
    // button that increments it is only shown when loading is false, so a new scan is not
    // requested while one is running.
    var refreshTick by remember { mutableIntStateOf(0) }
    // Hoisted here rather than into NetworkContent, which leaves composition while loading, so the
    // last check result survives a rescan. A null value hides the result text.
    var dnsResolveResult by remember { mutableStateOf<String?>(null) }

    // Runs once on first composition and again on every refreshTick change. A key change while the
    // block is still running cancels it and starts over.
    LaunchedEffect(refreshTick) {
        loading = true
        // The scan result is an untyped list. The casts below read position 0 as flagged apps and
        // positions 1 to 3 as the accessibility, notification-listener and device-admin app lists,
        // so securityScanResults must return them in that order.
        val result = withContext(Dispatchers.IO) { securityScanResults(context) }
        flagged.value = result[0] as List<SecurityScanner.FlaggedApp>
        accessibilityApps = result[1] as List<String>
        notificationApps = result[2] as List<String>
        deviceAdminApps = result[3] as List<String>
        loading = false
    }

    ModernScaffold(title = stringResource(R.string.sec_title), onBack = onBack) {
        Text(stringResource(R.string.sec_intro), fontSize = 15.sp)

        // While loading, only the spinner is composed, so every section leaves composition and any
        // state it remembers locally is reset.
        if (loading) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.padding(end = 12.dp))
                Text(stringResource(R.string.sec_scanning))
            }
        } else {
            OutlinedButton(
                onClick = { refreshTick++ },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.files_refresh))
            }

            ModernSection(stringResource(R.string.sec_apps_title)) {
                FlaggedAppList(flagged, context)
            }

            ModernSection(stringResource(R.string.sec_perms_title)) {
                PermissionsContent(
                    context = context,
                    accessibilityApps = accessibilityApps,
                    notificationApps = notificationApps,
                    deviceAdminApps = deviceAdminApps,
                )
            }

            ModernSection(stringResource(R.string.sec_net_title)) {
                NetworkContent(context, scope, dnsResolveResult) { result ->
                    dnsResolveResult = result
                }
            }

            ModernSection("Google Play Protect") {
                GooglePlayProtectContent(context)
            }
        }
    }
}

// Starts the first intent that resolves; the rest are fallbacks.
private fun openFirstAvailable(context: android.content.Context, vararg intents: Intent) {
    // Intents are tried in argument order. If startActivity throws, for example because no
    // activity resolves, the loop moves on to the next intent, and if all of them throw, the call
    // does nothing.
    for (intent in intents) {
        try {
            context.startActivity(intent)
            return
        } catch (_: Exception) {}
    }
}

@Composable
private fun PermRow(label: String, apps: List<String>, onOpenSettings: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            // An empty list shows the none text in the muted color. Otherwise the names are
            // joined, so [A, B] gives "A, B", and shown in the error color.
            val text = if (apps.isEmpty()) stringResource(R.string.sec_none) else apps.joinToString(", ")
            val color = if (apps.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant
            else MaterialTheme.colorScheme.error
            Text(text, fontSize = 14.sp, color = color)
        }
        TextButton(onClick = onOpenSettings) {
            Text(stringResource(R.string.sec_open_settings))
        }
    }
}

/** Starts [intent]; a missing settings page is ignored. */
internal fun Context.open(intent: Intent) = openFirstAvailable(this, intent)

@Composable
private fun PermissionsContent(
    context: Context,
    accessibilityApps: List<String>,
    notificationApps: List<String>,
    deviceAdminApps: List<String>,
) {
    // Each button only opens a system settings page. The lists change only after the next scan,
    // not when the user returns from settings.
    PermRow(stringResource(R.string.sec_access), accessibilityApps) {
        context.open(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }
    PermRow(stringResource(R.string.sec_notif), notificationApps) {
        context.open(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }
    // Device admin apps are listed under the security settings.
    PermRow(stringResource(R.string.sec_admin), deviceAdminApps) {
        context.open(Intent(Settings.ACTION_SECURITY_SETTINGS))
    }
}

/** DNS protection state (turn it on from here) and the quick blocking check of the main screen. */
@Composable
private fun NetworkContent(
    context: Context,
    scope: CoroutineScope,
    dnsResolveResult: String?,
    onResult: (String?) -> Unit,
) {
    // Observed from the service's isRunning flow, so the label and the enable button switch as
    // soon as protection starts or stops, without a rescan.
    val running by DnsVpnService.isRunning.collectAsState()
    var checking by remember { mutableStateOf(false) }
    if (running) {
        Text(stringResource(R.string.sec_net_enabled), color = MaterialTheme.colorScheme.secondary, fontSize = 15.sp)
    } else {
        // Without VPN consent the system dialog opens first; protection starts on the next tap.
        Button(onClick = {
            VpnController.prepare(context)?.let { context.open(it) } ?: VpnController.start(context)
        }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.sec_net_enable)) }
    }
    // Clears the previous result before starting and disables itself while checking, so this
    // button never starts a second check while one is running.
    OutlinedButton(
        onClick = {
            checking = true
            onResult(null)
            scope.launch {
                // Fresh state holders are created for each check and handed to networkCheck. Only
                // result.value is forwarded once it returns, and running is the value seen at
                // click time.
                val busy = mutableStateOf(true)
                val result = mutableStateOf("")
                networkCheck(running, context, busy, result)
                checking = false
                onResult(result.value)
            }
        },
        enabled = !checking,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(if (checking) R.string.check_running else R.string.check_button)) }
    // The value is null from the start of a check until its result arrives, so the line stays
    // hidden during that time.
    if (dnsResolveResult != null) Text(dnsResolveResult, fontSize = 15.sp)
}

@Composable
private fun GooglePlayProtectContent(context: Context) {
    Text(stringResource(R.string.sec_playprotect), fontSize = 15.sp)
    // First tries the Play Protect settings activity inside the Google Play services package. If
    // that cannot be started, for example on a device without that package, the general security
    // settings open instead.
    OutlinedButton(
        onClick = {
            openFirstAvailable(
                context,
                Intent().setClassName("com.google.android.gms", "com.google.android.gms.security.settings.VerifyAppsSettingsActivity"),
                Intent(Settings.ACTION_SECURITY_SETTINGS),
            )
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.sec_open_settings)) }
}
