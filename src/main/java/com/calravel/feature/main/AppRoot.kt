package com.calravel.feature.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.calravel.R
import com.calravel.core.data.ApkUpdater
import com.calravel.core.data.CalravelApi
import com.calravel.core.data.LicenseManager
import com.calravel.core.data.PauseManager
import com.calravel.core.data.SettingsRepository
import com.calravel.core.data.UpdateChecker
import com.calravel.core.dns.DnsVpnService
import com.calravel.core.location.LocationTracker
import com.calravel.core.service.HeartbeatService
import com.calravel.feature.appblock.AppBlockRules
import com.calravel.feature.appblock.AppBlockScreen
import com.calravel.feature.appscan.AppScanScreen
import com.calravel.feature.location.LocationSetupScreen
import com.calravel.feature.notif.NotifMonitorScreen
import com.calravel.feature.onboarding.OnboardingScreen
import com.calravel.feature.parent.ChildActionsScreen
import com.calravel.feature.parent.ChildAdvancedScreen
import com.calravel.feature.parent.ChildAppsScreen
import com.calravel.feature.parent.ChildDetailScreen
import com.calravel.feature.parent.ChildDomainsScreen
import com.calravel.feature.parent.ChildLocationScreen
import com.calravel.feature.parent.ParentHomeScreen
import com.calravel.feature.service.AppSettingsScreen
import com.calravel.feature.service.BadgeFixScreen
import com.calravel.feature.service.DiagnosticsScreen
import com.calravel.feature.service.ExcludedAppsScreen
import com.calravel.feature.service.ListsScreen
import com.calravel.feature.service.OemChecklistScreen
import com.calravel.feature.service.PinScreen
import com.calravel.feature.service.QuickFixScreen
import com.calravel.feature.service.RecoveryScreen
import com.calravel.feature.service.SecurityScreen
import com.calravel.feature.service.ServiceDashboardScreen
import com.calravel.feature.service.StatsScreen
import com.calravel.feature.service.SystemAppsScreen
import com.calravel.feature.setup.ChildPairScreen
import com.calravel.feature.setup.ParentPairScreen
import com.calravel.feature.setup.RoleSelectionScreen
import com.calravel.feature.vpn.VpnController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screens reached from ChildDetail. Back and the missing-status fallback both use this set, so a
 * new child sub-screen must be added here or back will skip straight to the parent home.
 */
private val CHILD_SUBSCREENS = setOf(
    Screen.ChildApps, Screen.ChildDomains, Screen.ChildAdvanced,
    Screen.ChildActions, Screen.ChildLocation,
)
/**
 * Screens reached from the service dashboard. Back returns these to Screen.Service instead of the
 * top level, in both parent and child modes.
 */
private val SERVICE_SUBSCREENS = setOf(
    Screen.Oem, Screen.AppScan, Screen.NotifMon, Screen.Excluded,
    Screen.Security, Screen.Recovery, Screen.Stats, Screen.Lists,
    Screen.Diagnostics, Screen.AppSettings, Screen.SystemApps,
    Screen.QuickFix, Screen.Badges,
)

