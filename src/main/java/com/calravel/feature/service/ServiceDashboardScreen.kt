package com.calravel.feature.service

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calravel.R
import com.calravel.feature.main.HubTile
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection

/** The child's service menu (reached through the PIN): one tile per service screen. */
@Composable
fun ServiceDashboardScreen(
    onBack: () -> Unit,
    onStats: () -> Unit,
    onLists: () -> Unit,
    onDiagnostics: () -> Unit,
    onAppSettings: () -> Unit,
    onOem: () -> Unit,
    onAppScan: () -> Unit,
    onNotifMon: () -> Unit,
    onExcluded: () -> Unit,
    onSecurity: () -> Unit,
    onRecovery: () -> Unit,
    onSystemApps: () -> Unit,
    onQuickFix: () -> Unit,
    onBadges: () -> Unit,
) {
    ModernScaffold(stringResource(R.string.svc_title), onBack) {
        ModernSection(stringResource(R.string.svc_hub_overview)) {
            HubTile(stringResource(R.string.svc_tile_stats), onClick = onStats)
            HubTile(stringResource(R.string.svc_tile_diag), onClick = onDiagnostics)
        }
        ModernSection(stringResource(R.string.svc_hub_blocking)) {
            HubTile(stringResource(R.string.svc_tile_lists), onClick = onLists)
            HubTile(stringResource(R.string.svc_tile_excluded), onClick = onExcluded)
            HubTile(stringResource(R.string.svc_tile_notif), onClick = onNotifMon)
        }
        ModernSection(stringResource(R.string.svc_hub_security)) {
            HubTile(stringResource(R.string.svc_tile_security), onClick = onSecurity)
            HubTile(stringResource(R.string.svc_tile_appscan), onClick = onAppScan)
            HubTile(stringResource(R.string.svc_tile_recovery), onClick = onRecovery)
        }
        ModernSection(stringResource(R.string.svc_hub_app)) {
            HubTile(stringResource(R.string.svc_tile_appsettings), onClick = onAppSettings)
        }
        ModernSection(stringResource(R.string.svc_hub_fixes)) {
            HubTile(stringResource(R.string.svc_tile_oem), onClick = onOem)
            HubTile(stringResource(R.string.svc_tile_quickfix), onClick = onQuickFix)
            HubTile(stringResource(R.string.svc_tile_sysapps), onClick = onSystemApps)
            HubTile(stringResource(R.string.svc_tile_badge), onClick = onBadges)
        }
    }
}
