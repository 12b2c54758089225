/*
 * Shows a form that preloads the email, first name, last name and marketing consent flag from
 * SettingsRepository, lets the user edit them in local Compose state, and writes them back only
 * when the save button is pressed. Both the save and the skip button set consentAsked to true
 * before calling onDone, so either path marks the question as answered. Saving also enqueues
 * Registration, but only when the trimmed email contains "@".
 */
package com.calravel.feature.main

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.Registration
import com.calravel.core.data.SettingsRepository

/**
 * Einwilligungs-Abfrage: E-Mail, Vor- und Nachname sowie die
 * Marketing-Einwilligung werden abgefragt und gespeichert.
 */
@Composable
fun ConsentScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // The repository is created once through remember, so recompositions while typing reuse the
    // same instance that the click handlers later write to.
    val settings = remember { SettingsRepository(context) }
    // Each field is seeded from the stored value only when first composed; after that, edits stay
    // in this local state until the save button copies them into settings.
    var email by remember { mutableStateOf(settings.ownerEmail) }
    var firstName by remember { mutableStateOf(settings.ownerFirstName) }
    var lastName by remember { mutableStateOf(settings.ownerLastName) }
    var consent by remember { mutableStateOf(settings.marketingConsent) }

    ModernScaffold(title = stringResource(R.string.consent_screen_title)) {
        Text(
            stringResource(R.string.consent_intro),
            fontSize = 17.sp
        )
        ModernSection(stringResource(R.string.consent_open)) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text(stringResource(R.string.reg_email)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
            )
            OutlinedTextField(
                value = firstName,
                onValueChange = { firstName = it },
                label = { Text(stringResource(R.string.reg_first_name)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            OutlinedTextField(
                value = lastName,
                onValueChange = { lastName = it },
                label = { Text(stringResource(R.string.reg_last_name)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Ticking the box changes only the local flag; marketingConsent itself is written
                // by the save handler.
                Checkbox(checked = consent, onCheckedChange = { consent = it })
                Text(stringResource(R.string.consent_marketing), fontSize = 15.sp)
            }
            Text(
                stringResource(R.string.consent_withdraw_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp
            )
        }
        // All values are written before onDone runs, so they are already stored when the caller
        // moves on. The email is stored untrimmed, and trim is used only for the check: " a@b "
        // becomes "a@b" and enqueues registration, while "ab" or an empty field skips enqueueing
        // but still saves every value.
        Button(
            onClick = {
                // Angaben speichern und bei einer E-Mail mit "@" die
                // Registrierung einreihen.
                settings.ownerEmail = email
                settings.ownerFirstName = firstName
                settings.ownerLastName = lastName
                settings.marketingConsent = consent
                settings.consentAsked = true
                if (email.trim().contains("@")) Registration.enqueue(context)
                onDone()
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
        ) { Text(stringResource(R.string.consent_save), fontSize = 18.sp) }
        // Skip records only consentAsked, so the stored email, names and consent keep their
        // previous values and any edits on this screen are not written.
        TextButton(
            onClick = {
                settings.consentAsked = true
                onDone()
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.consent_skip)) }
    }
}