@Composable
fun AppRoot() {
    val context = LocalContext.current
    val settings = remember { SettingsRepository(context) }
    var role by remember { mutableStateOf(settings.role) }
    // Parent access: paid license OR a running trial; child is never gated.
    fun parentAllowed(): Boolean =
        LicenseManager.isLicensed(settings) || LicenseManager.trialDaysLeft(settings) != 0
    // Any nonzero trialDaysLeft counts as allowed here, while the banner below only shows a
    // positive count. The value is cached and only re-evaluated on resume or onRefresh, not on
    // every recomposition.
    var canUseParent by remember { mutableStateOf(parentAllowed()) }
    var showLicense by remember { mutableStateOf(false) }
    var showOnboarding by remember {
        mutableStateOf(!settings.onboardingDone)
    }
    var screen by remember { mutableStateOf(Screen.Main) }
    var childStatus by remember { mutableStateOf<CalravelApi.ChildStatus?>(null) }
    var paired by remember { mutableStateOf(settings.isPaired) }
    var appBlockOn by remember { mutableStateOf(AppBlockRules.isServiceEnabled(context)) }
    var locationAlways by remember {
        mutableStateOf(LocationTracker.permission(context) == LocationTracker.Perm.ALWAYS)
    }
    val running by DnsVpnService.isRunning.collectAsState()
    val todayCount by DnsVpnService.blockedTodayFlow.collectAsState()
    // The result is ignored. Denying the notification permission does not stop protection from
    // being enabled.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Denial shows a message. Consent given after setup (enabling protection) starts it; consent
    // given during onboarding waits for its final click.
    val vpnLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) {
            Toast.makeText(context, R.string.err_vpn_denied, Toast.LENGTH_LONG).show()
        } else if (!showOnboarding) VpnController.start(context)
    }
    val scope = rememberCoroutineScope()
    // Self-update state
    var update by remember { mutableStateOf<UpdateChecker.Result.Available?>(null) }
    var updateBusy by remember { mutableStateOf(false) }
    var updateMsg by remember { mutableStateOf<String?>(null) }

    val isParent = role == "parent"
    val isChild = role == "child"

    // A set-up child device restarts protection on its own if it is enabled
    // but not running and VPN consent is already granted; a paired one also starts its reports.
    LaunchedEffect(showOnboarding, role, paired) {
        // A null from prepare means VPN consent is already granted, so this restart never opens a
        // system dialog on its own. The service flag is read directly so a stale collected value
        // cannot trigger a second start.
        if (isChild && !showOnboarding && settings.protectionEnabled &&
            !DnsVpnService.isRunning.value && VpnController.prepare(context) == null
        ) {
            VpnController.start(context)
        }
        // "Uvijek aktivno" is on by default; the app is open and visible here, so the foreground
        // service may start.
        if (isChild && !showOnboarding && paired && settings.heartbeatEnabled) HeartbeatService.start(context)
    }

    // Refresh permission, pairing, license and update state whenever the app resumes.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on showOnboarding and role so the observer is re-registered and its closure sees the
    // current role, isChild and isParent instead of the values from first composition.
    DisposableEffect(lifecycleOwner, showOnboarding, role) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && role.isNotEmpty()) {
                scope.launch {
                    appBlockOn = AppBlockRules.isServiceEnabled(context)
                    locationAlways = LocationTracker.permission(context) == LocationTracker.Perm.ALWAYS
                    if (isChild) paired = settings.isPaired
                    if (isParent) canUseParent = parentAllowed()
                    // Any result other than Available becomes null, so a banner from an earlier
                    // check disappears once no update is found.
                    update = withContext(Dispatchers.IO) { UpdateChecker.check(context) } as? UpdateChecker.Result.Available
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // ── First run: choose what this device is used for ──────────────────────
    if (role.isEmpty()) {
        RoleSelectionScreen(
            onParent = {
                settings.role = "parent"; settings.consentAsked = true
                role = "parent"; screen = Screen.ParentPair
            },
            onChild = {
                settings.role = "child"; settings.consentAsked = true
                role = "child"; screen = Screen.ChildPair
            },
        )
        // Nothing else is composed until a role exists, so all later code may assume role is
        // "parent" or "child".
        return
    }
    // First entry into the parent device: land on the parent home.
    if (screen == Screen.Main && isParent) screen = Screen.ParentHome

    // ── Parent device: pairing → parent home → child detail ─────────────────
    if (isParent) {
        // ParentPair is exempt from the license gate, so pairing stays reachable without a license
        // or trial. An activation re-checks access, and onBack is offered only when access was
        // already allowed.
        if ((!canUseParent || showLicense) && screen != Screen.ParentPair) {
            LicenseScreen(
                onActivated = { canUseParent = parentAllowed(); showLicense = false },
                onBack = if (canUseParent) ({ showLicense = false }) else null,
            )
            return
        }
        // System back follows the navigation hierarchy instead of closing the
        // app from anywhere in the parent area. Home still exits normally.
        if (screen != Screen.ParentHome) {
            BackHandler {
                // Back order: service sub-screens to the dashboard, child sub-screens to
                // ChildDetail, and everything else to ParentHome.
                screen = when {
                    screen in SERVICE_SUBSCREENS -> Screen.Service
                    screen in CHILD_SUBSCREENS -> Screen.ChildDetail
                    else -> Screen.ParentHome
                }
            }
        }
        // ChildDetail (or a child sub-screen) needs a loaded status; if it's
        // missing, fall back safely to the parent home.
        if (childStatus == null && (screen == Screen.ChildDetail || screen in CHILD_SUBSCREENS)) {
            // The status lives only in memory, so a recreated state starts at null and lands here.
            screen = Screen.ParentHome
        }
        when (screen) {
            Screen.ParentPair -> ParentPairScreen(
                onDone = { screen = Screen.ParentHome },
                onBack = { screen = Screen.ParentHome },
            )
            Screen.Pin -> PinScreen(
                onCorrect = { screen = Screen.Service },
                onBack = { screen = Screen.ParentHome },
            )
            Screen.Service -> ParentServiceDashboard(
                onBack = { screen = Screen.ParentHome },
                go = { screen = it },
                onLicense = { showLicense = true },
            )
            Screen.AppSettings -> AppSettingsScreen(onBack = { screen = Screen.Service })
            Screen.Diagnostics -> DiagnosticsScreen(onBack = { screen = Screen.Service })
            Screen.ChildDetail -> ChildDetailScreen(
                initial = childStatus!!,
                onBack = { screen = Screen.ParentHome },
                onUnpaired = { childStatus = null; screen = Screen.ParentHome },
                onOpenApps = { st -> childStatus = st; screen = Screen.ChildApps },
                onOpenDomains = { st -> childStatus = st; screen = Screen.ChildDomains },
                onOpenAdvanced = { st -> childStatus = st; screen = Screen.ChildAdvanced },
                onOpenActions = { st -> childStatus = st; screen = Screen.ChildActions },
                onOpenLocation = { st -> childStatus = st; screen = Screen.ChildLocation },
            )
            Screen.ChildApps -> ChildAppsScreen(childStatus!!) { screen = Screen.ChildDetail }
            Screen.ChildDomains -> ChildDomainsScreen(childStatus!!) { screen = Screen.ChildDetail }
            Screen.ChildAdvanced -> ChildAdvancedScreen(childStatus!!) { screen = Screen.ChildDetail }
            Screen.ChildActions -> ChildActionsScreen(childStatus!!) { screen = Screen.ChildDetail }
            Screen.ChildLocation -> ChildLocationScreen(childStatus!!) { screen = Screen.ChildDetail }
            else -> ParentHomeScreen(
                onOpenChild = { st -> childStatus = st; screen = Screen.ChildDetail },
                onPair = { screen = Screen.ParentPair },
                onService = { screen = Screen.Pin },
                updateVersion = update?.versionName,
                updateMessage = if (update != null) updateMsg else null,
                onInstallUpdate = { startUpdate(context, scope, update, updateBusy, { updateBusy = it }, { updateMsg = it }) },
                onUpdateFound = { update = it },
                licenseInfo = when {
                    LicenseManager.isLicensed(settings) -> null
                    else -> {
                        val left = LicenseManager.trialDaysLeft(settings)
                        if (left > 0) {
                            // Croatian singular for exactly one day, plural form otherwise. For
                            // example, left = 1 gives "još 1 dan" and left = 3 gives "još 3 dana".
                            // Zero or negative shows no banner.
                            val dan = if (left == 1) "dan" else "dana"
                            "Probno razdoblje: još $left $dan · dodirnite za licencu"
                        } else null
                    }
                },
                onLicense = { showLicense = true },
                onRefresh = { canUseParent = parentAllowed() },
            )
        }
        // A parent device never falls through to the child flow below.
        return
    }

    if (screen == Screen.ChildPair) {
        ChildPairScreen(
            onPaired = { paired = true; screen = Screen.Main },
            onSkip = { screen = Screen.Main },
        )
        // Pairing comes before onboarding, so a child can pair first and then finish setup.
        return
    }

    // Child pairing is optional; setup finishes by enabling protection.
    if (showOnboarding) {
        OnboardingScreen(
            onRequestVpn = { requestVpnConsent(context, vpnLauncher) },
            onRequestBattery = { requestBatteryExemption(context) },
            onFinish = {
                settings.onboardingDone = true
                showOnboarding = false
                // Every service is enabled only after one explicit final setup click.
                enableProtection(context, vpnLauncher, notifLauncher)
            },
        )
        return
    }

    // System back follows the navigation hierarchy instead of closing the
    // protection app from an inner service screen.
    if (screen != Screen.Main) {
        // Service sub-screens go back to the dashboard, and every other inner screen goes to Main.
        // On Main itself, back is left to the system.
        BackHandler { screen = if (screen in SERVICE_SUBSCREENS) Screen.Service else Screen.Main }
    }

    when (screen) {
        Screen.Pin -> PinScreen(
            onCorrect = { screen = Screen.Service },
            onBack = { screen = Screen.Main },
        )
        Screen.Service -> ServiceDashboardScreen(
            onBack = { screen = Screen.Main },
            onStats = { screen = Screen.Stats },
            onLists = { screen = Screen.Lists },
            onDiagnostics = { screen = Screen.Diagnostics },
            onAppSettings = { screen = Screen.AppSettings },
            onOem = { screen = Screen.Oem },
            onAppScan = { screen = Screen.AppScan },
            onNotifMon = { screen = Screen.NotifMon },
            onExcluded = { screen = Screen.Excluded },
            onSecurity = { screen = Screen.Security },
            onRecovery = { screen = Screen.Recovery },
            onSystemApps = { screen = Screen.SystemApps },
            onQuickFix = { screen = Screen.QuickFix },
            onBadges = { screen = Screen.Badges },
        )
        Screen.AppSettings -> AppSettingsScreen(onBack = { screen = Screen.Service })
        Screen.Diagnostics -> DiagnosticsScreen(onBack = { screen = Screen.Service })
        Screen.Stats -> StatsScreen(onBack = { screen = Screen.Service })
        Screen.Lists -> ListsScreen(onBack = { screen = Screen.Service })
        Screen.SystemApps -> SystemAppsScreen(onBack = { screen = Screen.Service })
        Screen.QuickFix -> QuickFixScreen(onBack = { screen = Screen.Service })
        Screen.Badges -> BadgeFixScreen(onBack = { screen = Screen.Service })
        Screen.Oem -> OemChecklistScreen(onBack = { screen = Screen.Service })
        Screen.AppScan -> AppScanScreen(onBack = { screen = Screen.Service })
        Screen.NotifMon -> NotifMonitorScreen(onBack = { screen = Screen.Service })
        Screen.Excluded -> ExcludedAppsScreen(onBack = { screen = Screen.Service })
        Screen.Blocked -> BlockedListScreen(onBack = { screen = Screen.Main })
        Screen.Consent -> ConsentScreen(onDone = { screen = Screen.Main })
        Screen.Allowed -> AllowedSitesScreen(onBack = { screen = Screen.Main })
        Screen.Help -> HelpScreen(onBack = { screen = Screen.Main })
        Screen.Security -> SecurityScreen(onBack = { screen = Screen.Service })
        Screen.Recovery -> RecoveryScreen(onBack = { screen = Screen.Service })
        // The accessibility-style service state may change in system settings, so it is re-read
        // when leaving the screen.
        Screen.AppBlock -> AppBlockScreen(onBack = {
            appBlockOn = AppBlockRules.isServiceEnabled(context)
            screen = Screen.Main
        })
        // The location permission may have been changed in system settings, so it is re-read on
        // return.
        Screen.LocationSetup -> LocationSetupScreen(onBack = {
            locationAlways = LocationTracker.permission(context) == LocationTracker.Perm.ALWAYS
            screen = Screen.Main
        })
        else -> MainScreen(
            running = running,
            blockedToday = todayCount,
            blockedTotal = settings.blockedTotal,
            onToggleProtection = { enable ->
                if (enable) {
                    enableProtection(context, vpnLauncher, notifLauncher)
                } else {
                    // The pending pause is cancelled before stopping, so a scheduled resume cannot
                    // restart protection the user turned off.
                    PauseManager.cancel(context)
                    VpnController.stop(context)
                }
            },
            onOpenService = { screen = Screen.Pin },
            onOpenBlocked = { screen = Screen.Blocked },
            onOpenConsent = { screen = Screen.Consent },
            onOpenAllowed = { screen = Screen.Allowed },
            onOpenHelp = { screen = Screen.Help },
            updateVersion = update?.versionName,
            updateMessage = if (update != null) updateMsg else null,
            onInstallUpdate = {
                startUpdate(context, scope, update, updateBusy, { updateBusy = it }, { updateMsg = it })
            },
            pauseUntil = settings.pausedUntil,
            onPause = { min -> PauseManager.pause(context, min) },
            standalone = true,
            paired = paired,
            onPairChild = { screen = Screen.ChildPair },
            appBlockOn = appBlockOn,
            onOpenAppBlock = { screen = Screen.AppBlock },
            locationAlways = locationAlways,
            onOpenLocationSetup = { screen = Screen.LocationSetup },
        )
    }
}

/**
 * POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions grant it at install,
 * so no request is made.
 */
private fun requestNotifIfNeeded(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
}

private fun requestVpnConsent(context: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
    // A null intent means consent already exists, and no dialog is launched.
    VpnController.prepare(context)?.let { launcher.launch(it) }
}

/**
 * Requesting the exemption directly is flagged by lint, so the warning is suppressed for this
 * call.
 */
@SuppressLint("BatteryLife")
private fun requestBatteryExemption(context: Context) {
    // The catch covers any failure to start the screen, not just a missing handler.
    try {
        context.startActivity(
            Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}"),
            ),
        )
    } catch (e: Exception) {
        // Some devices lack a handler for this screen — inform the user rather
        // than letting the app crash.
        Toast.makeText(context, R.string.err_no_system_screen, Toast.LENGTH_LONG).show()
    }
}

