/*
 * Shows the licence screen: the current trial or licence state, a button that opens the purchase
 * page, and a field for typing in and activating a key. The status text is rebuilt on each
 * recomposition from the trial days left and the stored expiry timestamp. The typed key, the busy
 * flag and the error message are remembered UI state. Activation calls LicenseManager.activate off
 * the main thread and then either calls onActivated or shows the message it returned, with input
 * disabled while it runs.
 */
package com.calravel.feature.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R
import com.calravel.core.data.LicenseManager
import com.calravel.core.data.SettingsRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * When onBack is null, the button for continuing the trial is never shown, even if trial days
 * remain.
 */
@Composable
fun LicenseScreen(onActivated: () -> Unit, onBack: (() -> Unit)? = null) {
    val context = LocalContext.current
    // Remembered so that recompositions reuse one repository instead of building a new one each
    // time.
    val settings = remember { SettingsRepository(context) }
    val scope = rememberCoroutineScope()

    var key by remember { mutableStateOf("") }
    // While true, it disables both the key field and the activate button, and the button shows a
    // spinner instead of its label.
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // These are read directly during composition and are not remembered, so every recomposition
    // reads them again.
    val daysLeft = LicenseManager.trialDaysLeft(settings)
    // Treated as seconds, because it is multiplied by 1000 before being compared with
    // currentTimeMillis; zero or a negative value means no expiry is stored.
    val expiresAt = settings.licenseExpiresAt

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Icon(
                painterResource(R.drawable.ic_shield), null,
                Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary
            )
            Text(
                "Čuvar licenca", fontSize = 28.sp, fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center
            )

            // stanje
            val stanje = when {
                // Branch order matters: a running trial wins over an expired licence. The word for
                // day takes its singular form only when exactly 1 day is left.
                daysLeft > 0 ->
                    "Probno razdoblje: još $daysLeft ${if (daysLeft == 1) "dan" else "dana"} besplatno."
                // For example, expiresAt = 1,000,000 becomes 1,000,000,000 ms; if the current time
                // is later than that, the message shows that instant formatted as day.month.year.
                // In the else branch, daysLeft == 0 gives the trial-ended text, and any other
                // value gives the generic licence-required text.
                expiresAt > 0 && expiresAt * 1000 < System.currentTimeMillis() ->
                    "Licenca je istekla ${
                        SimpleDateFormat(
                            "dd.MM.yyyy.", Locale.getDefault()
                        ).format(Date(expiresAt * 1000))
                    }. Obnovite je — ključ ostaje isti."
                else ->
                    if (daysLeft == 0) "Probno razdoblje je isteklo."
                    else "Za nastavak korištenja potrebna je licenca."
            }
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer
                )
            ) {
                Text(
                    stanje, Modifier.fillMaxWidth().padding(16.dp),
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }

            Text(
                "Godišnja licenca 19,99 € — jedan ključ za roditeljev telefon, " +
                    "neograničen broj djece. Na djetetovim telefonima ne treba ništa unositi.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp, textAlign = TextAlign.Center
            )

            Button(
                onClick = { openBuy(context) },
                modifier = Modifier.fillMaxWidth().height(60.dp)
            ) {
                // The label switches to the renew wording whenever any expiry is stored, even one
                // that has not passed yet.
                Text(
                    if (expiresAt > 0) "Obnovi licencu (19,99 €/god)"
                    else "Kupi licencu (19,99 €/god)",
                    fontSize = 18.sp
                )
            }

            Spacer(Modifier.height(6.dp))
            Text("Imate ključ iz e-maila? Upišite ga:", fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold)

            OutlinedTextField(
                value = key, onValueChange = { key = it.uppercase(); error = null },
                modifier = Modifier.fillMaxWidth(), enabled = !working,
                textStyle = MaterialTheme.typography.titleLarge.copy(fontFamily = FontFamily.Monospace),
                label = { Text("Ključ licence") }, singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters)
            )
            // Copied into a local val so that the smart cast to non-null works; a delegated var
            // cannot be smart-cast.
            val current = error
            if (current != null) {
                Text(
                    current, color = MaterialTheme.colorScheme.error,
                    fontSize = 15.sp, textAlign = TextAlign.Center
                )
            }
            OutlinedButton(
                onClick = {
                    if (working) return@OutlinedButton
                    working = true; error = null
                    scope.launch {
                        // Activation runs on the IO dispatcher, and the state updates after it
                        // resume in the scope's context. That scope is cancelled when the screen
                        // leaves composition, so a result that arrives later is dropped.
                        val r = withContext(Dispatchers.IO) {
                            LicenseManager.activate(context, key)
                        }
                        // Cleared before checking the result, so that a failed attempt re-enables
                        // the field and the button for another try.
                        working = false
                        if (r.ok) onActivated() else error = r.message
                    }
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !working && key.isNotBlank(),
                contentPadding = PaddingValues(vertical = 14.dp, horizontal = 0.dp)
            ) {
                // The spinner replaces the label only for as long as activation is running.
                if (working) CircularProgressIndicator(Modifier.height(22.dp))
                else Text("Aktiviraj ključ", fontSize = 18.sp)
            }

            if (onBack != null && daysLeft > 0) {
                TextButton(onClick = onBack) { Text("Nastavite s probnim korištenjem") }
            }

            TextButton(onClick = {
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place the call. Spaces are removed before the tel: URI is built, and if no
                    // app handles the intent the exception is swallowed and the tap does nothing.
                    context.startActivity(
                        Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "091 555 0100".replace(" ", "")))
                    )
                } catch (_: Exception) {
                }
            }) {
                Text("Pomoć: 091 555 0100")
            }
        }
    }
}

/**
 * Opens the purchase page with ACTION_VIEW; if no activity can handle it, the exception is caught
 * and nothing visible happens.
 */
private fun openBuy(context: Context) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/proizvod/calravel")))
    } catch (_: Exception) {
    }
}
