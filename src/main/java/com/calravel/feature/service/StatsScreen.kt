/*
 * Builds a screen that shows block counters and blocklist metadata from SettingsRepository,
 * refreshes the remote blocklist on request, lists the most-blocked domains from StatsStore and
 * shows a live feed of recently blocked domains. The refresh runs on the IO dispatcher and then
 * updates the local status and refreshing state. It reloads the engine through VpnController only
 * when the list actually changed. Allowlisting a domain writes through UserListsRepository,
 * re-reads the sorted allowlist into local state and reloads the engine.
 */
package com.calravel.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.SettingsRepository
import com.calravel.core.data.StatsStore
import com.calravel.core.data.UserListsRepository
import com.calravel.core.dns.BlocklistCategories
import com.calravel.core.dns.DnsVpnService
import com.calravel.core.dns.RemoteBlocklistSource
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection
import com.calravel.feature.vpn.VpnController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Service and control center: protection stats, blocklist status, recently blocked, and top blocked. */
@Composable
fun StatsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Wrapped in remember so the repositories are created once and not rebuilt on every
    // recomposition.
    val settings = remember { SettingsRepository(ctx) }
    val userLists = remember { UserListsRepository(ctx) }
    val scope = rememberCoroutineScope()
    var status by remember { mutableStateOf("") }
    var refreshing by remember { mutableStateOf(false) }
    // Holds a snapshot of the allowlist, so it must be reassigned after addAllow; otherwise the
    // row colour and the Allow button would not change.
    var allow by remember { mutableStateOf(userLists.allowlist().sorted()) }

    ModernScaffold(stringResource(R.string.svc_section_stats), onBack) {
        ModernSection(stringResource(R.string.svc_section_stats)) {
            Text(stringResource(R.string.blocked_today, settings.blockedToday), fontSize = 18.sp)
            Text(stringResource(R.string.blocked_total, settings.blockedTotal), fontSize = 18.sp)
            Text(stringResource(R.string.svc_list_size, settings.listRemoteCount), fontSize = 18.sp)
            // listUpdatedAt is read as epoch milliseconds. Zero or a negative value means the list
            // was never updated, so a dash is shown instead of a date.
            val updated = if (settings.listUpdatedAt > 0) SimpleDateFormat(
                "dd.MM.yyyy HH:mm",
                Locale.getDefault(),
            ).format(Date(settings.listUpdatedAt)) else "—"
            Text(stringResource(R.string.svc_list_updated, updated), fontSize = 16.sp)
            Spacer(Modifier.height(8.dp))
            // Disabling the button while refreshing is true stops a second refresh from being
            // launched while one is still running.
            Button(
                enabled = !refreshing,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    refreshing = true
                    status = ctx.getString(R.string.svc_refreshing)
                    scope.launch {
                        // The refresh does its blocking work on Dispatchers.IO. Execution then
                        // resumes in the composition's scope, where the state writes below happen.
                        val res = withContext(Dispatchers.IO) {
                            RemoteBlocklistSource(
                                ctx,
                                BlocklistCategories.enabledUrls(settings),
                                settings,
                                userLists,
                            ).refresh()
                        }
                        // Cleared before the result is examined, so the button is enabled again
                        // for every outcome, including Failed.
                        refreshing = false
                        status = when (res) {
                            is RemoteBlocklistSource.Result.Updated -> {
                                // Only Updated swaps the new list into the engine. NotModified
                                // carries no count, so it shows the stored listRemoteCount
                                // instead.
                                VpnController.reload(ctx)   // fresh list → hot-swap into the engine
                                ctx.getString(R.string.svc_refresh_ok, res.count)
                            }
                            is RemoteBlocklistSource.Result.NotModified -> ctx.getString(R.string.svc_refresh_ok, settings.listRemoteCount)
                            is RemoteBlocklistSource.Result.Failed -> ctx.getString(R.string.svc_refresh_fail) + ": " + res.reason
                        }
                    }
                },
            ) { Text(stringResource(R.string.svc_refresh_now)) }
        }
        ModernSection(stringResource(R.string.svc_section_top)) {
            // remember loads the stats once when this section enters composition, so the counts do
            // not change while the screen stays open.
            val top = remember { StatsStore(ctx).load() }
            if (top.isEmpty()) {
                Text(stringResource(R.string.svc_top_empty), fontSize = 15.sp)
            } else {
                // Shows the top 15 domains by count. For example, with 20 entries the 15 highest
                // counts are shown, highest first.
                top.entries.sortedByDescending { it.value }.take(15).forEach { (d, c) ->
                    Text("$d  •  $c", fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface)
                }
            }
        }
        ModernSection(stringResource(R.string.svc_section_recent)) {
            // collectAsState recomposes this section on each new emission, so the list follows the
            // service live.
            val live by DnsVpnService.recentBlocked.collectAsState()
            if (live.isEmpty()) Text(stringResource(R.string.svc_recent_empty), fontSize = 15.sp)
            // Caps the display at 30 domains. When the list is empty, the placeholder above is
            // shown and nothing is drawn here.
            live.take(30).forEach { d ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // A domain already in the allowlist is drawn in the primary colour, and the
                    // next line hides its Allow button.
                    Text(d, Modifier.weight(1f), color = if (d in allow) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
                    if (d !in allow) TextButton(onClick = {
                        userLists.addAllow(d)
                        allow = userLists.allowlist().sorted()
                        VpnController.reload(ctx)
                    }) { Text(stringResource(R.string.allow_domain)) }
                }
            }
        }
        // status stays empty until the first refresh, so nothing is shown before then.
        if (status.isNotEmpty()) Text(status, color = MaterialTheme.colorScheme.primary, fontSize = 16.sp)
    }
}
