package com.calravel.feature.notif

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.calravel.R
import com.calravel.core.data.SettingsRepository
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection

/** Praćenje obavijesti: prekidač, pristup obavijestima (i njegove postavke) te broj uklonjenih. */
@Composable
fun NotifMonitorScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val settings = remember { SettingsRepository(context) }
    fun hasAccess() = NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
    var enabled by remember { mutableStateOf(settings.notifMonitorEnabled) }
    var access by remember { mutableStateOf(hasAccess()) }
    var count by remember { mutableIntStateOf(settings.notifBlockedCount) }
    // Access is granted in system settings, so it is re-read on return.
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                access = hasAccess()
                count = settings.notifBlockedCount
            }
        }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }

    ModernScaffold(stringResource(R.string.notifmon_title), onBack) {
        Text(stringResource(R.string.notifmon_intro), fontSize = 16.sp)
        ModernSection(stringResource(R.string.notifmon_title)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.notifmon_enable), fontSize = 17.sp, modifier = Modifier.weight(1f))
                Switch(checked = enabled, onCheckedChange = { enabled = it; settings.notifMonitorEnabled = it })
            }
            // The monitor runs only with its switch on and listener access granted.
            val on = enabled && access
            Text(
                stringResource(if (on) R.string.notifmon_status_on else R.string.notifmon_status_off),
                color = if (on) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.error,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Button(
                onClick = {
                    try {
                        context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                    } catch (_: Exception) {}
                },
                modifier = Modifier.fillMaxWidth().height(54.dp),
            ) { Text(stringResource(R.string.notifmon_open_settings)) }
        }
        Text(
            stringResource(R.string.notifmon_counts, count),
            fontSize = 15.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
