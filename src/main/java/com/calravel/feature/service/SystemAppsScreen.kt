/*
 * Checks a fixed list of Google and Android system packages and shows whether each is installed,
 * turned on or turned off. The screen maps every package through stateOf into an AppState, then
 * splits the results into a disabled list and an enabled list. A button beside each disabled app
 * calls openAppInfo, which opens that app's page in system Settings. The list is checked again
 * only when the scan counter changes, so changes made in Settings appear after the user presses
 * the scan button.
 */
package com.calravel.feature.service

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection

/**
 * Pregled osnovnih sistemskih aplikacija i jesu li UKLJUČENE.
 * Prikazuje stanje; ako je ugašena, gumb otvara Postavke -> Aplikacije za tu
 * aplikaciju gdje je korisnik ručno uključi.
 */
private val SYSTEM_APPS = listOf(
    "Trgovina Play" to "com.android.vending",
    "Google Play usluge" to "com.google.android.gms",
    "Google okvir usluga" to "com.google.android.gsf",
    "Google (pretraga/Asistent)" to "com.google.android.googlequicksearchbox",
    "Chrome preglednik" to "com.android.chrome",
    "Poruke" to "com.google.android.apps.messaging",
    "Kontakti" to "com.google.android.contacts",
    "Telefon (Google)" to "com.google.android.dialer",
    "Fotografije" to "com.google.android.apps.photos",
    "Instalater aplikacija" to "com.google.android.packageinstaller",
)

// 0 = ne postoji, 1 = uključena, 2 = isključena/ugašena
private fun stateOf(context: Context, pkg: String): Int {
    val pm = context.packageManager
    return try {
        // MATCH_DISABLED_COMPONENTS lets a disabled package still be found. A package that is not
        // installed throws here, and the outer catch turns that into 0.
        val info = pm.getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS)
        // If the enabled-setting query fails, -1 matches no state below, so the else branch
        // decides from info.enabled.
        val setting = try { pm.getApplicationEnabledSetting(pkg) } catch (e: Exception) { -1 }
        // COMPONENT_ENABLED_STATE_DEFAULT also reaches the else branch, so a package left at its
        // default state follows its manifest flag. For example, DISABLED_USER gives false, then 2,
        // so the app appears in the disabled list.
        val on = when (setting) {
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER,
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED -> false
            else -> info.enabled
        }
        if (on) 1 else 2
    } catch (e: Exception) { 0 }
}

private fun openAppInfo(context: Context, pkg: String) {
    try {
        // NEW_TASK is added so the start also works when the context is not an Activity.
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: Exception) {
        // If the per-app details page cannot be opened, this falls back to the general application
        // settings list. runCatching silently drops a failure of this second attempt too.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

@Composable
fun SystemAppsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Only a counter. Raising it changes the remember key below, which forces a fresh check of
    // every package.
    var scan by remember { mutableIntStateOf(0) }

    // Keyed on scan, so the PackageManager queries do not run again on every recomposition. They
    // run again only after the scan button is pressed or when the screen re-enters composition.
    val states = remember(scan) {
        SYSTEM_APPS.map { (label, pkg) -> AppState(label, pkg, stateOf(context, pkg)) }
    }
    // Packages with state 0 (not installed) go into neither list, so they are never shown or
    // counted.
    val disabled = states.filter { it.state == 2 }
    val enabled = states.filter { it.state == 1 }

    ModernScaffold(title = stringResource(R.string.svc_sysapps_title), onBack = onBack) {
        ModernSection(stringResource(R.string.svc_sysapps_title)) {
            Text(
                stringResource(R.string.svc_sysapps_intro),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
            )
            if (disabled.isEmpty()) {
                Text(
                    stringResource(R.string.svc_sysapps_all_ok),
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 16.sp,
                )
            } else {
                // The disabled count is passed as a format argument to the string resource.
                Text(
                    stringResource(R.string.svc_sysapps_found, disabled.size),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Button(
                onClick = { scan++ },
                modifier = Modifier.fillMaxWidth().height(50.dp),
            ) { Text(stringResource(R.string.svc_sysapps_scan)) }
        }

        // This section and its hint are composed only when at least one app is off.
        if (disabled.isNotEmpty()) {
            ModernSection(stringResource(R.string.svc_sysapps_disabled_title)) {
                disabled.forEach { a ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            a.label,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                        // Opens the Settings page for this one package, where the user turns the
                        // app on by hand.
                        Button(onClick = { openAppInfo(context, a.pkg) }) {
                            Text(stringResource(R.string.svc_sysapps_open_settings))
                        }
                    }
                }
                Text(
                    stringResource(R.string.svc_sysapps_enable_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
        }

        // Only apps found to be on are listed here, each with a check-mark prefix.
        if (enabled.isNotEmpty()) {
            ModernSection(stringResource(R.string.svc_sysapps_ok_title)) {
                enabled.forEach { a ->
                    Text(
                        "✓ ${a.label}",
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 15.sp,
                    )
                }
            }
        }
    }
}

/**
 * Holds the display label, the package name and the 0/1/2 code from stateOf for one row.
 */
private data class AppState(val label: String, val pkg: String, val state: Int)
