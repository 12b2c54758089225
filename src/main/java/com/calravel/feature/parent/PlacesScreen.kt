package com.calravel.feature.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.CalravelApi
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PlacesScreen(loc: CalravelApi.Loc?, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var places by remember { mutableStateOf<List<CalravelApi.Place>?>(null) }
    var editing by remember { mutableStateOf<CalravelApi.Place?>(null) }
    var creatingAt by remember { mutableStateOf<CalravelApi.Loc?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }

    suspend fun reload() {
        val r = withContext(Dispatchers.IO) { CalravelApi.places(ctx) }
        // On a failed load the previous list is kept, so a first failure leaves the loading text
        // showing.
        if (r is CalravelApi.Res.Ok) places = r.value
    }

    // Loads once when the screen enters composition. Later refreshes happen after save or delete.
    LaunchedEffect(Unit) { reload() }

    // An open edit takes precedence over a pending create. A new place starts with id 0, a 150 m
    // radius and both notifications on.
    val active = editing ?: creatingAt?.let {
        CalravelApi.Place(0, "", it.lat, it.lon, 150, true, true)
    }

    if (active != null) {
        PlaceDialog(
            place = active,
            onDismiss = { editing = null; creatingAt = null },
            onSave = { p ->
                scope.launch {
                    val r = withContext(Dispatchers.IO) {
                        // An id of 0 marks a place not yet stored, so null is passed to create it.
                        // Any positive id updates the existing place.
                        CalravelApi.savePlace(ctx, p.id.takeIf { it > 0 }, p.name, p.lat, p.lon, p.radius, p.notifyEnter, p.notifyExit)
                    }
                    // The message reflects only whether this save succeeded. The dialog closes and
                    // the list reloads either way.
                    msg = ctx.getString(if (r is CalravelApi.Res.Ok) R.string.places_saved else R.string.parent_save_fail)
                    editing = null; creatingAt = null
                    reload()
                }
            },
            onDelete = if (active.id > 0) {{
                // Delete is offered only for stored places (id > 0), so only editing needs
                // clearing here; creatingAt is always null while a stored place is open.
                scope.launch {
                    val r = withContext(Dispatchers.IO) { CalravelApi.deletePlace(ctx, active.id) }
                    // A failed delete says so; the dialog closes and the list reloads either way.
                    msg = if (r is CalravelApi.Res.Ok) null else ctx.getString(R.string.places_delete_fail)
                    editing = null; reload()
                }
            }} else null,
        )
    }

    ModernScaffold(stringResource(R.string.places_title), onBack) {
        Text(stringResource(R.string.places_intro), fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        msg?.let { Text(it, fontSize = 14.sp, color = MaterialTheme.colorScheme.primary) }

        // Adding is possible only at a known current location, since a new place takes its
        // coordinates from loc.
        if (loc != null) {
            OutlinedButton(onClick = { creatingAt = loc }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.places_add_here))
            }
        }

        // null means the first load has not finished yet, which is shown differently from an empty
        // list.
        when (val list = places) {
            null -> Text(stringResource(R.string.parent_loading), fontSize = 15.sp)
            else -> if (list.isEmpty()) {
                Text(stringResource(R.string.places_empty), fontSize = 15.sp)
            } else {
                list.forEach { p ->
                    ModernSection(p.name) {
                        Text(
                            buildString {
                                // Radius is shown in the same places_radius format the dialog uses
                                // for its label.
                                append(stringResource(R.string.places_radius, p.radius))
                                append(" · ")
                                append(if (p.notifyEnter) "dolazak ✓" else "dolazak –")
                                append(" · ")
                                append(if (p.notifyExit) "odlazak ✓" else "odlazak –")
                            },
                            fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        OutlinedButton(onClick = { editing = p }, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.places_edit))
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun PlaceDialog(
    place: CalravelApi.Place,
    onDismiss: () -> Unit,
    onSave: (CalravelApi.Place) -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // These fields are seeded from place once when the dialog enters composition. The dialog
    // leaves composition when it closes, so each opening starts from the chosen place's values.
    var name by remember { mutableStateOf(place.name) }
    var radius by remember { mutableStateOf(place.radius.toFloat()) }
    var enter by remember { mutableStateOf(place.notifyEnter) }
    var exit by remember { mutableStateOf(place.notifyExit) }

    // Save stays disabled until the trimmed name has at least 2 characters. The saved copy keeps
    // the original id, lat and lon.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.places_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Input is capped at 40 characters as typed. The trimmed value is what gets
                // checked and saved.
                OutlinedTextField(
                    value = name, onValueChange = { name = it.take(40) },
                    label = { Text(stringResource(R.string.places_name)) },
                    placeholder = { Text(stringResource(R.string.places_name_hint)) },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                )
                Text(stringResource(R.string.places_radius, radius.toInt()), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // With steps = 8 the slider snaps to 10 positions 50 m apart (50, 100, … 500), so
                // radius.toInt() below never truncates a fraction.
                Slider(value = radius, onValueChange = { radius = it }, valueRange = 50f..500f, steps = 8)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = enter, onCheckedChange = { enter = it })
                    Text(stringResource(R.string.places_notify_enter), fontSize = 15.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = exit, onCheckedChange = { exit = it })
                    Text(stringResource(R.string.places_notify_exit), fontSize = 15.sp)
                }
                if (onDelete != null) {
                    TextButton(onClick = onDelete) { Text(stringResource(R.string.places_delete)) }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onSave(place.copy(name = name.trim(), radius = radius.toInt(), notifyEnter = enter, notifyExit = exit)) },
                enabled = name.trim().length >= 2,
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
