/*
 * Shows whether system notification badging is enabled and offers shortcuts to the settings that
 * control it. The badging flag and the list of installed apps from BADGE_APPS are computed during
 * composition and recomputed only when the scan counter changes, which the refresh button does.
 * Each settings button passes one or more intents to open, which launches the first one that
 * starts without throwing. The per-app section appears only when at least one listed app is found,
 * and the guide steps appear only while showGuide is true.
 */
package com.calravel.feature.service

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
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
 * Helps restore notification badges: shows whether system badging is on, links to the
 * notification and home settings, a step-by-step guide, and per-app notification settings
 * for the installed messaging apps.
 */
@Composable
fun BadgeFixScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // scan counter, bumped by the refresh button to re-read badging and installed state
    val scan = remember { mutableIntStateOf(0) }
    val showGuide = remember { mutableStateOf(false) }
    // Keyed on scan.intValue, so the secure setting is re-read only after a refresh tap, not on
    // every recomposition; a change made in system settings stays hidden until then.
    val badgingOn = remember(scan.intValue) { isBadgingOn(context) }
    val installed = remember(scan.intValue) {
        // For each label, the first package in its list that is installed wins, so list order sets
        // preference: a phone with both the Samsung and AOSP dialers gets
        // "com.samsung.android.dialer". Labels with no installed package are dropped.
        BADGE_APPS.mapNotNull { (label, pkgs) ->
            pkgs.firstOrNull { isInstalled(context, it) }?.let { label to it }
        }
    }

    ModernScaffold(title = stringResource(R.string.svc_badge_title), onBack = onBack) {
        ModernSection(title = stringResource(R.string.svc_badge_title)) {
            Text(stringResource(R.string.svc_badge_intro), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
            Text(
                stringResource(if (badgingOn) R.string.svc_badge_on else R.string.svc_badge_off),
                color = if (badgingOn) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
            )
            // The notification settings action is passed as a raw string, and general settings
            // follow as a fallback in case no activity handles it.
            Button(
                onClick = {
                    open(
                        context,
                        Intent("android.settings.NOTIFICATION_SETTINGS"),
                        Intent(Settings.ACTION_SETTINGS),
                    )
                },
                modifier = Modifier.fillMaxWidth().height(54.dp),
            ) { Text(stringResource(R.string.svc_badge_open_settings)) }
            Button(
                onClick = {
                    open(
                        context,
                        Intent(Settings.ACTION_HOME_SETTINGS),
                        Intent(Settings.ACTION_SETTINGS),
                    )
                },
                modifier = Modifier.fillMaxWidth().height(54.dp),
            ) { Text(stringResource(R.string.svc_badge_open_home)) }
            // Incrementing the counter changes the remember keys above, forcing both checks to run
            // again.
            TextButton(onClick = { scan.intValue++ }) { Text(stringResource(R.string.svc_badge_refresh)) }
        }

        ModernSection(title = stringResource(R.string.svc_badge_guide_head)) {
            Button(
                onClick = { showGuide.value = !showGuide.value },
                modifier = Modifier.fillMaxWidth().height(50.dp),
            ) { Text(stringResource(if (showGuide.value) R.string.rec_guide_hide else R.string.svc_badge_guide_button), fontSize = 16.sp) }
            // The six steps are fixed string resources shown in order; hiding them removes them
            // from composition entirely.
            if (showGuide.value) {
                listOf(
                    R.string.svc_badge_step1, R.string.svc_badge_step2, R.string.svc_badge_step3,
                    R.string.svc_badge_step4, R.string.svc_badge_step5, R.string.svc_badge_step6,
                ).forEach { Text(stringResource(it), fontSize = 15.sp) }
            }
        }

        // With no matching app installed, the whole per-app section is skipped rather than shown
        // empty.
        if (installed.isNotEmpty()) {
            ModernSection(title = stringResource(R.string.svc_badge_perapp)) {
                Text(stringResource(R.string.svc_badge_perapp_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                installed.forEach { (label, pkg) ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(label, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, modifier = Modifier.weight(1f))
                        // Opens the notification page of the package chosen for this row,
                        // identified through EXTRA_APP_PACKAGE; there is no fallback intent here.
                        Button(onClick = {
                            open(
                                context,
                                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, pkg),
                            )
                        }) { Text(stringResource(R.string.btn_fix)) }
                    }
                }
            }
        }
        Text(stringResource(R.string.svc_badge_malware_note), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}

/**
 * Intents are tried in the order given, and the method returns after the first successful start.
 * If every one throws, nothing happens and the user sees no error.
 */
private fun open(context: Context, vararg intents: Intent) {
    for (intent in intents) {
        // NEW_TASK is added because the context may not be an Activity; the flag also mutates the
        // caller's intent object.
        try { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return } catch (_: Exception) { /* next */ }
    }
}

private fun isBadgingOn(context: Context): Boolean = try {
    // A missing key defaults to 1, so badging counts as on unless the stored value is something
    // other than 1, such as 0. Any read failure also reports on.
    Settings.Secure.getInt(context.contentResolver, "notification_badging", 1) == 1
} catch (_: Exception) { true }

private fun isInstalled(context: Context, pkg: String): Boolean = try {
    // A missing package makes getApplicationInfo throw, which maps to false; any other exception
    // does too.
    context.packageManager.getApplicationInfo(pkg, 0); true
} catch (_: Exception) { false }

/**
 * Labels are displayed verbatim in the per-app rows, and each package list is ordered by
 * preference.
 */
private val BADGE_APPS = listOf(
    "Telefon" to listOf("com.google.android.dialer", "com.samsung.android.dialer", "com.android.dialer"),
    "Poruke" to listOf("com.google.android.apps.messaging", "com.samsung.android.messaging"),
    "WhatsApp" to listOf("com.whatsapp"),
    "Viber" to listOf("com.viber.voip"),
    "Gmail" to listOf("com.google.android.gm"),
    "Outlook" to listOf("com.microsoft.office.outlook"),
)
