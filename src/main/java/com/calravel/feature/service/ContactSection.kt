/*
 * Shows contact fields and a marketing-consent checkbox inside the caller's column, reading and
 * writing only state objects that the caller owns. Edits stay in those states until the button is
 * pressed. The button then copies them into SettingsRepository, marks the consent question as
 * asked, enqueues Registration and sets a status text, which is shown below the button.
 */
package com.calravel.feature.service

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.Registration
import com.calravel.core.data.SettingsRepository

// Kontakt / E-Mail-Update + Marketing-Einwilligung.

@Composable
internal fun ColumnScope.ContactSection(
    settings: SettingsRepository,
    context: Context,
    email: MutableState<String>,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    consent: MutableState<Boolean>,
    contactStatus: MutableState<String>
) {
        // Each keystroke goes straight into the caller's state. Nothing reaches settings until the
        // button is pressed, so leaving the screen without pressing it keeps the stored values
        // unchanged.
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { androidx.compose.material3.Text(stringResource(R.string.svc_email)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = firstName.value,
            onValueChange = { firstName.value = it },
            label = { androidx.compose.material3.Text(stringResource(R.string.svc_first_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = lastName.value,
            onValueChange = { lastName.value = it },
            label = { androidx.compose.material3.Text(stringResource(R.string.svc_last_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        // Marketing-Einwilligung.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Toggling only changes the in-memory consent state; settings.marketingConsent follows
            // it only on the button press.
            Checkbox(checked = consent.value, onCheckedChange = { consent.value = it })
            Text(
                stringResource(R.string.consent_marketing),
                fontSize = 14.sp,
                modifier = Modifier.padding(start = 4.dp)
            )
        }

        // The click does no validation, so an empty email or name is stored as it is. All four
        // settings writes happen before Registration.enqueue(context), and the status text is set
        // last.
        Button(
            modifier = Modifier.fillMaxWidth().height(54.dp),
            onClick = {
                settings.ownerEmail = email.value
                settings.ownerFirstName = firstName.value
                settings.ownerLastName = lastName.value
                settings.marketingConsent = consent.value
                // Die Einwilligungsfrage gilt damit als beantwortet; Registration.enqueue() (unten) synchronisiert.
                settings.consentAsked = true
                Registration.enqueue(context)
                contactStatus.value = context.getString(R.string.svc_contact_saved)
            }
        ) { androidx.compose.material3.Text(stringResource(R.string.svc_contact_send)) }
        // An empty status hides the line. After a save, the saved message stays visible for as
        // long as the caller keeps this state.
        if (contactStatus.value.isNotEmpty()) {
            androidx.compose.material3.Text(contactStatus.value, fontSize = 16.sp,
                color = MaterialTheme.colorScheme.primary)
        }
}
