/*
 * Builds a Compose settings screen whose state is seeded once from SettingsRepository and kept in
 * remembered states that the sections read and write. Changes made on screen are written back to
 * the repository, or go through ApkUpdater and HeartbeatService for the install permission and
 * heartbeat reporting. A manual heartbeat send re-reads the stored last report and its send time.
 * LastReportRows then parses that report text as JSON and lays its fields out as two-column rows
 * through ReportRow.
 */
package com.calravel.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.ApkUpdater
import com.calravel.core.data.SettingsRepository
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Global app settings: visual theme picker, permission guide for in-app updates,
 * owner contact details, heartbeat reporting and the last sent report.
 */
@Composable
fun AppSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Kept in remember so every recomposition reuses one repository instance rather than building
    // a new one on each pass.
    val settings = remember { SettingsRepository(context) }
    val scope = rememberCoroutineScope()
    // These states are passed whole to ThemeModeOptions and ContactSection so those helpers can
    // write back into them. Their initial values are read from settings only when the screen first
    // enters composition.
    val theme = remember { mutableStateOf(settings.themeMode) }
    val email = remember { mutableStateOf(settings.ownerEmail) }
    val fname = remember { mutableStateOf(settings.ownerFirstName) }
    val lname = remember { mutableStateOf(settings.ownerLastName) }
    val consent = remember { mutableStateOf(settings.marketingConsent) }
    val savedMsg = remember { mutableStateOf("") }
    var hbOn by remember { mutableStateOf(settings.heartbeatEnabled) }
    var hbMsg by remember { mutableStateOf("") }
    // The permission is read once here. After the user returns from the system settings page, the
    // value stays stale until the refresh button below re-reads it.
    var canInstall by remember { mutableStateOf(ApkUpdater.canInstall(context)) }
    var showGuide by remember { mutableStateOf(false) }
    var lastReport by remember { mutableStateOf(settings.lastHeartbeatJson) }
    var lastSent by remember { mutableStateOf(settings.lastHeartbeatAt) }

    ModernScaffold(stringResource(R.string.svc_appsettings_title), onBack) {
        ModernSection(stringResource(R.string.svc_section_theme)) {
            // The options store the chosen mode and apply it at once through ThemeState.
            ThemeModeOptions(settings, theme)
        }

        ModernSection(stringResource(R.string.svc_section_update)) {
            Text(stringResource(R.string.svc_update_why), style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                if (canInstall) stringResource(R.string.svc_update_status_on)
                else stringResource(R.string.svc_update_status_off),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Exactly one action is offered. With the permission granted it opens the guide
            // dialog, and without it it sends the user to the system page where the permission is
            // granted.
            if (canInstall) {
                FilledTonalButton(onClick = { showGuide = true }) {
                    Text(stringResource(R.string.svc_update_open))
                }
            } else {
                Button(onClick = { ApkUpdater.openInstallPermissionSettings(context) }) {
                    Text(stringResource(R.string.svc_update_enable))
                }
            }
            FilledTonalButton(onClick = { canInstall = ApkUpdater.canInstall(context) }) {
                Text(stringResource(R.string.svc_update_refresh))
            }

            // showGuide is cleared on dismiss, on cancel and on confirm, so the dialog closes
            // whichever way it is left. Confirm also opens the installed APK.
            if (showGuide) {
                AlertDialog(
                    onDismissRequest = { showGuide = false },
                    title = { Text(stringResource(R.string.svc_update_guide_title)) },
                    text = { Text(stringResource(R.string.svc_update_guide_body)) },
                    confirmButton = {
                        TextButton(onClick = {
                            showGuide = false
                            ApkUpdater.openInstalledApk(context)
                        }) { Text(stringResource(R.string.svc_update_guide_open)) }
                    },
                    dismissButton = {
                        TextButton(onClick = { showGuide = false }) {
                            Text(stringResource(R.string.svc_action_cancel))
                        }
                    },
                )
            }
        }

        ModernSection(stringResource(R.string.svc_section_contact)) {
            Text(stringResource(R.string.svc_contact_intro), style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Fields, consent and save (also registers the contact with the service).
            ContactSection(settings, context, email, fname, lname, consent, savedMsg)
        }

        ModernSection(stringResource(R.string.svc_section_heartbeat)) {
            Text(stringResource(R.string.svc_heartbeat_info), style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // checked mirrors hbOn, and hbOn changes only inside this handler. When enabling
                // is refused, the switch stays off and only the message changes.
                Switch(
                    checked = hbOn,
                    onCheckedChange = {
                        if (it) {
                            // "Uvijek aktivno" requires starting the (foreground) service, which
                            // Android blocks from the background — only allow enabling while the
                            // app is open and visible, then start the service right away.
                            if ((context as? androidx.lifecycle.LifecycleOwner)?.lifecycle?.currentState
                                    ?.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) == true) {
                                // Reached only if the context is a LifecycleOwner in at least the
                                // RESUMED state. For any other context the safe-call chain yields
                                // null, the `== true` test fails and the else branch shows the
                                // message. The stored flag is set before the service is started.
                                hbOn = true
                                settings.heartbeatEnabled = true
                                com.calravel.core.service.HeartbeatService.start(context)
                            } else {
                                hbMsg = context.getString(R.string.svc_heartbeat_need_foreground)
                            }
                        } else {
                            // Turning the switch off has no lifecycle check. It clears the state
                            // and the stored flag and stops the service from any state.
                            hbOn = false
                            settings.heartbeatEnabled = false
                            com.calravel.core.service.HeartbeatService.stop(context)
                        }
                    },
                )
                Text(stringResource(R.string.svc_heartbeat_toggle), style = MaterialTheme.typography.bodyMedium)
            }
            // hbMsg is shared by the enable refusal and the send result, so whichever happened
            // last is the text shown.
            if (hbMsg.isNotBlank()) {
                Text(hbMsg, style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The send runs in the scope from rememberCoroutineScope, which is cancelled when this
            // screen leaves composition. After report returns, the stored JSON and timestamp are
            // re-read whether the send succeeded or failed, so the last-report section shows
            // whatever the repository now holds.
            Button(onClick = {
                scope.launch {
                    val ok = com.calravel.core.service.HeartbeatService.report(context)
                    hbMsg = context.getString(if (ok) R.string.svc_heartbeat_sent else R.string.svc_heartbeat_failed)
                    lastReport = settings.lastHeartbeatJson
                    lastSent = settings.lastHeartbeatAt
                }
            }) { Text(stringResource(R.string.svc_heartbeat_send_now)) }
        }

        ModernSection(stringResource(R.string.svc_hb_last_title)) {
            // A blank string means no report has been stored yet, so only the placeholder text
            // appears and no parsing is attempted.
            if (lastReport.isBlank()) {
                Text(stringResource(R.string.svc_hb_last_empty), style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                Text(
                    stringResource(R.string.svc_hb_last_sent, formatTime(lastSent)),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    stringResource(R.string.svc_hb_last_intro),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                LastReportRows(lastReport)
            }
        }
    }
}

/** Renders the fields of the last heartbeat report JSON as label/value rows. */
@Composable
fun LastReportRows(json: String) {
    // Keyed on json, so the text is parsed again only when it changes. Malformed or empty text
    // becomes an empty object, and every row then shows its fallback: "?" for strings, 0 for
    // numbers and "NE" for flags.
    val o = remember(json) {
        try {
            JSONObject(json)
        } catch (e: Exception) {
            JSONObject()
        }
    }
    // optBoolean returns false for a missing key, so an absent flag shows as "NE" rather than
    // hiding the row.
    fun yesNo(key: String) = if (o.optBoolean(key)) "DA" else "NE"

    ReportRow("Uređaj", o.optString("device", "?"))
    // A missing versionCode falls back to 0. For example, versionName "1.4" with no code renders
    // as "1.4 (0)".
    ReportRow("Verzija aplikacije", "${o.optString("versionName", "?")} (${o.optInt("versionCode")})")
    ReportRow("Zaštita uključena", yesNo("protectionOn"))
    ReportRow("Blokirano danas", o.optInt("blockedToday").toString())
    ReportRow("Blokirano ukupno", o.optInt("blockedTotal").toString())
    ReportRow("Domena na listi", o.optInt("listCount").toString())
    ReportRow("Android", "${o.optString("androidRelease", "?")} (SDK ${o.optInt("sdkInt")})")
    // An empty default keeps the patch row out of the list when the key is absent or blank.
    val patch = o.optString("securityPatch", "")
    if (patch.isNotBlank()) {
        ReportRow("Sigurnosni patch", patch)
    }
    // -1 marks a missing value. Only freeMb decides whether the row shows, so with freeMb 512 and
    // no total the text reads "512 / -1 MB slobodno".
    val freeMb = o.optInt("storageFreeMb", -1)
    val totalMb = o.optInt("storageTotalMb", -1)
    if (freeMb >= 0) {
        ReportRow("Pohrana", "$freeMb / $totalMb MB slobodno")
    }
    // The charging suffix is added only when the percentage is present. For example, 80 with
    // charging true gives "80% (puni se)", and with charging false it gives "80%".
    val batteryPct = o.optInt("batteryPct", -1)
    if (batteryPct >= 0) {
        ReportRow("Baterija", "$batteryPct%" + if (o.optBoolean("charging")) " (puni se)" else "")
    }
    val batteryHealth = o.optString("batteryHealth", "")
    if (batteryHealth.isNotBlank()) {
        ReportRow("Zdravlje baterije", batteryHealth)
    }
    ReportRow("Mreža", o.optString("network", "?"))
    // optInt turns a fractional number into its integer part, so an uptimeHours of 5.7 is shown as
    // "5 h".
    ReportRow("Uptime", "${o.optInt("uptimeHours")} h")
    ReportRow("Optim. baterije isključena", yesNo("batteryOptIgnored"))
    ReportRow("Smije instalirati ažuriranja", yesNo("canInstall"))
    ReportRow("Obavijesti uključene", yesNo("notifEnabled"))
    ReportRow("Problematične aplikacije", o.optInt("problematicApps").toString())
    // listOfNotNull drops the methods whose flags are false and keeps the order written here. With
    // recFmm and recFinger both true, the row reads "Find My Mobile, Otisak".
    val recovery = listOfNotNull(
        if (o.optBoolean("recFmm")) "Find My Mobile" else null,
        if (o.optBoolean("recFind")) "Find My Device" else null,
        if (o.optBoolean("recSmart")) "Smart Lock" else null,
        if (o.optBoolean("recFinger")) "Otisak" else null,
    )
    ReportRow("Oporavak PIN-a", if (recovery.isEmpty()) "ništa postavljeno" else recovery.joinToString(", "))
    ReportRow("ID uređaja", o.optString("deviceId", "?"))
}

@Composable
private fun ReportRow(label: String, value: String) {
    // Both texts get weight 1f, so the label and the value each take half of the row's width. The
    // value is aligned to the end, which keeps the values in a right-hand column when they wrap.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
        Text(
            value,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            textAlign = TextAlign.End,
        )
    }
}
