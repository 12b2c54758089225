/*
 * Pairs a child device with a family through a two-step flow: the child's name first, then a
 * six-character pairing code taken from a QR scan or typed by hand. The code is normalized and
 * sent with the name to CalravelApi.pair on the IO dispatcher. On success the returned family id
 * and token are stored in SettingsRepository and a confirmation view is shown, whose button calls
 * onPaired. The local states step, busy, errorMsg and done together decide which view renders and
 * which buttons are enabled.
 */
package com.calravel.feature.setup

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.calravel.R
import com.calravel.core.data.CalravelApi
import com.calravel.core.data.SettingsRepository
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ChildPairScreen(onPaired: () -> Unit, onSkip: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    // The repository is remembered across recompositions, and its childName sets both the starting
    // step and the initial text of the name field.
    val settings = remember { SettingsRepository(ctx) }
    val scope = rememberCoroutineScope()
    // 0 = imię, 1 = skan kodu; przy zapisanym imieniu od razu skan.
    var step by remember { mutableIntStateOf(if (settings.childName.isNotBlank()) 1 else 0) }
    var name by remember { mutableStateOf(settings.childName) }
    var code by remember { mutableStateOf("") }
    // While busy is true, tryPair returns at once, the scan button is disabled and a progress
    // indicator replaces the connect button, so only one pair request runs at a time.
    var busy by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // Only a successful pair sets done, and nothing here resets it, so the confirmation view stays
    // until the caller leaves the screen.
    var done by remember { mutableStateOf(false) }

    // Normalizes raw by trimming, uppercasing and dropping everything but letters and digits, then
    // requires exactly six characters: " ab-12 cd " becomes "AB12CD" and is sent, while "AB-12C"
    // becomes "AB12C" and only shows the bad-code message without a network call.
    fun tryPair(raw: String) {
        if (busy) return
        val c = raw.trim().uppercase().filter { it.isLetterOrDigit() }
        if (c.length != 6) { errorMsg = ctx.getString(R.string.pair_bad_code); return }
        // Both writes happen on the main thread before the coroutine starts, so an old error
        // disappears and the busy guard is set before any second tap can arrive.
        busy = true; errorMsg = null
        scope.launch {
            // The network call runs on Dispatchers.IO, and the coroutine then resumes in the
            // composition's scope, so the state writes below run there; the scope is cancelled if
            // the screen leaves composition.
            val res = withContext(Dispatchers.IO) { CalravelApi.pair(ctx, c, name) }
            // busy is cleared before the result is examined, so both branches enable the buttons
            // again.
            busy = false
            when (res) {
                is CalravelApi.Res.Ok -> {
                    // The settings are written before done is set, so the confirmation view only
                    // appears after the family id and token have been stored.
                    settings.familyId = res.value.familyId
                    settings.apiToken = res.value.token
                    settings.remoteConfigSig = ""
                    done = true
                }
                is CalravelApi.Res.Err ->
                    errorMsg = ctx.getString(
                        if (res.code == "network") R.string.pair_error else R.string.pair_bad_code)
            }
        }
    }

    // A null result, as when the scanner is closed without reading a code, returns without
    // changing the code field or the error.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val text = result.contents ?: return@rememberLauncherForActivityResult
        // A scanned QR may carry the code as the query of a calravel pair link or as the bare code;
        // only the prefix is stripped, then it is normalized like the manual field before the first
        // six characters are kept.
        code = (if (text.startsWith("calravel://pair?code=")) text.removePrefix("calravel://pair?code=") else text)
            .uppercase().filter { it.isLetterOrDigit() }.take(6)
        // The scanned value is also shown in the field; a QR that yields fewer than six characters
        // reaches tryPair's length check and shows the bad-code message.
        tryPair(code)
    }
    // The scanner is limited to QR codes, with the beep off and the orientation locked.
    val launchScan = {
        val opts = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt(ctx.getString(R.string.pair_scan_prompt))
            setBeepEnabled(false)
            setOrientationLocked(true)
        }
        scanLauncher.launch(opts)
    }
    // When permission is granted through the dialog, the scanner opens straight away; when
    // refused, only a long toast is shown and the screen stays as it was.
    val camPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) launchScan() else Toast.makeText(ctx, R.string.pair_camera_denied, Toast.LENGTH_LONG).show()
    }
    // An existing camera grant opens the scanner directly, so the permission dialog appears only
    // while the permission is missing.
    val scan = {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) launchScan()
        else camPermission.launch(Manifest.permission.CAMERA)
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            Icon(painter = painterResource(R.drawable.ic_shield), contentDescription = null,
                modifier = Modifier.size(72.dp), tint = MaterialTheme.colorScheme.secondary)
            // done is checked first, so a successful pair shows the confirmation view whatever the
            // value of step.
            when {
                done -> {
                    Text("✓", color = MaterialTheme.colorScheme.tertiary, fontSize = 64.sp)
                    Text(stringResource(R.string.pair_done_child), fontSize = 24.sp,
                        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Button(onClick = onPaired, modifier = Modifier.fillMaxWidth().height(60.dp)) {
                        Text(stringResource(R.string.done), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                }
                step == 0 -> {
                    Text(stringResource(R.string.pair_child_name_title), fontSize = 26.sp,
                        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Text(stringResource(R.string.pair_child_name_body), fontSize = 17.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                    // Input is cut to 30 characters as it is typed.
                    OutlinedTextField(
                        value = name, onValueChange = { name = it.take(30) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.pair_child_name_label)) },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Words),
                        singleLine = true,
                    )
                    // The untrimmed name is saved to settings before moving to the scan step; the
                    // button needs at least two characters after trimming, so " A " keeps it
                    // disabled.
                    Button(
                        onClick = { settings.childName = name; step = 1 },
                        modifier = Modifier.fillMaxWidth().height(60.dp),
                        enabled = name.trim().length >= 2,
                    ) {
                        Text(stringResource(R.string.continue_btn), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                }
                else -> {
                    Text(stringResource(R.string.pair_child_title), fontSize = 26.sp,
                        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Text(stringResource(R.string.pair_child_body), fontSize = 17.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                    // The scan button is disabled while a request is running, but a scan result
                    // that arrives during that time is still dropped by tryPair's busy guard.
                    Button(onClick = scan, modifier = Modifier.fillMaxWidth().height(64.dp),
                        enabled = !busy) {
                        Text(stringResource(R.string.pair_scan), fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(stringResource(R.string.pair_manual_hint), fontSize = 15.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(6) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace, letterSpacing = 6.sp,
                            textAlign = TextAlign.Center),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            keyboardType = KeyboardType.Ascii),
                        singleLine = true,
                    )
                    if (busy) {
                        CircularProgressIndicator()
                        Text(stringResource(R.string.pair_connecting), fontSize = 16.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        // Enabled only at exactly six characters; tryPair still checks the length
                        // again for scanned input.
                        OutlinedButton(onClick = { tryPair(code) },
                            modifier = Modifier.fillMaxWidth().height(56.dp),
                            enabled = code.length == 6) {
                            Text(stringResource(R.string.pair_connect), fontSize = 19.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // The message stays while the code is edited and is cleared only when the next
                    // valid request starts.
                    errorMsg?.let {
                        Text(it, fontSize = 16.sp, color = MaterialTheme.colorScheme.error,
                            textAlign = TextAlign.Center)
                    }
                    // Skipping is offered only on the code step, and only when the caller passes
                    // onSkip.
                    if (onSkip != null) {
                        TextButton(onClick = onSkip) {
                            Text(stringResource(R.string.not_now))
                        }
                    }
                }
            }
        }
    }
}
