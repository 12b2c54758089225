/*
 * Builds a Compose screen that reports whether four device settings favour the app's background
 * work, and offers buttons that open the matching system settings pages. Each check runs inside
 * remember keyed on the scan counter, so its result is cached across recompositions and read again
 * only when that counter changes. FixRow draws one check and shows its button only when the check
 * fails, and every settings button goes through openSettings. A separate button stops the VPN,
 * waits, starts it again if consent is already granted, and reports the result as text.
 */
package com.calravel.feature.service

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.core.app.NotificationManagerCompat

import com.calravel.R
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection
import com.calravel.feature.vpn.VpnController

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Quick Fix Screen: detects system issues and offers fix buttons.

@Composable
fun QuickFixScreen(onBack: () -> Unit) {

    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Its value is never shown; it serves only as the remember key, so any increment makes all
    // four checks below run again on the next composition.
    var scan by remember { mutableIntStateOf(0) }          // bump to re-check
    // An empty string means no message, so the Text below is hidden; the restart button clears it
    // first so an old result disappears while the restart runs.
    var restartMsg by remember { mutableStateOf("") }

    // Returning from a settings page does not refresh these results; only the recheck button at
    // the bottom changes scan and reads them again.
    val batteryOk = remember(scan) { isBatteryOptIgnored(ctx) }
    val notifOk   = remember(scan) { NotificationManagerCompat.from(ctx).areNotificationsEnabled() }
    val bgDataOk  = remember(scan) { isBackgroundDataOk(ctx) }
    val timeOk    = remember(scan) { isAutoTimeOn(ctx) }

    ModernScaffold(stringResource(R.string.svc_qf_title), onBack) {

        ModernSection(stringResource(R.string.svc_qf_title)) {
            Text(stringResource(R.string.svc_qf_intro),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
            Button(onClick = {
                restartMsg = ""
                scope.launch {
                    VpnController.stop(ctx)
                    // The one-second pause separates the stop from the following prepare and
                    // start; the scope belongs to this screen, so leaving it during the pause
                    // cancels the coroutine before the start step runs.
                    delay(1000)
                    // prepare returns non-null when user consent is still needed; in that case no
                    // start happens and the message says that protection cannot run without it.
                    val ok = VpnController.prepare(ctx) == null
                    if (ok) VpnController.start(ctx)
                    // ctx.getString is used here because stringResource can only be called from
                    // composable code, not inside the launched coroutine.
                    restartMsg = ctx.getString(if (ok) R.string.svc_qf_restarted else R.string.err_vpn_denied)
                }
            }, modifier = Modifier.fillMaxWidth().height(54.dp)) { Text(stringResource(R.string.svc_qf_restart)) }
            if (restartMsg.isNotEmpty())
                Text(restartMsg, color = MaterialTheme.colorScheme.primary, fontSize = 15.sp)
        }

        ModernSection(stringResource(R.string.svc_qf_checks)) {
            FixRow(stringResource(R.string.svc_qf_battery), batteryOk,
                stringResource(R.string.svc_qf_battery_ok), stringResource(R.string.svc_qf_battery_bad),
                stringResource(R.string.svc_qf_fix)) {
                // This action with a package URI asks the system to exempt this specific app,
                // rather than opening the general battery list.
                openSettings(ctx, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${ctx.packageName}")))
            }
            FixRow(stringResource(R.string.svc_qf_notif), notifOk,
                stringResource(R.string.svc_qf_notif_ok), stringResource(R.string.svc_qf_notif_bad),
                stringResource(R.string.svc_qf_fix)) {
                openSettings(ctx, Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName))
            }
            FixRow(stringResource(R.string.svc_qf_bg), bgDataOk,
                stringResource(R.string.svc_qf_bg_ok), stringResource(R.string.svc_qf_bg_bad),
                stringResource(R.string.svc_qf_open)) {
                // The background-data check has no direct fix action here, so it opens the app's
                // details page and its button uses the open label instead of fix.
                openSettings(ctx, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${ctx.packageName}")))
            }
            FixRow(stringResource(R.string.svc_qf_time), timeOk,
                stringResource(R.string.svc_qf_time_ok), stringResource(R.string.svc_qf_time_bad),
                stringResource(R.string.svc_qf_fix)) {
                openSettings(ctx, Intent(Settings.ACTION_DATE_SETTINGS))
            }
        }

        ModernSection(stringResource(R.string.svc_qf_net)) {
            Button(onClick = {
                val intent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
                    Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY) else
                    Intent(Settings.ACTION_WIRELESS_SETTINGS)
                openSettings(ctx, intent)
            }, modifier = Modifier.fillMaxWidth().height(54.dp)) { Text(stringResource(R.string.svc_qf_net_open)) }
        }

        Button(onClick = { scan++ }, modifier = Modifier.fillMaxWidth().height(50.dp)) {
            Text(stringResource(R.string.svc_qf_recheck))
        }
    }
}

/**
 * Renders one check as a title plus a status line coloured secondary when passing or error when
 * failing; the fix button appears only in the failing case.
 */
@Composable
private fun FixRow(title: String, ok: Boolean, okText: String, badText: String,
                   buttonLabel: String, onFix: () -> Unit) {
    Row(Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the text column take all remaining width, which keeps the button pushed
        // to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(if (ok) okText else badText,
                color = if (ok) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error,
                fontSize = 14.sp)
        }
        if (!ok) {
            Button(onClick = onFix) { Text(buttonLabel, fontSize = 15.sp) }
        }
    }
}

/**
 * Any exception while querying makes the check report true, so it shows as passing with no fix
 * button.
 */
private fun isBatteryOptIgnored(ctx: android.content.Context): Boolean {
    return try {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.isIgnoringBatteryOptimizations(ctx.packageName)
    } catch (_: Exception) { true }
}

private fun isBackgroundDataOk(ctx: android.content.Context): Boolean {
    return try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only RESTRICT_BACKGROUND_STATUS_ENABLED counts as failing; the disabled and whitelisted
        // statuses both pass.
        cm.restrictBackgroundStatus != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    } catch (_: Exception) { true }
}

private fun isAutoTimeOn(ctx: android.content.Context): Boolean {
    return try {
        // AUTO_TIME is 1 when automatic time is on; if the setting is missing, the default 0
        // reports it as off.
        Settings.Global.getInt(ctx.contentResolver, Settings.Global.AUTO_TIME, 0) == 1
    } catch (_: Exception) { true }
}

private fun openSettings(ctx: android.content.Context, intent: Intent) {
    // NEW_TASK lets startActivity work from a non-Activity context; if no activity handles the
    // intent, the exception is swallowed and the tap does nothing.
    try { ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (_: Exception) {}
}
