/*
 * Shows a location-permission flow that moves step by step from no access, to foreground access,
 * to background ("always") access. The current level comes from LocationTracker.permission and is
 * kept in Compose state. Each permission result and each ON_RESUME event funnels into one refresh
 * routine, which re-reads the real level rather than trusting what a dialog returned. Whenever any
 * location access exists, refresh also calls VpnController.rebuild. LocationSetupScreen places
 * this flow inside the app scaffold with a back action.
 */
package com.calravel.feature.location

import android.Manifest
import android.content.Intent

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.calravel.R
import com.calravel.core.location.LocationTracker
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.vpn.VpnController

/** Guides the user through granting foreground and then background location access. */
@Composable
internal fun LocationGuide(onPermission: (LocationTracker.Perm) -> Unit = {}) {
    val ctx = LocalContext.current
    // Seeded from the real permission at first composition; onPermission is not called for this
    // initial value, only for later changes.
    var perm by remember { mutableStateOf(LocationTracker.permission(ctx)) }

    // Callers see onPermission only when the level actually differs from the stored one, so
    // repeated resumes with no change stay silent toward them.
    fun refresh() {
        val p = LocationTracker.permission(ctx)
        if (p != perm) {
            perm = p
            onPermission(p)
        }
        // This runs on every refresh with any access granted, including resumes where nothing
        // changed, not just on transitions.
        if (perm != LocationTracker.Perm.NONE) VpnController.rebuild(ctx)
    }
    // Refresh on return from Settings / a system dialog.
    val owner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner so the observer is moved if the owner changes and removed when
    // the composable leaves, keeping the callback from outliving the screen.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) refresh() }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }

    // Both launchers ignore the returned grant map and just refresh, so the stored level always
    // matches what LocationTracker reports.
    val fgLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refresh() }
    val bgLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { refresh() }

    fun openAppSettings() {
        try {
            // If no activity can handle the details-settings intent, the exception is dropped and
            // the tap does nothing.
            ctx.startActivity(Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                android.net.Uri.parse("package:${ctx.packageName}"),
            ))
        } catch (_: Exception) {}
    }

    // On R and above the tap opens app settings instead of a dialog; on Q it requests the
    // permission directly; below Q neither branch matches and nothing happens.
    fun onBackgroundAction() {
        when {
            // Android 11+: send the user to the app's settings page.
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R -> openAppSettings()
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q ->
                bgLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }

    when (perm) {
        LocationTracker.Perm.NONE -> Button(
            onClick = {
                fgLauncher.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ))
            },
            modifier = Modifier.fillMaxWidth().height(60.dp),
        ) { Text(stringResource(R.string.loc_grant)) }

        LocationTracker.Perm.FOREGROUND -> {
            Text(
                stringResource(R.string.loc_fg_ok),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Button(
                onClick = { onBackgroundAction() },
                modifier = Modifier.fillMaxWidth().height(60.dp),
            ) { Text(stringResource(R.string.loc_grant_bg)) }
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            ) {
                // The extra hint is shown only on R and above, matching the branch where the
                // button leads to settings.
                SectionBody(
                    title = R.string.loc_bg_why_t,
                    body = R.string.loc_bg_why_d,
                    hint = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                        stringResource(R.string.vpn_android11_hint) else null,
                )
            }
        }

        LocationTracker.Perm.ALWAYS -> Text(
            stringResource(R.string.loc_always_ok),
            color = MaterialTheme.colorScheme.tertiary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The guide runs here with its default no-op onPermission, so permission changes only update the
 * UI and trigger the rebuild.
 */
@Composable
fun LocationSetupScreen(onBack: () -> Unit) {
    ModernScaffold(stringResource(R.string.loc_title), onBack) {
        LocationGuide()
    }
}
