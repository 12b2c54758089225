/*
 * Lists domains blocked by DnsVpnService on a screen with a back action. Each emission from the
 * service's two state flows recomposes the screen. Per-domain counts show as rows of domain and
 * count, the recent list shows as divided lines, and when both are empty an empty-state message
 * appears.
 */
package com.calravel.feature.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.dns.DnsVpnService

@Composable
fun BlockedListScreen(onBack: () -> Unit) {
    // collectAsState without an initial value reads the flow's current value, so the first frame
    // already shows existing data.
    val top by DnsVpnService.topBlocked.collectAsState()
    val recent by DnsVpnService.recentBlocked.collectAsState()
    ModernScaffold(stringResource(R.string.blocked_list_title), onBack) {
        Text(stringResource(R.string.blocked_list_hint), fontSize = 17.sp)
        // The section heading reuses the screen title string.
        ModernSection(stringResource(R.string.blocked_list_title)) {
            // Per-domain counts take precedence; the recent list is shown only when there are no counts.
            if (top.isEmpty() && recent.isEmpty()) {
                Text(stringResource(R.string.blocked_list_empty), fontSize = 17.sp)
            } else if (top.isNotEmpty()) {
                // Rows keep the order the flow supplies; nothing is sorted here.
                top.forEach { stat ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the domain all leftover width, keeping the bold count
                        // at the right edge even for long domains.
                        Text(stat.domain, modifier = Modifier.weight(1f), fontSize = 16.sp)
                        // The count is the argument to the blocked_times format string, so a count
                        // of 3 fills that resource's placeholder.
                        Text(
                            stringResource(R.string.blocked_times, stat.count),
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            } else {
                recent.forEach { s ->
                    Text(s, modifier = Modifier.padding(vertical = 4.dp), fontSize = 16.sp)
                    // Every entry, including the last, is followed by a divider.
                    Divider()
                }
            }
        }
    }
}
