package com.calravel.feature.service

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.UserListsRepository
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection
import com.calravel.feature.vpn.VpnController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Aplikacije koje zaobilaze filtar: VPN ih izostavlja, pa njihov promet ne prolazi kroz njega.
 * Popis su pokretljive aplikacije na uređaju; označene se spremaju i sučelje se gradi iznova.
 */
@Composable
fun ExcludedAppsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val repo = remember { UserListsRepository(context) }
    var excluded by remember { mutableStateOf(repo.excludedApps()) }
    // (naziv, paket); null dok se popis aplikacija učitava.
    var apps by remember { mutableStateOf<List<Pair<String, String>>?>(null) }

    LaunchedEffect(Unit) {
        apps = withContext(Dispatchers.IO) {
            val pm = context.packageManager
            pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .map { it.loadLabel(pm).toString() to it.activityInfo.packageName }
                .filter { it.second != context.packageName }
                .distinctBy { it.second }
                .sortedWith(compareBy({ it.second !in excluded }, { it.first.lowercase() }))
        }
    }

    ModernScaffold(stringResource(R.string.excluded_title), onBack) {
        Text(stringResource(R.string.excluded_intro), fontSize = 16.sp)
        ModernSection(stringResource(R.string.excluded_title)) {
            val list = apps
            if (list == null) {
                Text(stringResource(R.string.excluded_loading), fontSize = 15.sp)
            } else {
                list.forEach { (label, pkg) ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = pkg in excluded,
                            onCheckedChange = { on ->
                                excluded = if (on) excluded + pkg else excluded - pkg
                                repo.setExcludedApps(excluded)
                                VpnController.rebuild(context)
                            },
                        )
                        Column(Modifier.weight(1f)) {
                            Text(label, fontSize = 16.sp)
                            Text(pkg, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}
