/*
 * Shows the user's allowed domain list as a Compose screen, where entries can be added or removed.
 * Typed text is normalized by cleanDomain and stored through UserListsRepository. After each add
 * or remove, the list is reread from the repository and sorted, and VpnController.reload is called
 * so the VPN uses the new list. The displayed list lives only in local Compose state.
 */
package com.calravel.feature.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calravel.R
import com.calravel.core.data.UserListsRepository
import com.calravel.feature.vpn.VpnController

/**
 * İzin verilen siteler listesi. Alan adı eklenir veya çıkarılır; her değişiklikte VPN yeniden yüklenir.
 */
@Composable
fun AllowedSitesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one repository instance across recompositions instead of creating a new one
    // on each pass.
    val userLists = remember { UserListsRepository(context) }
    var input by remember { mutableStateOf("") }
    // The list is read once here and then refreshed only by this screen's own add and remove
    // handlers.
    var allowed by remember { mutableStateOf(userLists.allowlist().sorted()) }

    ModernScaffold(title = stringResource(R.string.allowed_title), onBack = onBack) {
        Text(stringResource(R.string.allowed_intro), fontSize = 17.sp)

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.add_domain_hint)) },
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            // Input that cleans to an empty string or has no dot is ignored, and the field keeps
            // its text; for example "localhost" adds nothing.
            Button(onClick = {
                val d = cleanDomain(input)
                if (d.isNotEmpty() && '.' in d) {
                    userLists.addAllow(d)
                    // Rereading the stored list, rather than appending d locally, keeps the
                    // display matching whatever the repository actually kept.
                    allowed = userLists.allowlist().sorted()
                    input = ""
                    // Reload runs only after the change is stored, so the VPN picks up the updated
                    // list.
                    VpnController.reload(context)
                }
            }) { Text(stringResource(R.string.add_domain)) }
        }

        ModernSection(title = stringResource(R.string.allowed_title)) {
            if (allowed.isEmpty()) {
                Text(stringResource(R.string.allowed_empty), fontSize = 16.sp)
            } else {
                allowed.forEach { dom ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(dom, modifier = Modifier.weight(1f), fontSize = 17.sp)
                        TextButton(onClick = {
                            userLists.removeAllow(dom)
                            allowed = userLists.allowlist().sorted()
                            VpnController.reload(context)
                        }) { Text(stringResource(R.string.remove)) }
                    }
                    Divider()
                }
            }
        }
    }
}

private fun cleanDomain(s: String): String {
    var d = s.trim().lowercase()
    val scheme = d.indexOf("://"); if (scheme >= 0) d = d.substring(scheme + 3)
    // Cutting at "?" as well handles inputs with a query but no path, such as "a.com?x", which
    // becomes "a.com".
    d = d.substringBefore("/").substringBefore("?")
    if (d.startsWith("www.")) d = d.substring(4)
    return d.trim().trimEnd('.')
}
