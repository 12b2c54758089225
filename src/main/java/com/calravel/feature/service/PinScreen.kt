/*
 * Shows a full-screen Compose form that gates the caller's next step behind a service PIN. The
 * expected PIN is read once from SettingsRepository and held across recompositions, while the
 * typed text and an error flag live in local remembered state. Pressing the button compares the
 * text with the expected value. A match hands control to onCorrect; a mismatch raises the error
 * flag, which marks the field and shows a message until the next keystroke.
 */
package com.calravel.feature.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.core.data.SettingsRepository

/** PIN принимается, если совпадает с PIN из настроек или с запасным. */
private const val FALLBACK_PIN = "2301"

/**
 * Экран ввода сервисного PIN. При успехе вызывает [onCorrect].
 * [onBack] — возврат назад. PIN сверяется с [SettingsRepository.servicePin];
 * если там не задан — с [FALLBACK_PIN].
 */
@Composable
fun PinScreen(onCorrect: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // With no keys, remember runs this block once per time the screen enters composition, so a PIN
    // changed in settings while the screen is shown takes effect only after it leaves and comes
    // back; a whitespace-only stored value also falls back.
    val expected = remember {
        SettingsRepository(context).servicePin.ifBlank { FALLBACK_PIN }
    }
    // Plain remember, not rememberSaveable, so the typed PIN and the error flag are lost when the
    // activity is recreated, for example on rotation.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        ) {
            Text(
                stringResource(com.calravel.R.string.svc_pin_title),
                fontSize = 24.sp,
            )
            // Any edit clears the error, so the red state and the message vanish as soon as the
            // user types; the mask only changes the display, and pin holds the real digits.
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it; error = false },
                label = { Text("PIN") },
                placeholder = null,
                leadingIcon = null,
                trailingIcon = null,
                prefix = null,
                suffix = null,
                supportingText = null,
                isError = error,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions =
                    KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                keyboardActions = KeyboardActions.Default,
                singleLine = true,
                maxLines = 1,
                minLines = 1,
                interactionSource = null,
                shape = OutlinedTextFieldDefaults.shape,
                colors = OutlinedTextFieldDefaults.colors(),
                modifier = Modifier.fillMaxWidth(),
            )
            // The message exists only while the flag is set, and the Column's 20 dp spacing shifts
            // the button down when it appears.
            if (error) {
                Text(
                    stringResource(com.calravel.R.string.svc_pin_wrong),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Exact string equality with no trimming, so "1234 " does not match "1234". Because
            // expected can never be blank, an empty field always fails. The IME action is the
            // default, so only this button checks the PIN.
            Button(
                onClick = {
                    if (pin == expected) onCorrect() else error = true
                },
                modifier = Modifier.fillMaxWidth().height(60.dp),
            ) { Text(stringResource(com.calravel.R.string.svc_pin_ok), fontSize = 18.sp) }
            // Back works without any PIN check and leaves the typed text as it is.
            TextButton(onClick = onBack) { Text(stringResource(com.calravel.R.string.action_back)) }
        }
    }
}
