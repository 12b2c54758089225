package com.calravel.feature.appblock

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.calravel.core.data.SettingsRepository
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection

/** Blokiranje aplikacija: stanje usluge pristupačnosti, upute za uključivanje i broj blokada. */
@Composable
fun AppBlockScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val settings = remember { SettingsRepository(context) }
    var on by remember { mutableStateOf(AppBlockRules.isServiceEnabled(context)) }
    var count by remember { mutableIntStateOf(settings.appBlockedCount) }
    // The service can only be turned on in system settings, so both values are re-read on return.
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                on = AppBlockRules.isServiceEnabled(context)
                count = settings.appBlockedCount
            }
        }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }

    ModernScaffold(stringResource(R.string.appblock_title), onBack) {
        Text(stringResource(R.string.appblock_body), fontSize = 16.sp)
        ModernSection(stringResource(R.string.appblock_guide_title)) {
            AppBlockGuide(on = on)
        }
        Text(
            stringResource(R.string.appblock_count, count),
            fontSize = 15.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Upute za uključivanje usluge, ili potvrda kad je već uključena (i korak 4 uvođenja). */
@Composable
fun AppBlockGuide(on: Boolean) {
    val context = LocalContext.current
    if (on) {
        Text(
            stringResource(R.string.appblock_ok),
            color = MaterialTheme.colorScheme.tertiary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        return
    }
    Text(stringResource(R.string.appblock_guide_1), fontSize = 16.sp)
    Text(stringResource(R.string.appblock_guide_2), fontSize = 16.sp)
    Button(
        onClick = { openSettings(context, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
        modifier = Modifier.fillMaxWidth().height(56.dp),
    ) { Text(stringResource(R.string.onb_appblock_open), fontSize = 17.sp) }
    // Android 13+ greys out the switch for sideloaded apps until "restricted settings" are allowed
    // on the app's info page.
    Text(stringResource(R.string.appblock_guide_appinfo), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    TextButton(onClick = {
        openSettings(
            context,
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
        )
    }) { Text(stringResource(R.string.oem_appinfo), fontSize = 15.sp) }
}

private fun openSettings(context: Context, intent: Intent) {
    try { context.startActivity(intent) } catch (_: Exception) {}
}
