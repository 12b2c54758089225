/*
 * Renders, inside the caller's column, either one "none" message or a block for each flagged app
 * taken from the given state. Reading flagged.value here means that assigning a new list to that
 * state recomposes the whole list. Both buttons build an Intent whose data is a package URI made
 * from the app's pkg, and pass it to the context's open extension.
 */
package com.calravel.feature.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calravel.R
import com.calravel.core.data.SecurityScanner

/* Flagged apps with their reasons, each with shortcuts to uninstall it or open its app details. */
@Composable
fun ColumnScope.FlaggedAppList(
    flagged: MutableState<List<SecurityScanner.FlaggedApp>>,
    context: Context
) {
    // With an empty list, only the none message is shown and no buttons appear.
    if (flagged.value.isEmpty()) {
        Text(stringResource(R.string.sec_apps_none), fontSize = 16.sp)
    } else {
        // Blocks appear in list order without keys, so a package listed twice shows two identical
        // blocks.
        flagged.value.forEach { app ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(app.label, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // Each reason gets its own bulleted line in the error colour, and an app with no
                // reasons shows only its label and buttons.
                app.reasons.forEach { Text("\u2022 $it", fontSize = 14.sp, color = MaterialTheme.colorScheme.error) }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // ACTION_DELETE with data such as package:com.example.app asks the system to
                    // uninstall that package.
                    TextButton(onClick = {
                        context.open(Intent(Intent.ACTION_DELETE, Uri.parse("package:${app.pkg}")))
                    }) { Text(stringResource(R.string.sec_apps_remove)) }
                    // Uses the same package URI to open the system's details screen for the app.
                    TextButton(onClick = {
                        context.open(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${app.pkg}")
                            )
                        )
                    }) { Text(stringResource(R.string.sec_apps_details)) }
                }
            }
        }
    }
}