private fun enableProtection(
    context: Context,
    vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Any active pause is cleared first, so enabling always means protection runs now.
    PauseManager.cancel(context)
    requestNotifIfNeeded(context, notifLauncher)
    // When consent is still needed, only the consent dialog is shown here; the launcher's callback
    // starts protection once it is given.
    val need = VpnController.prepare(context)
    if (need != null) {
        vpnLauncher.launch(need)
    } else {
        VpnController.start(context)
    }
}


/** User-triggered update: download the APK, confirm the publisher certificate,
 *  then hand off to the system installer (which also verifies the signature).
 *  No-op while a download is already running. */
private fun startUpdate(
    context: Context,
    scope: CoroutineScope,
    update: UpdateChecker.Result.Available?,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    setMsg: (String) -> Unit,
) {
    val r = update ?: return
    // The busy value is a snapshot from the caller's composition, so it guards only after the
    // recomposition that follows setBusy(true).
    if (busy) return

    // Without the install-unknown-apps permission nothing is downloaded. The user is sent to
    // settings and must tap install again.
    if (!ApkUpdater.canInstall(context)) {
        setMsg(context.getString(R.string.update_need_permission))
        ApkUpdater.openInstallPermissionSettings(context)
        return
    }
    // An empty URL fails before busy is set, so no reset is needed here.
    if (r.apkUrl.isEmpty()) {
        setMsg(context.getString(R.string.update_fail)); return
    }
    // Busy is set before launching, and every exit path of the coroutine clears it again.
    setBusy(true)
    setMsg(context.getString(R.string.update_downloading, r.versionName))
    scope.launch {
        val file = withContext(Dispatchers.IO) { ApkUpdater.download(context, r) }
        // A null file means the download failed, and there is no installer step to run.
        if (file == null) {
            setBusy(false)
            setMsg(context.getString(R.string.update_download_fail)); return@launch
        }
        setMsg(context.getString(R.string.update_installing))
        val ok = withContext(Dispatchers.IO) { ApkUpdater.install(context, file) }
        // Busy is cleared whether or not the install succeeded. A success leaves the "installing"
        // message in place.
        setBusy(false)
        // If the signature check failed, surface the warning.
        if (!ok) setMsg(context.getString(R.string.update_bad_signature))
    }
}

/**
 * Parent-mode service dashboard: app settings, diagnostics, license and device role.
 */
@Composable
private fun ParentServiceDashboard(
    onBack: () -> Unit,
    go: (Screen) -> Unit,
    onLicense: () -> Unit,
) {
    val context = LocalContext.current
    val settings = remember { SettingsRepository(context) }
    // The dashboard has no pin check of its own. Callers reach it only through PinScreen's
    // onCorrect.
    ModernScaffold(stringResource(R.string.svc_title), onBack) {
        HubTile(stringResource(R.string.svc_tile_appsettings)) { go(Screen.AppSettings) }
        HubTile(stringResource(R.string.svc_tile_diag)) { go(Screen.Diagnostics) }
        ModernSection("Licenca") { licenseSection(settings, onLicense) }
        ModernSection("Uloga uređaja") { deviceRoleSection(settings) }
    }
}
