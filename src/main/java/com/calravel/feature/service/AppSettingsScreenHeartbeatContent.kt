/*
 * Draws the heartbeat part of a settings column: a switch that turns heartbeat on or off, a
 * description, a full-width send button and a status line. Every value shown comes from
 * MutableState holders passed in by the caller, so a change to any of them recomposes the parts
 * that read it. The switch writes its new value to both its state and the repository. The button
 * clears the status and then runs sendHeartbeat in the supplied scope. Content has a ColumnScope
 * receiver, so it must be called inside a Column, which stacks these items vertically.
 */
package com.calravel.feature.service

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Heartbeat anahtarı, açıklama metni, buton ve durum metnini içerir. */
internal class AppSettingsScreenHeartbeatContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val repository: SettingsRepository,
    private val heartbeatState: MutableState<Boolean>,
    private val hbStatusState: MutableState<String>,
    private val lastJsonState: MutableState<String>,
    private val lastAtState: MutableState<Long>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label all the width the switch leaves, so a long label wraps
            // instead of pushing the switch off the right edge.
            Text(stringResource(R.string.svc_heartbeat_enable), fontSize = 17.sp, modifier = Modifier.weight(1f))
            // The switch shows only heartbeatState, so setting that state is what makes it move;
            // the repository property gets the same value right after.
            Switch(
                checked = heartbeatState.value, 
                onCheckedChange = { 
                    heartbeatState.value = it
                    repository.heartbeatEnabled = it
                }
            )
        }
        Text(stringResource(R.string.svc_heartbeat_desc), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        
        // Emptying the status first hides the previous message, because the status text below is
        // drawn only while non-empty; the coroutine belongs to the given scope, not to the click.
        Button(
            onClick = { 
                hbStatusState.value = ""
                scope.launch {
                    sendHeartbeat(context, repository, hbStatusState, lastJsonState, lastAtState)
                }
            }, 
            modifier = Modifier.fillMaxWidth().height(54.dp)
        ) { 
            Text(stringResource(R.string.svc_heartbeat_send))
        }
        
        // An empty status means nothing is drawn, which covers both the first display and the time
        // just after a click.
        if (hbStatusState.value.isNotEmpty()) {
            Text(hbStatusState.value, fontSize = 16.sp, color = MaterialTheme.colorScheme.primary)
        }
    }
}
