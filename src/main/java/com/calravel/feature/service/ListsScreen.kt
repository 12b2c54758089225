/*
 * A Compose settings screen lets the user switch blocklist categories on and off, choose a
 * DNS-over-HTTPS upstream, and edit the user's own allow and block domain lists. State is read
 * once from SettingsRepository and UserListsRepository inside remember. Each domain edit writes to
 * the repository first and then rereads the sorted list, so the UI shows what is stored. A
 * category toggle is saved at once and starts a background refresh of the remote lists. The chosen
 * upstream stays a local draft until Apply saves it. Domain edits and Apply reload the VPN
 * directly, but a category toggle reloads it only when the refresh reports an update.
 */
package com.calravel.feature.service

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.SettingsRepository
import com.calravel.core.data.UserListsRepository
import com.calravel.core.dns.BlocklistCategories
import com.calravel.core.dns.RemoteBlocklistSource
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection
import com.calravel.feature.vpn.VpnController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The label is shown beside the radio button, and the url is the value stored as the upstream
 * setting and compared with it.
 */
private data class Upstream(val label: String, val url: String)

/**
 * If the stored upstream matches none of these urls, no radio button is selected until the user
 * picks one.
 */
private val UPSTREAMS = listOf(
    Upstream("Quad9 (zadano)", "https://dns.quad9.net/dns-query"),
    Upstream("Cloudflare", "https://cloudflare-dns.com/dns-query"),
    Upstream("Google", "https://dns.google/dns-query"),
)

@Composable
fun ListsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    /**
     * remember keeps one repository instance across recompositions.
     */
    val settings = remember { SettingsRepository(context) }
    val repo = remember { UserListsRepository(context) }
    val scope = rememberCoroutineScope()
    /**
     * An empty string hides the status line at the bottom of the screen.
     */
    var status by remember { mutableStateOf("") }

    /**
     * This is a draft value that is not written to settings until Apply is pressed.
     */
    var upstream by remember { mutableStateOf(settings.dohUpstream) }
    /**
     * The lists are sorted so they show in alphabetical order whatever order the repository
     * returns.
     */
    var allow by remember { mutableStateOf(repo.allowlist().sorted()) }
    var userBlock by remember { mutableStateOf(repo.userBlocklist().sorted()) }

    /**
     * Maps each category key to its enabled flag, read once from settings, with the category's own
     * default as the fallback.
     */
    var catEnabled by remember {
        mutableStateOf(
            BlocklistCategories.ALL.associate {
                it.key to settings.categoryEnabled(it.key, it.defaultEnabled)
            }
        )
    }

    // Re-downloads the enabled category lists off the main thread and reloads the VPN on success.
    fun refreshLists() {
        // The coroutine is cancelled when the screen leaves composition. Quick repeated toggles
        // start separate refreshes, and whichever finishes last sets the status.
        scope.launch {
            status = context.getString(R.string.svc_refreshing)
            val result = withContext(Dispatchers.IO) {
                // enabledUrls reads settings when it is called, so a toggle saved just before
                // refreshLists is already included.
                RemoteBlocklistSource(
                    context,
                    BlocklistCategories.enabledUrls(settings),
                    settings,
                    repo,
                ).refresh()
            }
            // Only an Updated result reloads the VPN. Any other result shows the failure text, and
            // the lists already in use stay in place.
            status = if (result is RemoteBlocklistSource.Result.Updated) {
                VpnController.reload(context)
                context.getString(R.string.svc_refresh_ok, result.count)
            } else context.getString(R.string.svc_refresh_fail)
        }
    }

    ModernScaffold(title = stringResource(R.string.svc_lists_title), onBack = onBack) {
        ModernSection(title = stringResource(R.string.svc_section_categories)) {
            BlocklistCategories.ALL.forEach { cat ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(cat.label, fontSize = 17.sp, modifier = Modifier.weight(1f))
                    // The toggle saves the setting before calling refreshLists so that the refresh
                    // sees the new value. It also builds a new map, because changing the old one
                    // in place would not trigger recomposition.
                    Switch(
                        checked = catEnabled[cat.key] ?: cat.defaultEnabled,
                        onCheckedChange = {
                            settings.setCategoryEnabled(cat.key, it)
                            catEnabled = catEnabled.toMutableMap().apply { put(cat.key, it) }
                            refreshLists()
                        },
                    )
                }
            }
            Text(
                stringResource(R.string.svc_categories_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
        }

        ModernSection(title = stringResource(R.string.svc_section_upstream)) {
            // Tapping the whole row or the radio button sets the same draft value.
            UPSTREAMS.forEach { item ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(selected = upstream == item.url, onClick = { upstream = item.url })
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = upstream == item.url, onClick = { upstream = item.url })
                    Spacer(Modifier.width(8.dp))
                    Text(item.label, fontSize = 18.sp)
                }
            }
        }

        ModernSection(title = stringResource(R.string.svc_section_allow)) {
            // Each callback writes to the repository, rereads the sorted list to update the UI,
            // and then reloads the VPN.
            DomainEditor(
                list = allow,
                onAdd = { repo.addAllow(it); allow = repo.allowlist().sorted(); VpnController.reload(context) },
                onRemove = { repo.removeAllow(it); allow = repo.allowlist().sorted(); VpnController.reload(context) },
            )
        }

        ModernSection(title = stringResource(R.string.svc_section_block)) {
            DomainEditor(
                list = userBlock,
                onAdd = { repo.addUserBlock(it); userBlock = repo.userBlocklist().sorted(); VpnController.reload(context) },
                onRemove = { repo.removeUserBlock(it); userBlock = repo.userBlocklist().sorted(); VpnController.reload(context) },
            )
        }

        // Saving the upstream is the only step here that writes settings. The VPN reload applies
        // the new upstream straight away.
        Button(
            onClick = {
                settings.dohUpstream = upstream
                VpnController.reload(context)
                status = context.getString(R.string.svc_applied)
            },
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text(stringResource(R.string.svc_apply), fontSize = 18.sp) }

        if (status.isNotEmpty()) {
            Text(status, color = MaterialTheme.colorScheme.primary, fontSize = 16.sp)
        }
    }
}

@Composable
private fun DomainEditor(list: List<String>, onAdd: (String) -> Unit, onRemove: (String) -> Unit) {
    // Each editor has its own entry text, so the allow and block fields keep separate drafts.
    var entry by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = entry,
            onValueChange = { entry = it },
            modifier = Modifier.weight(1f),
            label = { Text(stringResource(R.string.svc_domain)) },
            singleLine = true,
        )
        Spacer(Modifier.width(8.dp))
        // Blank input is ignored. Other text is passed untrimmed, and the field is cleared only
        // after onAdd returns.
        Button(onClick = { if (entry.isNotBlank()) { onAdd(entry); entry = "" } }) {
            Text(stringResource(R.string.svc_add))
        }
    }
    list.forEach { domain ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(domain, fontSize = 16.sp, modifier = Modifier.weight(1f))
            // Removes the entry that matches the displayed string exactly.
            TextButton(onClick = { onRemove(domain) }) {
                Text(stringResource(R.string.svc_remove))
            }
        }
    }
}
