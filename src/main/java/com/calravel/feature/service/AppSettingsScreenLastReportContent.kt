/*
 * Shows when the last heartbeat report was sent and its contents as rows, or an empty-state
 * message when there is no report. It only reads the JSON and timestamp states, so a change to
 * either one recomposes it. formatTime turns epoch milliseconds into the same day, month, year,
 * hour and minute form used for the stamp here.
 */
package com.calravel.feature.service

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Son raporu satırlar halinde gösterir veya boş durum mesajı verir. */
internal class AppSettingsScreenLastReportContent(
    private val lastJsonState: MutableState<String>,
    private val lastAtState: MutableState<Long>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Both checks must pass: a time of 0 shows the empty message even with JSON present, and
        // so does JSON made up only of spaces.
        if (lastJsonState.value.isNotBlank() && lastAtState.value != 0L) {
            // The date is rendered in the device's default time zone, so the same saved value can
            // read differently after the zone changes.
            val stamp = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(lastAtState.value))
            Text(
                stringResource(R.string.svc_hb_last_sent, stamp),
                fontSize = 15.sp,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(4.dp))
            LastReportRows(lastJsonState.value)
        } else {
            Text(
                stringResource(R.string.svc_hb_last_empty),
                fontSize = 15.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Epoch milliseconds as local date and time, e.g. 31.12.2024 23:05. */
internal fun formatTime(ms: Long): String =
    SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(ms))
