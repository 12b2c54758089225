package com.calravel.feature.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection

/**
 * Proizvođačke postavke koje gase zaštitu u pozadini: optimizacija baterije, automatsko
 * pokretanje i stranica aplikacije. Svaki gumb otvara odgovarajuću stranicu sustava.
 */
@Composable
fun OemChecklistScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val appInfo = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))

    ModernScaffold(stringResource(R.string.oem_title), onBack) {
        Text(stringResource(R.string.oem_intro), fontSize = 16.sp)
        ModernSection(Build.MANUFACTURER.replaceFirstChar { it.uppercase() }) {
            Button(
                onClick = { openOem(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), appInfo) },
                modifier = Modifier.fillMaxWidth().height(54.dp),
            ) { Text(stringResource(R.string.oem_battery)) }
            Button(
                onClick = { openOem(context, *(autostartIntents() + appInfo)) },
                modifier = Modifier.fillMaxWidth().height(54.dp),
            ) { Text(stringResource(R.string.oem_autostart)) }
            Button(
                onClick = { openOem(context, appInfo) },
                modifier = Modifier.fillMaxWidth().height(54.dp),
            ) { Text(stringResource(R.string.oem_appinfo)) }
        }
        Text(
            stringResource(R.string.oem_done_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
    }
}

/** Autostart pages of the common manufacturers; the app info page is the fallback. */
private fun autostartIntents(): Array<Intent> {
    val m = Build.MANUFACTURER.lowercase()
    val components = when {
        m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") -> listOf(
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
        )
        m.contains("huawei") || m.contains("honor") -> listOf(
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
        )
        m.contains("oppo") || m.contains("realme") -> listOf(
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        )
        m.contains("vivo") -> listOf(
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        )
        m.contains("samsung") -> listOf(
            "com.samsung.android.lool" to "com.samsung.android.sm.ui.battery.BatteryActivity",
        )
        else -> emptyList()
    }
    return components.map { (p, c) -> Intent().setComponent(ComponentName(p, c)) }.toTypedArray()
}

// The first intent that starts wins; a missing page falls through to the next.
private fun openOem(context: Context, vararg intents: Intent) {
    for (intent in intents) {
        try { context.startActivity(intent); return } catch (_: Exception) {}
    }
}
