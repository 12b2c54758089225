/*
 * Shows the detail hub for one paired child device: a title, an overview, navigation tiles, a
 * categories editor and an unpair button behind a confirmation dialog. Screen state lives in
 * remembered MutableState holders. The child, categories, dirty, message and saving holders are
 * passed whole to ChildCategoriesSection, so its edits and this screen's refresh read and write
 * the same values. When the screen opens, it reloads the children list on the IO dispatcher and
 * swaps in the fresh record. Unpairing also runs on IO, then either navigates away through
 * onUnpaired or sets the message.
 */
package com.calravel.feature.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.CalravelApi
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection
import com.calravel.feature.main.HubTile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ChildDetailScreen(
    initial: CalravelApi.ChildStatus,
    onBack: () -> Unit,
    onUnpaired: () -> Unit,
    onOpenApps: (CalravelApi.ChildStatus) -> Unit,
    onOpenDomains: (CalravelApi.ChildStatus) -> Unit,
    onOpenAdvanced: (CalravelApi.ChildStatus) -> Unit,
    onOpenActions: (CalravelApi.ChildStatus) -> Unit,
    onOpenLocation: (CalravelApi.ChildStatus) -> Unit
) {
    // The context is used both for composable string lookups and for API calls and getString
    // inside coroutines.
    val ctx = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition,
    // including an unpair request still in flight.
    val scope = rememberCoroutineScope()
    // remember has no key, so a later, different initial argument is ignored; only the refresh
    // below replaces child.
    val childState = remember { mutableStateOf(initial) }
    var child by childState
    // Seeded once from the initial record's categories; the refresh overwrites it only while dirty
    // is false.
    val catsState = remember { mutableStateOf(child.categories) }
    var cats by catsState
    // This screen never sets dirty; it reads it only to keep the refresh from overwriting unsaved
    // category edits.
    val dirtyState = remember { mutableStateOf(false) }
    var dirty by dirtyState
    // Null means no message to show; this screen sets it only when unpairing fails.
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    // Only the section reads or writes this, so no delegated variable is declared for it.
    val savingState = remember { mutableStateOf(false) }
    // The categories section (switches, save, its message) works on the states above.
    val categoriesSection = remember { ChildCategoriesSection(scope, ctx, catsState, dirtyState, msgState, savingState, childState) }
    // Local to this screen and not shared with the section; it only controls whether the dialog is
    // shown.
    var confirmUnpair by remember { mutableStateOf(false) }

    // Ekran acildiginda cocugun guncel verisini ceker. Kullanici kategori
    // secimlerini degistirdiyse (dirty=true) yerel `cats` state'i ezilmez;
    // diger alanlar daima guncellenir.
    LaunchedEffect(initial.deviceId) {
        // If the result is not Ok, or no entry matches the device id, nothing changes and the
        // screen keeps showing initial without any message.
        val all = withContext(Dispatchers.IO) { loadChildren(ctx) }
        (all as? CalravelApi.Res.Ok)?.value
            ?.firstOrNull { it.deviceId == initial.deviceId }
            ?.let {
                child = it
                if (!dirty) cats = it.categories
            }
    }

    if (confirmUnpair) {
        AlertDialog(
            onDismissRequest = { confirmUnpair = false },
            title = { Text(stringResource(R.string.parent_child_unpair_confirm_title)) },
            text = { Text(child.name.ifBlank { child.device }) },
            confirmButton = {
                TextButton(onClick = {
                    confirmUnpair = false
                    scope.launch {
                        // child is read when the coroutine runs, so a record loaded by the refresh
                        // is the one sent.
                        val ok = withContext(Dispatchers.IO) { CalravelApi.unpairChild(ctx, child) }
                        // Navigation away happens only on success; on failure the dialog is
                        // already closed and the screen stays, showing why.
                        if (ok) onUnpaired()
                        else msg = ctx.getString(R.string.parent_unpair_fail)
                    }
                }) { Text(stringResource(R.string.parent_child_unpair)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmUnpair = false }) { Text(stringResource(R.string.parent_child_cancel)) }
            }
        )
    }

    // Example: a name of "" or "  " with device "Tablet" gives "Tablet"; the dialog text uses the
    // same fallback.
    val effectiveName = child.name.ifBlank { child.device }
    ModernScaffold(title = stringResource(R.string.parent_child_detail, effectiveName), onBack = onBack) {
        ModernSection(stringResource(R.string.svc_hub_overview)) {
            Text(child.device)
        }
        Text(stringResource(R.string.pc_hub_title), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // Each tile hands over the current child, which is the refreshed record once loading has
        // finished.
        HubTile(
            title = stringResource(R.string.pc_tile_location),
            modifier = Modifier.fillMaxWidth(),
            onClick = { onOpenLocation(child) },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HubTile(
                title = stringResource(R.string.pc_tile_apps),
                modifier = Modifier.weight(1f),
                onClick = { onOpenApps(child) },
            )
            HubTile(
                title = stringResource(R.string.pc_tile_domains),
                modifier = Modifier.weight(1f),
                onClick = { onOpenDomains(child) },
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            HubTile(
                title = stringResource(R.string.pc_tile_advanced),
                modifier = Modifier.weight(1f),
                onClick = { onOpenAdvanced(child) },
            )
            HubTile(
                title = stringResource(R.string.pc_tile_actions),
                modifier = Modifier.weight(1f),
                onClick = { onOpenActions(child) },
            )
        }
        ModernSection(stringResource(R.string.parent_categories_title)) {
            // The section scope is passed on so the category controls are laid out inside this
            // section.
            categoriesSection(this)
        }
        // Pressing the button only opens the dialog; the actual unpair request starts from the
        // dialog's confirm button.
        Button(
            onClick = { confirmUnpair = true },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) { Text(stringResource(R.string.parent_child_unpair)) }
    }
}
