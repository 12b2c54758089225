package com.calravel.feature.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.CalravelApi
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Napredne postavke djetetova uređaja; dijete ih preuzima sa sljedećim izvještajem. */
@Composable
fun ChildAdvancedScreen(child: CalravelApi.ChildStatus, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var intercept by remember { mutableStateOf(child.settings.optBoolean("interceptPublicDns", true)) }
    var notif by remember { mutableStateOf(child.settings.optBoolean("notifMonitor", false)) }
    var pin by remember { mutableStateOf(child.settings.optString("servicePin", "")) }
    var pinInput by remember { mutableStateOf("") }
    var upstream by remember { mutableStateOf(child.settings.optString("dohUpstream", "")) }
    var msg by remember { mutableStateOf<String?>(null) }

    // Only the changed key is sent; the server merges it into the child's settings.
    fun save(key: String, value: Any, onOk: () -> Unit) {
        msg = null
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                CalravelApi.updateChild(ctx, child.deviceId, settings = JSONObject().put(key, value))
            }
            if (r is CalravelApi.Res.Ok) onOk()
            msg = ctx.getString(if (r is CalravelApi.Res.Ok) R.string.parent_saved else R.string.parent_save_fail)
        }
    }

    ModernScaffold(stringResource(R.string.pc_adv_title, child.name.ifBlank { child.device }), onBack) {
        Text(stringResource(R.string.pc_adv_local), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        msg?.let { Text(it, fontSize = 14.sp, color = MaterialTheme.colorScheme.primary) }

        ModernSection(stringResource(R.string.pc_adv_intercept)) {
            SwitchLine(stringResource(R.string.pc_adv_intercept_hint), intercept) { v ->
                save("interceptPublicDns", v) { intercept = v }
            }
        }

        ModernSection(stringResource(R.string.pc_adv_notif)) {
            SwitchLine(stringResource(R.string.pc_adv_notif_hint), notif) { v ->
                save("notifMonitor", v) { notif = v }
            }
            // The child's last report tells whether the notification listener is allowed there.
            if (notif && child.report?.optBoolean("notifAccess", true) == false) {
                Text(stringResource(R.string.pc_adv_notif_perm_missing), fontSize = 14.sp, color = MaterialTheme.colorScheme.error)
            }
        }

        ModernSection(stringResource(R.string.pc_adv_pin)) {
            Text(
                if (pin.isBlank()) stringResource(R.string.pc_adv_pin_default) else stringResource(R.string.pc_adv_pin_set),
                fontSize = 15.sp,
            )
            Text(stringResource(R.string.pc_adv_pin_hint), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = pinInput, onValueChange = { pinInput = it.trim() },
                label = { Text(stringResource(R.string.pc_adv_pin_field)) },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    // The child's PinScreen takes digits only (number keypad): 4 to 8 of them.
                    if (!pinInput.matches(Regex("\\d{4,8}"))) {
                        msg = ctx.getString(R.string.pc_adv_pin_bad)
                    } else {
                        val p = pinInput
                        save("servicePin", p) { pin = p; pinInput = "" }
                    }
                }, enabled = pinInput.isNotEmpty()) { Text(stringResource(R.string.pc_adv_pin_save)) }
                if (pin.isNotBlank()) {
                    OutlinedButton(onClick = { save("servicePin", "") { pin = "" } }) {
                        Text(stringResource(R.string.pc_adv_pin_clear))
                    }
                }
            }
        }

        ModernSection(stringResource(R.string.pc_adv_upstream)) {
            Text(stringResource(R.string.pc_adv_upstream_hint), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = upstream, onValueChange = { upstream = it.trim() },
                label = { Text("DoH URL") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            Button(
                onClick = { save("dohUpstream", upstream) {} },
                enabled = upstream.startsWith("https://"),
            ) { Text(stringResource(R.string.parent_save)) }
        }
    }
}

@Composable
private fun SwitchLine(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text, fontSize = 14.sp, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
