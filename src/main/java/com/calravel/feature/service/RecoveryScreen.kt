/*
 * Shows an anti-theft checklist in which each section opens a related app, settings page or
 * website and has a checkbox the user ticks once that step is done. Each checkbox's state is
 * loaded once from SettingsRepository and written back on every change, so the ticks persist
 * between visits. Which sections appear depends on the lowercased manufacturer string: a Samsung
 * block with an optional step-by-step guide, or one brand cloud link for the Xiaomi, Huawei or
 * Oppo families. Every open action goes through openFirstAvailable, which tries its intents in
 * order. The final button sends a heartbeat on the IO dispatcher and then reveals a confirmation
 * line.
 */
package com.calravel.feature.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.calravel.core.data.Heartbeat
import com.calravel.core.data.SettingsRepository
import com.calravel.feature.main.ModernScaffold
import com.calravel.feature.main.ModernSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// "Cihazım çalınırsa ne yapmalıyım?" — her özellik için ayrı satır: ilgili
// ayara git, durumu işaretle, not al. Son buton sunucuya taze bir sağlık
// kaydı yollar.
@Composable
fun RecoveryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The repository is created once per composition, and the flags below read from it only in
    // their remember initializers, so a change made elsewhere while this screen is shown is not
    // picked up.
    val repo = remember { SettingsRepository(context) }
    val scope = rememberCoroutineScope()
    // Lowercasing lets the contains checks match any casing, so "Samsung" becomes "samsung" and
    // enters the Samsung branch.
    val manufacturer = Build.MANUFACTURER.lowercase()
    // Each flag mirrors a repository field, and every onCheckedChange sets both. The state write
    // triggers recomposition, and without it the checkbox would not move on screen until the
    // screen was reopened.
    var fmm by remember { mutableStateOf(repo.recoveryFmm) }
    var find by remember { mutableStateOf(repo.recoveryFind) }
    var smart by remember { mutableStateOf(repo.recoverySmart) }
    var finger by remember { mutableStateOf(repo.recoveryFinger) }
    // This starts false on every entry to the screen, and the shown code never sets it back to
    // false.
    var saved by remember { mutableStateOf(false) }
    // Guide visibility is kept only in memory, so the guide starts hidden each time.
    var showFmmGuide by remember { mutableStateOf(false) }

    ModernScaffold(stringResource(R.string.rec_title), onBack) {
        Text(stringResource(R.string.rec_intro), fontSize = 16.sp)

        // Samsung cihazlarda uzaktan kilitleme için "Find My Mobile" bölümü
        // ve isteğe bağlı adım adım rehber gösterilir.
        if (manufacturer.contains("samsung")) {
            ModernSection(stringResource(R.string.rec_fmm_title)) {
                Text(stringResource(R.string.rec_fmm_desc), fontSize = 15.sp)
                // Only one intent is given here, so if nothing can open the link the tap silently
                // does nothing.
                OutlinedButton(
                    onClick = {
                        openFirstAvailable(
                            context,
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://findmymobile.samsung.com")
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.rec_fmm_open)) }
                OutlinedButton(
                    onClick = { showFmmGuide = !showFmmGuide },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The label switches between the hide and show strings in step with
                    // showFmmGuide.
                    Text(
                        stringResource(
                            if (showFmmGuide) R.string.rec_guide_hide else R.string.rec_guide_button
                        )
                    )
                }
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = fmm,
                        onCheckedChange = { fmm = it; repo.recoveryFmm = it },
                    )
                    Text(stringResource(R.string.rec_done), fontSize = 15.sp)
                }
            }

            // The guide sits inside the Samsung branch as a separate section directly below the
            // Find My Mobile block, so other brands never see it.
            if (showFmmGuide) {
                ModernSection(stringResource(R.string.rec_guide_title)) {
                    Text(stringResource(R.string.rec_guide_prep_h), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    // The list order is the order in which the preparation steps are displayed.
                    listOf(
                        R.string.rec_guide_prep1,
                        R.string.rec_guide_prep2,
                        R.string.rec_guide_prep3,
                        R.string.rec_guide_prep4,
                        R.string.rec_guide_prep5,
                    ).forEach { Text(stringResource(it), fontSize = 15.sp) }
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.rec_guide_unlock_h), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    listOf(
                        R.string.rec_guide_unlock1,
                        R.string.rec_guide_unlock2,
                        R.string.rec_guide_unlock3,
                        R.string.rec_guide_unlock4,
                        R.string.rec_guide_unlock5,
                    ).forEach { Text(stringResource(it), fontSize = 15.sp) }
                    OutlinedButton(
                        onClick = {
                            openFirstAvailable(
                                context,
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://findmymobile.samsung.com")
                                )
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.rec_guide_open)) }
                }
            }
        }

        RecItem(
            title = stringResource(R.string.rec_find_title),
            desc = stringResource(R.string.rec_find_desc),
            checked = find,
            onCheck = { find = it; repo.recoveryFind = it },
            onOpen = {
                val adm = context.packageManager.getLaunchIntentForPackage("com.google.android.apps.adm")
                openFirstAvailable(
                    context,
                    adm ?: Intent(Settings.ACTION_SECURITY_SETTINGS),
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/android/find")),
                    Intent(Settings.ACTION_SECURITY_SETTINGS),
                )
            },
        )

        RecItem(
            title = stringResource(R.string.rec_smart_title),
            desc = stringResource(R.string.rec_smart_desc),
            checked = smart,
            onCheck = { smart = it; repo.recoverySmart = it },
            onOpen = {
                openFirstAvailable(
                    context,
                    Intent(Settings.ACTION_SECURITY_SETTINGS),
                )
            },
        )

        RecItem(
            title = stringResource(R.string.rec_finger_title),
            desc = stringResource(R.string.rec_finger_desc),
            checked = finger,
            onCheck = { finger = it; repo.recoveryFinger = it },
            onOpen = {
                openFirstAvailable(
                    context,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                    } else {
                        Intent(Settings.ACTION_SECURITY_SETTINGS)
                    },
                    Intent(Settings.ACTION_SECURITY_SETTINGS),
                )
            },
        )

        // Marka özel bulma servisi (Xiaomi, Huawei, Oppo…) sadece kendi
        // markasında görünür.
        val brandUrl = when {
            // Conditions are checked from top to bottom and the first match wins. A manufacturer
            // of "redmi" yields the Xiaomi URL, and "honor" falls under Huawei.
            manufacturer.contains("xiaomi") || manufacturer.contains("redmi") ||
                manufacturer.contains("poco") -> "https://i.mi.com"
            manufacturer.contains("huawei") || manufacturer.contains("honor") ->
                "https://cloud.huawei.com"
            manufacturer.contains("oppo") || manufacturer.contains("realme") ->
                "https://cloud.heytap.com"
            else -> null
        }
        // brandUrl is null for every other manufacturer, Samsung included, so this section is
        // simply omitted.
        if (brandUrl != null) {
            ModernSection(stringResource(R.string.rec_brand_title)) {
                Text(stringResource(R.string.rec_brand_desc), fontSize = 15.sp)
                OutlinedButton(
                    onClick = {
                        openFirstAvailable(context, Intent(Intent.ACTION_VIEW, Uri.parse(brandUrl)))
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.rec_brand_open)) }
            }
        }

        Text(
            stringResource(R.string.rec_tip),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
        )

        // Sunucuya taze bir sağlık kaydı yollar; bitince onay metni görünür.
        Button(
            onClick = {
                scope.launch {
                    // send runs off the main thread, and saved is set only after it returns. If
                    // send throws, saved stays false. The scope is cancelled when the screen
                    // leaves composition, and each tap launches a separate send.
                    withContext(Dispatchers.IO) { Heartbeat.send(context) }
                    saved = true
                }
            },
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text(stringResource(R.string.rec_save)) }
        if (saved) {
            Text(stringResource(R.string.rec_saved), color = MaterialTheme.colorScheme.primary, fontSize = 15.sp)
        }
    }
}

/**
 * RecItem is stateless: it shows the checked value it is given. Its onCheck callback must update
 * the caller's state, otherwise tapping the checkbox has no visible effect.
 */
@Composable
private fun RecItem(
    title: String,
    desc: String,
    checked: Boolean,
    onCheck: (Boolean) -> Unit,
    onOpen: () -> Unit,
) {
    ModernSection(title) {
        Text(desc, fontSize = 15.sp)
        OutlinedButton(onClick = onOpen, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.rec_open))
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = checked, onCheckedChange = onCheck)
            Text(stringResource(R.string.rec_done), fontSize = 15.sp)
        }
    }
}

// İlk çalışan intent kazanır; intent açılamazsa sessizce sıradakine geç.
private fun openFirstAvailable(context: Context, vararg intents: Intent) {
    // Intents are tried in argument order, and the first startActivity call that does not throw
    // ends the loop. Every exception type is caught, including a missing activity. When all
    // candidates fail, or none are passed, the function returns without any feedback to the user.
    for (intent in intents) {
        try {
            context.startActivity(intent)
            return
        } catch (_: Exception) {
            // Bu intent açılamadı — bir sonrakini dene.
        }
    }
}
