/*
 * Lets a parent edit one child device's allowlist and blocklist of domains and stores each change
 * on the server through CalravelApi.updateChild. ChildDomainsScreen keeps both lists as Compose
 * state and passes each to a DomainListSection, which shows an input row and the current entries.
 * Every add or remove builds a new list that returns through onChange to save. cleanDomain
 * normalises typed text before it can be added, and a status line reports the last save's outcome.
 */
package com.calravel.feature.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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

import org.json.JSONArray
import org.json.JSONObject

/**
 * Jeden Kind-PC verwalten: Domains zielgenau erlauben (Allowlist) bzw. sperren
 * (Blocklist).
 */
@Composable
fun ChildDomainsScreen(child: CalravelApi.ChildStatus, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded once from child.settings; after that only save changes it, so it holds what the
    // screen shows rather than what the server confirmed.
    val allow = remember { mutableStateOf(child.settings.allowlist) }
    val block = remember { mutableStateOf(child.settings.blocklist) }
    // Null hides the status line; save clears it when it starts and sets the saved or failed text
    // once the request returns.
    val message = remember { mutableStateOf<String?>(null) }

    // Optimistic update: the list is shown at once, sent to the server on IO, and on a non-Ok
    // result `prev` comes back unless a later edit replaced the list. Only the one settings key is sent, so saving the
    // allowlist does not send the blocklist.
    fun save(key: String, list: List<String>, onChange: (List<String>) -> Unit, prev: List<String>) {
        onChange(list); message.value = null
        scope.launch {
            val res = withContext(Dispatchers.IO) {
                CalravelApi.updateChild(context, child.deviceId,
                    settings = JSONObject().put(key, JSONArray(list)))
            }
            if (res !is CalravelApi.Res.Ok) {
                // Rolls back to the list captured when the tap happened, unless a later edit of
                // the same list has replaced it: that edit's save sends the whole list.
                if ((if (key == "allowlist") allow else block).value == list) onChange(prev)
                message.value = context.getString(R.string.parent_save_fail)
            } else message.value = context.getString(R.string.parent_saved)
        }
    }

    // The title uses the device field when the child's name is blank or whitespace.
    ModernScaffold(stringResource(R.string.pc_domains_title, child.name.ifBlank { child.device }), onBack) {
        message.value?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = 14.sp) }

        DomainListSection(
            title = stringResource(R.string.pc_domains_allow),
            hint = stringResource(R.string.pc_domains_allow_hint),
            items = allow.value,
            onChange = { save("allowlist", it, { l -> allow.value = l }, allow.value) },
        )
        DomainListSection(
            title = stringResource(R.string.pc_domains_block),
            hint = stringResource(R.string.pc_domains_block_hint),
            items = block.value,
            onChange = { save("blocklist", it, { l -> block.value = l }, block.value) },
        )
    }
}

@Composable
private fun DomainListSection(
    title: String, hint: String, items: List<String>,
    onChange: (List<String>) -> Unit,
) {
    val input = remember { mutableStateOf("") }
    ModernSection(title) {
        Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it.lowercase().trim() },
                singleLine = true, modifier = Modifier.weight(1f),
                label = { Text(stringResource(R.string.pc_domains_add_hint)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            // Enabled for any non-blank text, but a click does nothing and keeps the text when
            // cleanDomain rejects it or the domain is already listed.
            Button(
                onClick = {
                    val clean = cleanDomain(input.value)
                    if (clean.isNotEmpty() && clean !in items) {
                        // The new list is sorted, e.g. [b.de] plus a.de gives [a.de, b.de].
                        onChange((items + clean).sorted())
                        input.value = ""
                    }
                }, enabled = input.value.isNotBlank(),
            ) { Text(stringResource(R.string.pc_domains_add)) }
        }
        if (items.isEmpty()) {
            Text(stringResource(R.string.pc_domains_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        }
        for (d in items) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(d, fontSize = 16.sp, modifier = Modifier.weight(1f))
                // Minus returns a new list without the first equal entry, and save sends that list
                // in full.
                TextButton({ onChange(items - d) }) {
                    Text(stringResource(R.string.pc_domains_remove))
                }
            }
        }
    }
}

/** Domain-Text saeubern: Protokoll/Pfad/www weg, zulaessige Zeichen. */
private fun cleanDomain(raw: String): String {
    var d = raw.trim().lowercase()
        .removePrefix("https://").removePrefix("http://")
        .substringBefore('/').substringBefore('?')
        .removePrefix("www.").trimEnd('.')
    if (!d.matches(Regex("^[a-z0-9.-]+\\.[a-z]{2,}$"))) return ""
    return d
}
