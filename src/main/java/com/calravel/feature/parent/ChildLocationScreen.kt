package com.calravel.feature.parent

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.CalravelApi
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Gdje je dijete: zadnja lokacija, "lociraj sada", karta i točke za odabrano razdoblje. */
@Composable
fun ChildLocationScreen(child: CalravelApi.ChildStatus, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var last by remember { mutableStateOf(child.loc) }
    var locating by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    // 0 today, 1 last 24 h, 2 three days, 3 seven days.
    var range by remember { mutableIntStateOf(0) }
    var points by remember { mutableStateOf<List<CalravelApi.Loc>?>(null) }

    fun since(r: Int): Long {
        val now = System.currentTimeMillis()
        return when (r) {
            0 -> Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            1 -> now - 24 * 3600_000L
            2 -> now - 3 * 24 * 3600_000L
            else -> now - 7 * 24 * 3600_000L
        }
    }

    LaunchedEffect(range) {
        points = null
        val r = withContext(Dispatchers.IO) { CalravelApi.locations(ctx, child.deviceId, since(range)) }
        val list = (r as? CalravelApi.Res.Ok)?.value ?: emptyList()
        points = list
        // The newest point may be newer than the status the screen was opened with.
        list.maxByOrNull { it.at }?.let { p -> if (p.at > (last?.at ?: 0L)) last = p }
    }

    fun openMap(l: CalravelApi.Loc) {
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${l.lat},${l.lon}?q=${l.lat},${l.lon}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            msg = ctx.getString(R.string.err_no_system_screen)
        }
    }

    ModernScaffold(stringResource(R.string.pc_loc_title, child.name.ifBlank { child.device }), onBack) {
        msg?.let { Text(it, fontSize = 14.sp, color = MaterialTheme.colorScheme.primary) }
        // The child's last report says which location access it has.
        when (child.report?.optString("locPerm")) {
            "NONE" -> Text(stringResource(R.string.pc_loc_perm_none), fontSize = 14.sp, color = MaterialTheme.colorScheme.error)
            "FOREGROUND" -> Text(stringResource(R.string.pc_loc_perm_fg), fontSize = 14.sp, color = MaterialTheme.colorScheme.error)
        }

        ModernSection(stringResource(R.string.pc_loc_overview)) {
            val l = last
            if (l == null) {
                Text(stringResource(R.string.pc_loc_none), fontSize = 15.sp)
            } else {
                Text(stringResource(R.string.pc_loc_last, formatAt(l.at)), fontSize = 15.sp)
                Text(coords(l), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                OutlinedButton(onClick = { openMap(l) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.pc_loc_open_maps))
                }
            }
            Button(
                onClick = {
                    scope.launch {
                        val r = withContext(Dispatchers.IO) { CalravelApi.queueAction(ctx, child.deviceId, "locate") }
                        locating = r is CalravelApi.Res.Ok
                        if (!locating) msg = ctx.getString(R.string.parent_save_fail)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.pc_loc_locate)) }
            if (locating) Text(stringResource(R.string.pc_loc_locating), fontSize = 14.sp, color = MaterialTheme.colorScheme.primary)
        }

        ModernSection(stringResource(R.string.pc_loc_points, points?.size ?: 0)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(R.string.pc_loc_range_today, R.string.pc_loc_range_24, R.string.pc_loc_range_3d, R.string.pc_loc_range_7d)
                    .forEachIndexed { i, label ->
                        FilterChip(selected = range == i, onClick = { range = i }, label = { Text(stringResource(label)) })
                    }
            }
            when (val list = points) {
                null -> Text(stringResource(R.string.parent_loading), fontSize = 14.sp)
                else -> if (list.isEmpty()) {
                    Text(stringResource(R.string.pc_loc_none), fontSize = 14.sp)
                } else {
                    Text(stringResource(R.string.pc_loc_map_hint), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    list.sortedByDescending { it.at }.forEach { p ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(formatAt(p.at), fontSize = 14.sp)
                            androidx.compose.material3.TextButton(onClick = { openMap(p) }) { Text(coords(p), fontSize = 13.sp) }
                        }
                    }
                }
            }
        }
    }
}

private fun formatAt(at: Long): String =
    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(at))

private fun coords(l: CalravelApi.Loc): String =
    String.format(Locale.US, "%.5f, %.5f (±%d m)", l.lat, l.lon, l.accuracy.toInt())
