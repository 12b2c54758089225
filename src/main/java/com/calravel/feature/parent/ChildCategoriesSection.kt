/*
 * Shows a switch for each blocklist category and a save button, and sends the chosen categories to
 * the server for one child device. All state lives in MutableState holders passed in by the
 * caller, so the caller's other UI sees the same values this section reads and writes. Toggling a
 * switch changes the local map, marks it dirty and clears any message. Saving sends a snapshot of
 * that map on the IO dispatcher, then reports the result and updates the cached child status.
 */
package com.calravel.feature.parent

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.CalravelApi
import com.calravel.core.dns.BlocklistCategories
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns none of its state: every holder comes from the caller, and invoke must be called from
 * within a Column so the rows stack under the hint text.
 */
internal class ChildCategoriesSection(
    private val scope: CoroutineScope,
    private val context: Context,
    private val cats: MutableState<Map<String, Boolean>>,
    private val dirty: MutableState<Boolean>,
    private val msg: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val child: MutableState<CalravelApi.ChildStatus>,
) {
    @Composable
    operator fun invoke(section: ColumnScope) {
        Text(
            text = stringResource(R.string.parent_settings_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )
        // Builds one row per entry in BlocklistCategories.ALL, in that list's order.
        for (category in BlocklistCategories.ALL) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = category.label,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The "social" category shows a string resource instead of its own
                    // description; every other category shows category.description.
                    val description: String =
                        if (category.key == "social") {
                            stringResource(R.string.parent_appblock_hint)
                        } else {
                            category.description
                        }
                    Text(
                        text = description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
                // Categories the parent has not touched yet fall back to their default state.
                val checked = cats.value[category.key] ?: category.defaultEnabled
                // Keyed on the category, so each row keeps the same toggle lambda across
                // recompositions.
                val onToggle = remember(category) {
                    { enabled: Boolean -> toggle(category, enabled) }
                }
                Switch(
                    checked = checked,
                    onCheckedChange = onToggle,
                )
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        // Stays false until a switch is toggled, and while a save is in flight.
        val canSave: Boolean = dirty.value && !saving.value
        val onClick = remember(scope, context) {
            { save() }
        }
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = canSave,
        ) {
            Text(text = stringResource(R.string.parent_save))
        }
        // The result message stays visible until the next toggle sets it back to null.
        val text = msg.value
        if (text != null) {
            Text(
                text = text,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 15.sp,
            )
        }
    }

    private fun toggle(category: BlocklistCategories.Category, enabled: Boolean) {
        // Builds a new map instead of mutating the old one and stores the choice explicitly, even
        // when it matches the default; for example, {"social"=true} becomes {"social"=false}.
        cats.value = cats.value + (category.key to enabled)
        dirty.value = true
        msg.value = null
    }

    // Sends the categories on the IO dispatcher, then mirrors them into the cached child status.
    private fun save() {
        // Ignores a second tap that arrives before recomposition disables the button.
        if (saving.value) {
            return
        }
        saving.value = true
        // Snapshot of the map being sent, compared after the request to detect toggles made
        // meanwhile.
        val sent = cats.value
        scope.launch {
            val res = withContext(Dispatchers.IO) {
                CalravelApi.setChildCategories(context, child.value.deviceId, sent)
            }
            // Cleared on both outcomes; on failure dirty stays true, so the button becomes enabled
            // again for a retry.
            saving.value = false
            val ok = res is CalravelApi.Res.Ok
            msg.value = context.getString(if (ok) R.string.parent_saved else R.string.parent_save_fail)
            if (ok) {
                // A toggle made while saving stays unsaved; the cached status gets only what was sent.
                dirty.value = cats.value != sent
                child.value = child.value.copy(categories = sent)
            }
        }
    }
}
