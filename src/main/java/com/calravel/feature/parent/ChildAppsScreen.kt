/*
 * Shows the apps reported for one child's device and lets a parent mark each one as blocked or
 * bypassed. Both choices are held as local sets of package names, seeded from the child status.
 * Each checkbox toggle builds a new pair of sets and passes it to save. Save updates the screen at
 * once, then sends both full sets to the server off the main thread. The search field only filters
 * which rows are drawn and never changes the sets, and the status message reports the latest
 * save's outcome.
 */
package com.calravel.feature.parent

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.CalravelApi
import com.calravel.feature.appblock.AppBlockRules
import com.calravel.feature.main.ModernScaffold
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Per-child app screen: pick which apps to block and which to bypass,
 *  from the list of apps reported for that child's device. */
@Composable
fun ChildAppsScreen(child: CalravelApi.ChildStatus, onBack: () -> Unit) {
    val ctx: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    val blocked = remember { mutableStateOf(child.blockedApps.toSet()) }
    val bypass = remember { mutableStateOf(child.settings.excludedApps.toSet()) }
    val search = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    // A missing "social" entry counts as enabled, so social apps are locked on unless the map
    // holds false.
    val socialOn = child.categories["social"] ?: true

    // Applies the change right away and rolls it back if the server rejects it.
    fun save(newBlocked: Set<String>, newBypass: Set<String>) {
        // Captured before the new sets are assigned, so a failed request can restore exactly what
        // was shown before this toggle.
        val prevBlocked = blocked.value
        val prevBypass = bypass.value
        blocked.value = newBlocked
        bypass.value = newBypass
        message.value = null
        // The coroutine belongs to this composition's scope, so leaving the screen cancels any
        // save still waiting on the network.
        scope.launch {
            val res = withContext(Dispatchers.IO) {
                // Blocked packages go as a plain list, and the bypass set is wrapped as a JSON
                // array under the excludedApps key of settings.
                CalravelApi.updateChild(
                    ctx, child.deviceId,
                    blocked = newBlocked.toList(),
                    settings = JSONObject().put("excludedApps", JSONArray(newBypass.toList()))
                )
            }
            // Any result other than Ok restores the sets captured before this save, unless a later
            // toggle has replaced them: its save sends the whole sets and decides what stays.
            if (res !is CalravelApi.Res.Ok) {
                // Example: toggle app A, then app B before A's request returns. If A then fails,
                // the current sets include B, so they no longer equal A's sets and the rollback is
                // skipped.
                if (blocked.value == newBlocked && bypass.value == newBypass) {
                    blocked.value = prevBlocked
                    bypass.value = prevBypass
                }
                message.value = ctx.getString(R.string.parent_save_fail)
            }
            else message.value = ctx.getString(R.string.parent_saved)
        }
    }

    // The title falls back to the device name when the child's name is blank.
    ModernScaffold(stringResource(R.string.pc_apps_title, child.name.ifBlank { child.device }), onBack) {
        Text(stringResource(R.string.pc_apps_intro), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        // Counts come from the whole sets, so they include packages hidden by the search or absent
        // from the reported list.
        Text(stringResource(R.string.pc_apps_count, blocked.value.size, bypass.value.size), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 14.sp) }

        if (child.apps.isEmpty()) {
            Text(stringResource(R.string.pc_apps_empty), fontSize = 15.sp)
        } else {
            OutlinedTextField(
                value = search.value,
                onValueChange = { search.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.pc_apps_search)) },
                singleLine = true
            )
            // Matching is case-insensitive against either label or package name, and a blank query
            // keeps every app.
            val apps = child.apps.filter {
                search.value.isBlank() || it.label.contains(search.value, true) || it.pkg.contains(search.value, true)
            }
            for (a in apps) {
                // Social apps are locked on while the Social category is enabled.
                val isSocial = socialOn && AppBlockRules.SOCIAL_PACKAGES.contains(a.pkg)
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Text(a.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(a.pkg, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // A social app shows as blocked even when its package is not in the
                        // blocked set. It is disabled, so this screen cannot add it to or remove
                        // it from that set.
                        Checkbox(
                            checked = isSocial || blocked.value.contains(a.pkg),
                            enabled = !isSocial,
                            onCheckedChange = { checked ->
                                save(
                                    if (checked) blocked.value + a.pkg else blocked.value - a.pkg,
                                    bypass.value
                                )
                            }
                        )
                        Text(stringResource(R.string.pc_apps_block), fontSize = 14.sp)
                        if (isSocial) {
                            Text(stringResource(R.string.pc_apps_social_note), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        }
                        // Independent of the block checkbox and never disabled, so it also works
                        // for social apps.
                        Checkbox(
                            checked = bypass.value.contains(a.pkg),
                            onCheckedChange = { checked ->
                                save(
                                    blocked.value,
                                    if (checked) bypass.value + a.pkg else bypass.value - a.pkg
                                )
                            }
                        )
                        Text(stringResource(R.string.pc_apps_bypass), fontSize = 14.sp)
                    }
                }
                // Drawn after every row, including the last one.
                HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
            }
        }
    }
}
