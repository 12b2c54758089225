package com.calravel.feature.appscan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.common.AdApps
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pregled instaliranih aplikacija s popisa poznatih reklamnih/problematičnih ([AdApps]). */
@Composable
fun AppScanScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // null while the scan runs.
    var flagged by remember { mutableStateOf<List<FlaggedApp>?>(null) }
    LaunchedEffect(Unit) {
        flagged = withContext(Dispatchers.IO) { scanInstalled(context) }
    }

    ModernScaffold(stringResource(R.string.appscan_title), onBack) {
        Text(stringResource(R.string.appscan_intro), fontSize = 16.sp)
        val list = flagged
        when {
            list == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.padding(end = 12.dp))
                Text(stringResource(R.string.appscan_scanning))
            }
            list.isEmpty() -> Text(
                stringResource(R.string.appscan_none),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 16.sp,
            )
            else -> ModernSection(stringResource(R.string.appscan_title)) {
                list.forEach { app ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(app.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.error)
                            Text(app.pkg, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        TextButton(onClick = {
                            try {
                                context.startActivity(
                                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.pkg}")),
                                )
                            } catch (_: Exception) {}
                        }) { Text(stringResource(R.string.sec_apps_details)) }
                    }
                }
            }
        }
    }
}

private fun scanInstalled(context: Context): List<FlaggedApp> {
    val pm = context.packageManager
    val apps = try { pm.getInstalledApplications(0) } catch (_: Exception) { emptyList() }
    return apps.filter { it.packageName in AdApps.PACKAGES }
        .map { FlaggedApp(pm.getApplicationLabel(it).toString(), it.packageName) }
        .sortedBy { it.label.lowercase() }
}
